#!/usr/bin/env python3
"""Recomputes pom.xml's compile exclude list: compiles src/main/java and stubs/src with javac,
leaves out each file that fails, repeats until the rest compiles, and writes the failing files
into <excludes>. Run after `mvn -B -q process-resources` (which unpacks the AAR classes)."""
import os, re, subprocess, sys, tempfile

def main():
    cp_file = tempfile.mktemp()
    subprocess.run(["mvn", "-B", "-q", "dependency:build-classpath", "-Dmdep.outputFile=" + cp_file],
                   check=True, stdout=subprocess.DEVNULL)
    cp = open(cp_file).read().strip() + ":target/classes"
    files = [os.path.join(r, f) for d in ("src/main/java", "stubs/src") for r, _, fs in os.walk(d)
             for f in fs if f.endswith(".java")]
    out, args = tempfile.mkdtemp(), tempfile.mktemp()
    excluded = set()
    while True:
        with open(args, "w") as f:
            f.write("\n".join(x for x in files if x not in excluded))
        p = subprocess.run(["javac", "-nowarn", "-Xmaxerrs", "100000", "-proc:none", "-encoding", "UTF-8",
                            "-d", out, "-cp", cp, "@" + args], capture_output=True, text=True)
        bad = set(re.findall(r"^(\S+\.java):\d+: error", p.stderr, re.M))
        if not bad:
            break
        if "-v" in sys.argv:
            print(p.stderr, file=sys.stderr)
        excluded |= bad
    names = sorted(re.sub(r"^(src/main/java|stubs/src)/", "", x) for x in excluded)
    block = "<excludes>\n            <!-- files that can't compile until a later issue fills their gaps -->\n" + \
        "".join("            <exclude>%s</exclude>\n" % n for n in names) + "          </excludes>"
    pom = open("pom.xml").read()
    open("pom.xml", "w").write(re.sub(r"<excludes>.*?</excludes>", block, pom, flags=re.S))
    print("%d files left out" % len(names))

if __name__ == "__main__":
    main()
