#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml (and gen_ids.xml) so that aapt gives every resource
that res/ defines the id that src/main/java/com/pelnonex/R.java gives it. Run by the build."""
import os, re, glob
import xml.etree.ElementTree as ET

RES = "src/main/res"
R_JAVA = "src/main/java/com/pelnonex/R.java"
VALUE_TYPES = {"string": "string", "color": "color", "dimen": "dimen", "style": "style", "plurals": "plurals",
               "integer": "integer", "bool": "bool", "array": "array", "string-array": "array",
               "integer-array": "array", "attr": "attr", "drawable": "drawable"}

def r_ids():
    ids, cur = {}, None
    for line in open(R_JAVA, encoding="utf-8"):
        m = re.search(r"class (\w+)", line)
        if m:
            cur = m.group(1)
            continue
        m = re.search(r"int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+)\s*;", line)
        if m and cur != "styleable":
            ids[(cur, m.group(1))] = int(m.group(2), 0)
    return ids

def defined():
    found, new_ids = set(), set()
    for folder in sorted(glob.glob(os.path.join(RES, "*"))):
        kind = os.path.basename(folder).split("-")[0]
        for path in sorted(glob.glob(os.path.join(folder, "*"))):
            name = os.path.basename(path)
            if name in ("public.xml", "gen_ids.xml"):
                continue
            if kind != "values":
                found.add((kind, name.split(".")[0]))
            if not name.endswith(".xml"):
                continue
            text = open(path, encoding="utf-8").read()
            new_ids.update(re.findall(r'@\+id/(\w+)', text))
            if kind != "values":
                continue
            for el in ET.fromstring(text).iter():
                name_attr = el.get("name")
                if not name_attr or name_attr.startswith("android:"):
                    continue
                if el.tag == "item" and el.get("type") == "id":
                    new_ids.add(name_attr)
                elif el.tag == "item" and el.get("type"):
                    found.add((el.get("type"), name_attr))
                elif el.tag == "attr" and el.get("format") is None and len(el) == 0:
                    continue
                elif el.tag in VALUE_TYPES:
                    found.add((VALUE_TYPES[el.tag], name_attr))
    return found, new_ids

def main():
    ids = r_ids()
    found, new_ids = defined()
    found |= {("id", n) for n in new_ids}
    lines = []
    for kind, name in sorted(found):
        value = ids.get((kind, name.replace(".", "_")))
        if value is not None:
            lines.append('  <public type="%s" name="%s" id="0x%08x"/>' % (kind, name, value))
    out = os.path.join(RES, "values")
    os.makedirs(out, exist_ok=True)
    with open(os.path.join(out, "gen_ids.xml"), "w", encoding="utf-8") as f:
        f.write("<resources>\n%s\n</resources>\n" % "\n".join('  <item type="id" name="%s"/>' % n for n in sorted(new_ids)))
    with open(os.path.join(out, "public.xml"), "w", encoding="utf-8") as f:
        f.write("<resources>\n%s\n</resources>\n" % "\n".join(lines))

if __name__ == "__main__":
    main()
