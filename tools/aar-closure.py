#!/usr/bin/env python3
"""Dev tool (not part of the build): compute the full transitive closure of
Android/Kotlin dependencies the way Gradle would (highest version wins), from
the POMs on Maven Central, and print <dependency> elements with the right
<type> (aar or jar) and a wildcard exclusion, ready to paste into pom.xml.

usage: tools/aar-closure.py roots.txt > deps.xml
roots.txt: one groupId:artifactId:version per line (# comments allowed).
POMs are fetched with Maven itself (mvn dependency:copy) into ~/.m2.
"""
import os, re, subprocess, sys, tempfile
import xml.etree.ElementTree as ET

REPO = os.environ.get("M2_REPO", os.path.expanduser("~/.m2/repository"))
NS = "{http://maven.apache.org/POM/4.0.0}"

def vkey(v):
    out = []
    for part in re.split(r"[.\-]", v):
        if part.isdigit():
            out.append((2, int(part), ""))
        else:
            q = part.lower()
            rank = {"alpha": -3, "beta": -2, "rc": -1}
            m = re.match(r"([a-z]+)(\d*)", q)
            if m and m.group(1) in rank:
                out.append((0, rank[m.group(1)], int(m.group(2) or 0)))
            else:
                out.append((1, 0, q))
    out.append((1, 0, ""))  # release marker: 1.0 > 1.0-beta01, 1.0.1 > 1.0
    return out

def pom_path(g, a, v):
    return os.path.join(REPO, g.replace(".", "/"), a, v, f"{a}-{v}.pom")

def fetch(gavs):
    items = "".join(
        f"<artifactItem><groupId>{g}</groupId><artifactId>{a}</artifactId>"
        f"<version>{v}</version><type>pom</type></artifactItem>" for g, a, v in gavs)
    with tempfile.TemporaryDirectory() as d:
        open(os.path.join(d, "pom.xml"), "w").write(
            '<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
            '<groupId>tmp</groupId><artifactId>fetch</artifactId><version>1</version><packaging>pom</packaging>'
            '<build><plugins><plugin><groupId>org.apache.maven.plugins</groupId>'
            '<artifactId>maven-dependency-plugin</artifactId><version>3.8.1</version>'
            f'<configuration><outputDirectory>{d}/out</outputDirectory><artifactItems>{items}'
            '</artifactItems></configuration></plugin></plugins></build></project>')
        r = subprocess.run(["mvn", "-B", "-q", "-f", os.path.join(d, "pom.xml"), "dependency:copy"],
                           capture_output=True, text=True)
        if r.returncode:
            sys.stderr.write(r.stdout[-3000:])
            raise SystemExit("fetch failed")

def text(el, tag):
    x = el.find(NS + tag)
    return x.text.strip() if x is not None and x.text else None

cache = {}
def load(g, a, v):
    """returns (packaging, props, mgmt, deps, own_constraints) with parent merged; raises KeyError(gav) if missing"""
    key = (g, a, v)
    if key in cache:
        return cache[key]
    p = pom_path(g, a, v)
    if not os.path.exists(p):
        raise KeyError(key)
    root = ET.parse(p).getroot()
    props, mgmt, own = {}, {}, {}
    par = root.find(NS + "parent")
    if par is not None:
        _, pprops, pmgmt, _, _ = load(text(par, "groupId"), text(par, "artifactId"), text(par, "version"))
        props.update(pprops); mgmt.update(pmgmt)
    pe = root.find(NS + "properties")
    if pe is not None:
        for c in pe:
            props[c.tag.replace(NS, "")] = (c.text or "").strip()
    props["project.version"] = v
    props["project.groupId"] = g
    def interp(s):
        if s is None: return None
        for _ in range(5):
            s = re.sub(r"\$\{([^}]+)\}", lambda m: props.get(m.group(1), m.group(0)), s)
        return s
    dm = root.find(NS + "dependencyManagement/" + NS + "dependencies")
    if dm is not None:
        for d in dm.findall(NS + "dependency"):
            dg, da, dv = interp(text(d, "groupId")), interp(text(d, "artifactId")), interp(text(d, "version"))
            if text(d, "scope") == "import":
                _, _, imgmt, _, _ = load(dg, da, dv)
                for k, val in imgmt.items(): mgmt.setdefault(k, val)
            else:
                mgmt[(dg, da)] = dv
                if dv: own[(dg, da)] = dv.strip("[]()").split(",")[0]
    deps = []
    de = root.find(NS + "dependencies")
    if de is not None:
        for d in de.findall(NS + "dependency"):
            scope = text(d, "scope") or "compile"
            if scope not in ("compile", "runtime") or text(d, "optional") == "true":
                continue
            dg, da = interp(text(d, "groupId")), interp(text(d, "artifactId"))
            dv = interp(text(d, "version")) or mgmt.get((dg, da))
            dv = dv.strip("[]()").split(",")[0] if dv else dv
            if text(d, "classifier") or dg == "com.android.support":  # old support libs: Google's repo only, androidx replaces them
                continue
            deps.append((dg, da, dv, scope))
    res = (text(root, "packaging") or "jar", props, mgmt, deps, own)
    cache[key] = res
    return res

def closure(roots):
    sel = {}
    for g, a, v in roots:
        sel[(g, a)] = v
    while True:
        missing, changed, seen, why = set(), False, set(), {}
        stack = [(g, a) for g, a, _ in roots]
        while stack:
            ga = stack.pop()
            if ga in seen: continue
            seen.add(ga)
            try:
                _, _, _, deps, own = load(ga[0], ga[1], sel[ga])
            except KeyError as e:
                missing.add(e.args[0]); continue
            # Gradle constraints (published as <dependencyManagement>): align
            # versions of artifacts that are in the graph anyway
            for k, cv in own.items():
                if k in sel and vkey(cv) > vkey(sel[k]):
                    why[k] = f"{sel[k]} -> {cv} (constraint of {ga[0]}:{ga[1]}:{sel[ga]})"
                    sel[k] = cv; changed = True
            for dg, da, dv, scope in deps:
                k = (dg, da)
                if dv is None:
                    sys.stderr.write(f"warning: no version for {dg}:{da} in {ga}\n"); continue
                if k not in sel or vkey(dv) > vkey(sel[k]):
                    if k in sel: why[k] = f"{sel[k]} -> {dv} (by {ga[0]}:{ga[1]}:{sel[ga]})"
                    sel[k] = dv; changed = True
                stack.append(k)
        if missing:
            fetch(sorted(missing)); continue
        for k, w in why.items():
            sys.stderr.write(f"upgraded {k[0]}:{k[1]} {w}\n")
        if not changed:
            return {k: sel[k] for k in seen}

def main():
    roots = []
    for line in open(sys.argv[1]):
        line = line.split("#")[0].strip()
        if line:
            g, a, v = line.split(":")
            roots.append((g, a, v))
    sel = closure(roots)
    for (g, a), v in sorted(sel.items()):
        pkg = load(g, a, v)[0]
        if pkg == "pom":
            continue
        t = "<type>aar</type>" if pkg == "aar" else ""
        if (g, a) == ("org.jetbrains.kotlin", "kotlin-stdlib"):
            v = "${kotlin.version}"
        print(f'    <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>{t}{EXCL}</dependency>')

EXCL = "<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions>"
main()
