/*
 * Stand-in for the app's API server and the outside services it also stands in for. This file:
 * small builders for the JSON answers (Jackson 1.9 tree nodes) and the reader of the data files.
 */
package stubserver;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.JsonNodeFactory;
import org.codehaus.jackson.node.ObjectNode;

final class Json {
	static final ObjectMapper MAPPER = new ObjectMapper();
	private static final JsonNodeFactory F = JsonNodeFactory.instance;

	private Json() {
	}

	/** An object from name/value pairs; null values are left out. */
	static ObjectNode obj(Object... kv) {
		ObjectNode o = F.objectNode();
		for (int i = 0; i + 1 < kv.length; i += 2) {
			put(o, (String) kv[i], kv[i + 1]);
		}
		return o;
	}

	static ObjectNode put(ObjectNode o, String k, Object v) {
		if (v == null) {
			return o;
		}
		if (v instanceof JsonNode) {
			o.put(k, (JsonNode) v);
		} else if (v instanceof String) {
			o.put(k, (String) v);
		} else if (v instanceof Integer) {
			o.put(k, (Integer) v);
		} else if (v instanceof Long) {
			o.put(k, (Long) v);
		} else if (v instanceof Float) {
			o.put(k, (Float) v);
		} else if (v instanceof Double) {
			o.put(k, (Double) v);
		} else if (v instanceof Boolean) {
			o.put(k, (Boolean) v);
		} else if (v instanceof Collection) {
			o.put(k, arr((Collection<?>) v));
		} else {
			o.put(k, String.valueOf(v));
		}
		return o;
	}

	static ArrayNode arr(Collection<?> items) {
		ArrayNode a = F.arrayNode();
		for (Object v : items) {
			if (v instanceof JsonNode) {
				a.add((JsonNode) v);
			} else if (v instanceof String) {
				a.add((String) v);
			} else if (v instanceof Long) {
				a.add((Long) v);
			} else if (v instanceof Integer) {
				a.add((Integer) v);
			} else if (v != null) {
				a.add(String.valueOf(v));
			}
		}
		return a;
	}

	static ArrayNode arr() {
		return F.arrayNode();
	}

	static ObjectNode ok(Object... kv) {
		ObjectNode o = obj("status", "ok");
		for (int i = 0; i + 1 < kv.length; i += 2) {
			put(o, (String) kv[i], kv[i + 1]);
		}
		return o;
	}

	static JsonNode parse(String s) {
		try {
			return MAPPER.readTree(s);
		} catch (IOException e) {
			return null;
		}
	}

	static JsonNode read(File f) {
		try {
			return MAPPER.readTree(f);
		} catch (IOException e) {
			throw new IllegalStateException("can't read data file " + f + ": " + e.getMessage(), e);
		}
	}

	static String text(JsonNode n, String field, String def) {
		JsonNode v = n == null ? null : n.get(field);
		return v == null || v.isNull() ? def : v.asText();
	}

	static int integer(JsonNode n, String field, int def) {
		JsonNode v = n == null ? null : n.get(field);
		return v == null || v.isNull() ? def : v.asInt();
	}

	static double number(JsonNode n, String field, double def) {
		JsonNode v = n == null ? null : n.get(field);
		return v == null || v.isNull() ? def : v.asDouble();
	}
}
