/*
 * Holds one page of timeline items with the total, a more flag, the new-item count and the
 * last-visit timestamp as an int.
 */
package com.pelnonex.service.data;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public class TimeLineObject {

	@JsonProperty("total")
	public int total;

	@JsonProperty("more")
	public boolean more;

	@JsonProperty("list")
	public List<TimelineItemObject> objects;

	@JsonProperty("newcount")
	public int newCount;

	@JsonProperty("last_visit_timestamp")
	public int lastVisit;

}
