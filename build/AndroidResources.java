import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.MessageDigest;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.*;
import javax.xml.transform.*;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

/**
 * Android resource step of a Maven build that has no Android Gradle plugin and no aapt2.
 * Run from Maven (antrun: java sourcefile=...) in generate-sources, after
 * maven-dependency-plugin:build-classpath wrote the lists of AAR files. It
 *   1. unpacks every AAR, and extracts classes.jar (+ libs/*.jar) into target/classes
 *      (compile/runtime AARs) or target/test-classes (test-only AARs), which puts them
 *      on the class path of kotlinc, javac and surefire;
 *   2. patches the unpacked library resources so that Debian's aapt v1 linking against
 *      the API 29 framework-res.apk accepts them (details in patchRes); the app's own
 *      resources are patched the same way, in a copy under target/;
 *   3. runs aapt (resource apk + R.txt with the final ids) and writes compact R.java files:
 *      the app package and --extra-packages get every symbol (like aapt -m --extra-packages),
 *      each library package with resources gets the symbols of its own R.txt (AAR classes.jar
 *      do not contain their R classes);
 *   4. writes com/android/tools/test_config.properties for Robolectric.
 * Skips all of it when its inputs have not changed since the last run.
 */
public class AndroidResources {
    static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    static final String AAPT_NS = "http://schemas.android.com/aapt";
    static final String PLACEHOLDER_COLOR = "#ff808080";

    final Map<String, String> opt = new HashMap<>();
    Path build;
    Set<String> frameworkPublic = new HashSet<>();   // "attr/lStar", "color/system_accent1_0", ...
    final Set<String> shimAttrs = new TreeSet<>();
    final Map<String, Integer> patchCounts = new TreeMap<>();

    public static void main(String[] args) throws Exception {
        AndroidResources r = new AndroidResources();
        for (String a : args) {
            int i = a.indexOf('=');
            r.opt.put(a.substring(2, i), a.substring(i + 1));
        }
        r.run();
    }

    String o(String k) {
        String v = opt.get(k);
        if (v == null) throw new IllegalArgumentException("missing --" + k + "=");
        return v;
    }

    void run() throws Exception {
        long t0 = System.currentTimeMillis();
        build = Paths.get(o("build"));
        Path basedir = Paths.get(o("basedir"));
        List<Path> runtimeAars = readList(Paths.get(o("aars")));
        List<Path> testAars = readList(Paths.get(o("test-aars")));
        testAars.removeAll(runtimeAars);
        Path manifest = basedir.resolve(o("manifest"));
        Path appRes = basedir.resolve(o("res"));
        Path appAssets = basedir.resolve(o("assets"));
        Path classes = Paths.get(o("classes"));
        Path testClasses = Paths.get(o("test-classes"));
        Path gen = Paths.get(o("gen"));
        Path apk = Paths.get(o("apk"));
        Path work = build.resolve("android-res");
        Path stamp = work.resolve("inputs.sha256");

        String fingerprint = fingerprint(runtimeAars, testAars, manifest, appRes, appAssets);
        if (Files.exists(stamp) && Files.exists(apk) && Files.isDirectory(gen)
                && Files.exists(classes.resolve(".aar-classes")) && Files.exists(testClasses.resolve(".aar-classes"))
                && fingerprint.equals(Files.readString(stamp))) {
            log("android resources up to date");
            return;
        }
        deleteTree(work);
        Files.createDirectories(work);

        // 1. unpack AARs, classes onto the class path
        List<Path> ordered = dependentsFirst(runtimeAars);
        List<Path> libDirs = new ArrayList<>();
        Set<String> used = new HashSet<>();
        for (Path aar : ordered) {
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            while (!used.add(name)) name = name + "_";
            Path dir = work.resolve("aar").resolve(name);
            unpackAar(aar, dir, classes);
            libDirs.add(dir);
        }
        if (!tooNew.isEmpty())
            log("WARNING: these AARs need a compileSdk above " + o("compile-sdk") + " (android-all): " + tooNew);
        Files.createDirectories(classes);
        Files.writeString(classes.resolve(".aar-classes"), String.join("\n", runtimeAars.stream().map(Path::toString).toList()));
        for (Path aar : testAars) {
            unpackAar(aar, work.resolve("test-aar").resolve(aar.getFileName().toString()), testClasses);
        }
        Files.createDirectories(testClasses);
        Files.writeString(testClasses.resolve(".aar-classes"), String.join("\n", testAars.stream().map(Path::toString).toList()));

        // 2. patch a copy of the app's resources and the library resources for aapt v1 + API 29 framework
        loadFrameworkPublic();
        Path appResCopy = work.resolve("app-res");
        if (Files.isDirectory(appRes)) {
            copyTree(appRes, appResCopy);
            moveNavigationToXml(appResCopy);
        }
        for (Path dir : libDirs) if (Files.isDirectory(dir.resolve("res"))) moveNavigationToXml(dir.resolve("res"));
        if (Files.isDirectory(appResCopy)) patchRes(appResCopy);
        List<Path> libRes = new ArrayList<>();
        Map<String, Path> libRtxt = new LinkedHashMap<>();
        for (Path dir : libDirs) {
            Path res = dir.resolve("res");
            if (Files.isDirectory(res) && hasFiles(res)) {
                patchRes(res);
                libRes.add(res);
            }
            Path rtxt = dir.resolve("R.txt");
            Path m = dir.resolve("AndroidManifest.xml");
            if (Files.exists(rtxt) && Files.size(rtxt) > 0 && Files.exists(m)) {
                String pkg = manifestPackage(m);
                if (pkg != null && !pkg.isEmpty()) libRtxt.putIfAbsent(pkg, rtxt);
            }
        }
        Path shim = work.resolve("shim-res");
        if (!shimAttrs.isEmpty()) {
            StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
            sb.append("    <!-- stand-ins for framework attributes newer than the API 29 framework-res.apk; they keep\n")
              .append("         the R.styleable fields (e.g. ColorStateListItem_android_lStar) the libraries use -->\n");
            for (String a : shimAttrs)
                sb.append("    <attr name=\"").append(a).append("\" format=\"reference|string|color|dimension|boolean|integer|float|fraction\"/>\n");
            sb.append("</resources>\n");
            Files.createDirectories(shim.resolve("values"));
            Files.writeString(shim.resolve("values/attrs.xml"), sb.toString());
            libRes.add(shim);
        }
        patchCounts.forEach((k, v) -> log("patched " + v + " x " + k));

        // 3. aapt: resource apk + R.txt with the final ids; then compact R.java sources
        deleteTree(gen);
        Files.createDirectories(gen);
        Files.createDirectories(apk.getParent());
        Path aaptJ = work.resolve("aapt-r");
        Files.createDirectories(aaptJ);
        List<String> cmd = new ArrayList<>(List.of(o("aapt"), "package", "-f", "-m",
                "-M", manifest.toString(), "-I", o("framework"),
                "-J", aaptJ.toString(), "-F", apk.toString(), "--auto-add-overlay", "--no-version-vectors",
                "--output-text-symbols", work.toString()));
        if (Files.isDirectory(appResCopy)) { cmd.add("-S"); cmd.add(appResCopy.toString()); }
        for (Path r : libRes) { cmd.add("-S"); cmd.add(r.toString()); }
        if (Files.isDirectory(appAssets)) { cmd.add("-A"); cmd.add(appAssets.toString()); }
        Files.writeString(work.resolve("aapt-command.txt"), String.join(" \\\n  ", cmd) + "\n");
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        int rc = p.waitFor();
        Files.writeString(work.resolve("aapt.log"), out);
        if (rc != 0) {
            System.err.println(out);
            throw new RuntimeException("aapt failed (exit " + rc + "); command in " + work.resolve("aapt-command.txt"));
        }
        String appPkg = manifestPackage(manifest);
        Map<String, Map<String, String[]>> symbols = readSymbols(work.resolve("R.txt"));
        if (!navigationNames.isEmpty()) {
            Map<String, String[]> nav = new LinkedHashMap<>();
            for (String n : navigationNames) {
                String[] v = symbols.getOrDefault("xml", Map.of()).get(n);
                if (v != null) nav.put(n, v);
            }
            symbols.put("navigation", nav);
        }
        int nR = 0;
        // the app package and the --extra-packages: every symbol (what aapt -m --extra-packages would write)
        List<String> full = new ArrayList<>(List.of(appPkg));
        for (String x : o("extra-packages").split("[:,]")) if (!x.isBlank() && !full.contains(x.trim())) full.add(x.trim());
        for (String pkg : full) { writeR(gen, pkg, symbols, null); nR++; }
        // R's inner classes under other names (app.config.IdRes = R.id ...): --aliases=fqn=type,...
        for (String a : opt.getOrDefault("aliases", "").split(",")) {
            if (a.isBlank()) continue;
            String[] kv = a.trim().split("=");
            writeAlias(gen, kv[0], symbols.getOrDefault(kv[1], Map.of()));
        }
        // each library package: the symbols of its own R.txt (what its classes were compiled against)
        for (Map.Entry<String, Path> lib : libRtxt.entrySet()) {
            if (full.contains(lib.getKey())) continue;
            writeR(gen, lib.getKey(), symbols, readSymbols(lib.getValue()));
            nR++;
        }

        // 4. Robolectric's build-system config (read by org.robolectric.internal.DefaultManifestFactory)
        Path cfg = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(cfg.getParent());
        Properties props = new Properties();
        props.setProperty("android_resource_apk", apk.toAbsolutePath().toString());
        props.setProperty("android_merged_manifest", manifest.toAbsolutePath().toString());
        props.setProperty("android_merged_assets", appAssets.toAbsolutePath().toString());
        props.setProperty("android_custom_package", appPkg);
        try (Writer w = Files.newBufferedWriter(cfg)) { props.store(w, "written by build/AndroidResources.java"); }

        Files.writeString(stamp, fingerprint);
        log("android resources: " + ordered.size() + " AARs (+" + testAars.size() + " test), "
                + libRes.size() + " res dirs, R for " + nR + " packages, "
                + (System.currentTimeMillis() - t0) + " ms");
    }

    // ---------------------------------------------------------------- AARs

    static List<Path> readList(Path f) throws IOException {
        List<Path> l = new ArrayList<>();
        if (!Files.exists(f)) return l;
        for (String s : Files.readString(f).trim().split(File.pathSeparator))
            if (!s.isBlank()) l.add(Paths.get(s.trim()));
        return l;
    }

    /** Resource precedence for aapt -S (first wins): a library before the libraries it depends on (from the POMs next to the AARs). */
    static List<Path> dependentsFirst(List<Path> aars) throws Exception {
        Map<String, Path> byGa = new LinkedHashMap<>();
        Map<Path, List<String>> deps = new HashMap<>();
        DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        for (Path aar : aars) {
            Path pom = aar.resolveSibling(aar.getFileName().toString().replaceAll("\\.aar$", ".pom"));
            List<String> d = new ArrayList<>();
            if (Files.exists(pom)) {
                Document doc = db.parse(pom.toFile());
                Element root = doc.getDocumentElement();
                byGa.put(child(root, "groupId") + ":" + child(root, "artifactId"), aar);
                for (Element deps0 : children(root, "dependencies"))
                    for (Element dep : children(deps0, "dependency"))
                        d.add(child(dep, "groupId") + ":" + child(dep, "artifactId"));
            }
            deps.put(aar, d);
        }
        List<Path> post = new ArrayList<>();
        Set<Path> seen = new HashSet<>();
        for (Path aar : aars) visit(aar, byGa, deps, seen, post);
        Collections.reverse(post);
        return post;
    }

    static void visit(Path n, Map<String, Path> byGa, Map<Path, List<String>> deps, Set<Path> seen, List<Path> post) {
        if (!seen.add(n)) return;
        for (String ga : deps.getOrDefault(n, List.of())) {
            Path d = byGa.get(ga);
            if (d != null) visit(d, byGa, deps, seen, post);
        }
        post.add(n);
    }

    static String child(Element e, String tag) {
        for (Element c : children(e, tag)) return c.getTextContent().trim();
        return null;
    }

    static List<Element> children(Element e, String tag) {
        List<Element> l = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && ((Element) n).getTagName().equals(tag)) l.add((Element) n);
        return l;
    }

    final List<String> tooNew = new ArrayList<>();

    void unpackAar(Path aar, Path dir, Path classes) throws IOException {
        Files.createDirectories(dir);
        try (ZipInputStream zin = new ZipInputStream(new BufferedInputStream(Files.newInputStream(aar)))) {
            for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                String n = e.getName();
                if (e.isDirectory()) continue;
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    extractJar(new ZipInputStream(zin), classes);   // nested zip, not closed
                } else if (n.equals("META-INF/com/android/build/gradle/aar-metadata.properties")) {
                    Properties md = new Properties();
                    md.load(new ByteArrayInputStream(zin.readAllBytes()));
                    int min = Integer.parseInt(md.getProperty("minCompileSdk", "1").trim());
                    if (min > Integer.parseInt(o("compile-sdk")))
                        tooNew.add(aar.getFileName() + " (minCompileSdk " + min + ")");
                } else if (n.equals("AndroidManifest.xml") || n.equals("R.txt") || n.startsWith("res/") || n.startsWith("assets/")) {
                    Path out = dir.resolve(n).normalize();
                    if (!out.startsWith(dir)) continue;
                    Files.createDirectories(out.getParent());
                    Files.copy(zin, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    static void extractJar(ZipInputStream jar, Path classes) throws IOException {
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            String n = e.getName();
            if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.matches("META-INF/[^/]+\\.(SF|RSA|DSA|EC)")
                    || n.equals("module-info.class")) continue;
            Path out = classes.resolve(n).normalize();
            if (!out.startsWith(classes)) continue;
            Files.createDirectories(out.getParent());
            if (n.startsWith("META-INF/services/") && Files.exists(out)) {   // merge, do not overwrite
                String cur = Files.readString(out);
                Set<String> have = new HashSet<>();
                for (String l : cur.split("\\R")) have.add(l.trim());
                StringBuilder add = new StringBuilder(!cur.isEmpty() && !cur.endsWith("\n") ? "\n" : "");
                for (String l : new String(jar.readAllBytes(), StandardCharsets.UTF_8).split("\\R"))
                    if (!l.isBlank() && have.add(l.trim())) add.append(l).append('\n');
                Files.write(out, add.toString().getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
                continue;
            }
            Files.copy(jar, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    // ---------------------------------------------------------------- framework

    void loadFrameworkPublic() throws Exception {
        if (!Files.exists(Paths.get(o("framework"))))
            throw new RuntimeException(o("framework") + " missing: apt-get install aapt android-framework-res");
        Process p;
        try {
            p = new ProcessBuilder(o("aapt"), "dump", "resources", o("framework")).redirectErrorStream(true).start();
        } catch (IOException e) {
            throw new RuntimeException("cannot run " + o("aapt") + ": apt-get install aapt android-framework-res", e);
        }
        Pattern spec = Pattern.compile("spec resource 0x[0-9a-f]+ android:([a-z-]+/[^:]+): flags=0x([0-9a-f]+)");
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) {
                Matcher m = spec.matcher(line);
                if (m.find() && (Long.parseLong(m.group(2), 16) & 0x40000000L) != 0) frameworkPublic.add(m.group(1));
            }
        }
        if (p.waitFor() != 0 || frameworkPublic.isEmpty()) throw new RuntimeException("cannot read " + o("framework"));
    }

    boolean knownAttr(String name) { return frameworkPublic.contains("attr/" + name); }

    // ---------------------------------------------------------------- patching

    static final Pattern MACRO_REF = Pattern.compile("@macro/([A-Za-z0-9_.]+)");
    // @android:color/x, ?android:attr/x, ?android:x, @*android:type/x
    static final Pattern ANDROID_REF = Pattern.compile("^\\s*([@?])\\*?android:(?:([a-z-]+)/)?([A-Za-z0-9_.]+)\\s*$");

    void count(String what) {
        patchCounts.merge(what, 1, Integer::sum);
    }

    /**
     * What aapt v1 (Android 10) with the API 29 framework does not accept in current AARs, and what is done:
     *  - {@code <macro>} (aapt2, API 31): macros are removed and {@code @macro/x} references expanded;
     *  - {@code <id name="x"/>}: rewritten as {@code <item type="id" name="x"/>};
     *  - {@code <aapt:attr>} inline resources: moved to their own file, referenced from the parent;
     *  - {@code @id/x} used before the {@code @+id/x} that defines it: written as {@code @+id/x};
     *  - {@code <dimen>30%</dimen>}: written as {@code <item type="dimen" format="fraction">};
     *  - res/navigation/ (a type aapt v1 does not know): moved to res/xml/, {@code @navigation/x}
     *    references rewritten, and R.navigation.x generated with the same ids (moveNavigationToXml);
     *  - {@code <attr name="android:x" format=...>} inside declare-styleable: format and enum/flag
     *    children dropped (a framework attribute cannot be redefined);
     *  - framework attributes newer than API 29 (android:lStar): attributes in XML dropped, style items
     *    dropped, declare-styleable entries renamed to a local stand-in attr android_x so the
     *    R.styleable field names stay the same;
     *  - references to framework resources newer than API 29 (@android:color/system_accent1_100):
     *    colors become a grey placeholder, other values are dropped.
     */
    void patchRes(Path res) throws Exception {
        List<Path> xmls;
        try (Stream<Path> s = Files.walk(res)) {
            xmls = s.filter(f -> f.toString().endsWith(".xml")).sorted().collect(Collectors.toList());
        }
        // macros: collect first (they live in values/)
        Map<String, String> macros = new HashMap<>();
        for (Path f : xmls) {
            if (!f.getParent().getFileName().toString().startsWith("values")) continue;
            String txt = Files.readString(f);
            if (!txt.contains("<macro")) continue;
            Document doc = parse(f);
            for (Element m : elements(doc.getDocumentElement(), "macro")) {
                macros.put(m.getAttribute("name"), m.getTextContent().trim());
            }
        }
        for (Path f : xmls) {
            String dirName = f.getParent().getFileName().toString();
            String txt = Files.readString(f);
            if (!needsLook(txt)) continue;
            Document doc = parse(f);
            boolean values = dirName.startsWith("values");
            boolean changed;
            if (values) changed = patchValues(doc, macros);
            else changed = patchXmlFile(doc, f, macros);
            if (changed) write(doc, f);
        }
    }

    static final Pattern LOOK = Pattern.compile("<macro|@macro/|<id[\\s>]|aapt:attr|android:|<declare-styleable|\"@id/|@navigation/");

    static boolean needsLook(String txt) { return LOOK.matcher(txt).find(); }

    boolean patchValues(Document doc, Map<String, String> macros) {
        boolean changed = false;
        Element root = doc.getDocumentElement();
        for (Element e : directChildren(root)) {
            String tag = e.getTagName();
            if (tag.equals("macro")) { root.removeChild(e); count("<macro> removed"); changed = true; continue; }
            if (tag.equals("id")) {
                Element item = doc.createElement("item");
                item.setAttribute("type", "id");
                NamedNodeMap at = e.getAttributes();
                for (int i = 0; i < at.getLength(); i++) item.setAttribute(at.item(i).getNodeName(), at.item(i).getNodeValue());
                while (e.getFirstChild() != null) item.appendChild(e.getFirstChild());
                root.replaceChild(item, e);
                count("<id> -> <item type=\"id\">");
                changed = true;
                continue;
            }
            if (tag.equals("dimen") && e.getTextContent().trim().endsWith("%")) {
                // aapt2 takes a fraction in <dimen>, aapt v1 only as <item type="dimen" format="fraction">
                Element item = doc.createElement("item");
                item.setAttribute("name", e.getAttribute("name"));
                item.setAttribute("type", "dimen");
                item.setAttribute("format", "fraction");
                item.setTextContent(e.getTextContent().trim());
                root.replaceChild(item, e);
                count("<dimen>N%</dimen> -> <item type=\"dimen\" format=\"fraction\">");
                changed = true;
                continue;
            }
            if (tag.equals("declare-styleable")) {
                Set<String> seen = new HashSet<>();
                for (Element a : directChildren(e)) {
                    if (!a.getTagName().equals("attr")) continue;
                    String name = a.getAttribute("name");
                    if (!seen.add(name)) { e.removeChild(a); count("duplicate attr in declare-styleable removed"); changed = true; continue; }
                    if (name.startsWith("android:")) {
                        String n = name.substring(8);
                        if (a.hasAttribute("format") || a.getFirstChild() != null) {
                            a.removeAttribute("format");
                            while (a.getFirstChild() != null) a.removeChild(a.getFirstChild());
                            count("format dropped from framework attr in declare-styleable");
                            changed = true;
                        }
                        if (!knownAttr(n)) {
                            a.setAttribute("name", "android_" + n);
                            shimAttrs.add("android_" + n);
                            count("unknown framework attr in declare-styleable -> local android_" + n);
                            changed = true;
                        }
                    }
                }
                continue;
            }
            if (tag.equals("style")) {
                String parent = e.getAttribute("parent");
                if (!parent.isEmpty()) {
                    String pr = parent.startsWith("@") || parent.startsWith("?") ? parent : (parent.startsWith("android:") ? "@" + parent : null);
                    if (pr != null && !knownRef(pr, "style")) {
                        e.setAttribute("parent", "");
                        count("unknown framework parent style dropped");
                        changed = true;
                    }
                }
                for (Element item : directChildren(e)) {
                    String name = item.getAttribute("name");
                    if (name.startsWith("android:") && !knownAttr(name.substring(8))) {
                        e.removeChild(item);
                        count("style item for unknown framework attr " + name + " removed");
                        changed = true;
                        continue;
                    }
                    changed |= fixText(item, macros);
                }
                continue;
            }
            changed |= fixText(e, macros);
        }
        return changed;
    }

    /** expands macros and replaces unknown framework references in the text of a values element. */
    boolean fixText(Element e, Map<String, String> macros) {
        boolean changed = false;
        for (Node n = e.getFirstChild(), next; n != null; n = next) {
            next = n.getNextSibling();
            if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
                String v = n.getNodeValue();
                String x = expandMacros(v, macros);
                if (!x.equals(v)) { n.setNodeValue(x); changed = true; count("@macro/x expanded or @navigation/x -> @xml/x"); }
            } else if (n instanceof Element) {
                changed |= fixText((Element) n, macros);
            }
        }
        String text = e.getTextContent();
        Matcher m = ANDROID_REF.matcher(text);
        if (m.matches() && !knownRef(text.trim(), null)) {
            String type = m.group(2) == null ? "attr" : m.group(2);
            if (type.equals("color") && e.getFirstChild() != null) {
                while (e.getFirstChild() != null) e.removeChild(e.getFirstChild());
                e.appendChild(e.getOwnerDocument().createTextNode(PLACEHOLDER_COLOR));
                count("unknown framework color -> placeholder " + PLACEHOLDER_COLOR);
            } else {
                e.getParentNode().removeChild(e);
                count("value referencing unknown framework resource removed (" + text.trim() + ")");
            }
            changed = true;
        }
        return changed;
    }

    boolean knownRef(String ref, String defType) {
        Matcher m = ANDROID_REF.matcher(ref);
        if (!m.matches()) return true;   // not a framework reference
        String type = m.group(2);
        if (type == null) type = m.group(1).equals("?") ? "attr" : (defType != null ? defType : "attr");
        return frameworkPublic.contains(type + "/" + m.group(3));
    }

    String expandMacros(String v, Map<String, String> macros) {
        if (v.contains("@navigation/")) v = v.replace("@navigation/", "@xml/");
        if (!v.contains("@macro/")) return v;
        for (int i = 0; i < 10 && v.contains("@macro/"); i++) {
            Matcher m = MACRO_REF.matcher(v);
            StringBuilder sb = new StringBuilder();
            while (m.find()) {
                String val = macros.get(m.group(1));
                if (val == null) throw new RuntimeException("undefined macro " + m.group());
                m.appendReplacement(sb, Matcher.quoteReplacement(val));
            }
            m.appendTail(sb);
            v = sb.toString();
        }
        return v;
    }

    boolean patchXmlFile(Document doc, Path file, Map<String, String> macros) throws Exception {
        boolean changed = extractInline(doc, file, macros);
        for (Element e : allElements(doc.getDocumentElement())) {
            NamedNodeMap at = e.getAttributes();
            for (int i = at.getLength() - 1; i >= 0; i--) {
                Attr a = (Attr) at.item(i);
                String v = a.getValue();
                String x = expandMacros(v, macros);
                if (!x.equals(v)) { a.setValue(x); v = x; changed = true; count("@macro/x expanded or @navigation/x -> @xml/x"); }
                if (ANDROID_NS.equals(a.getNamespaceURI()) && !knownAttr(a.getLocalName())) {
                    e.removeAttributeNode(a);
                    count("unknown framework attribute android:" + a.getLocalName() + " removed");
                    changed = true;
                    continue;
                }
                if (v.startsWith("@id/")) {
                    // aapt v1 wants an id to exist before it is referenced (aapt2 does not)
                    a.setValue("@+id/" + v.substring(4));
                    count("@id/x -> @+id/x");
                    changed = true;
                    continue;
                }
                Matcher m = ANDROID_REF.matcher(v);
                if (m.matches() && !knownRef(v, null)) {
                    String type = m.group(2) == null ? "attr" : m.group(2);
                    if (type.equals("color")) {
                        a.setValue(PLACEHOLDER_COLOR);
                        count("unknown framework color -> placeholder " + PLACEHOLDER_COLOR);
                    } else {
                        e.removeAttributeNode(a);
                        count("attribute referencing unknown framework resource removed (" + v + ")");
                    }
                    changed = true;
                }
            }
        }
        return changed;
    }

    /** aapt2 inline resources: <aapt:attr name="android:drawable"><vector .../></aapt:attr> */
    boolean extractInline(Document doc, Path file, Map<String, String> macros) throws Exception {
        List<Element> inl = new ArrayList<>();
        for (Element e : allElements(doc.getDocumentElement()))
            if (AAPT_NS.equals(e.getNamespaceURI()) && "attr".equals(e.getLocalName())) inl.add(e);
        if (inl.isEmpty()) return false;
        String dir = file.getParent().getFileName().toString();
        String type = dir.contains("-") ? dir.substring(0, dir.indexOf('-')) : dir;
        String base = file.getFileName().toString().replaceAll("\\.xml$", "");
        int k = 0;
        for (Element e : inl) {
            if (e.getParentNode() == null) continue;
            Element parent = (Element) e.getParentNode();
            Element content = null;
            for (Element c : directChildren(e)) { content = c; break; }
            String qname = e.getAttribute("name");
            parent.removeChild(e);
            if (content == null) continue;
            String name;
            do { name = base + "__aapt" + (k++); } while (Files.exists(file.resolveSibling(name + ".xml")));
            Document nd = newDocument();
            Element nroot = (Element) nd.importNode(content, true);
            nd.appendChild(nroot);
            // carry over namespace declarations of the original root
            NamedNodeMap rat = doc.getDocumentElement().getAttributes();
            for (int i = 0; i < rat.getLength(); i++) {
                Attr a = (Attr) rat.item(i);
                if ("http://www.w3.org/2000/xmlns/".equals(a.getNamespaceURI()) && !nroot.hasAttributeNS(a.getNamespaceURI(), a.getLocalName()))
                    nroot.setAttributeNS(a.getNamespaceURI(), a.getName(), a.getValue());
            }
            Path nf = file.resolveSibling(name + ".xml");
            patchXmlFile(nd, nf, macros);
            write(nd, nf);
            String prefix = qname.contains(":") ? qname.substring(0, qname.indexOf(':')) : null;
            String ns = prefix == null ? null : e.lookupNamespaceURI(prefix);
            if (ns == null && prefix != null) ns = parent.lookupNamespaceURI(prefix);
            parent.setAttributeNS(ns, qname, "@" + type + "/" + name);
            count("inline <aapt:attr> moved to its own file");
        }
        return true;
    }

    final Set<String> navigationNames = new TreeSet<>();

    /** aapt v1 has no "navigation" resource type: res/navigation[-q]/x.xml -> res/xml[-q]/x.xml */
    void moveNavigationToXml(Path res) throws IOException {
        List<Path> navDirs;
        try (Stream<Path> s = Files.list(res)) {
            navDirs = s.filter(d -> Files.isDirectory(d) && d.getFileName().toString().matches("navigation(-.*)?")).toList();
        }
        for (Path d : navDirs) {
            Path x = res.resolve("xml" + d.getFileName().toString().substring("navigation".length()));
            Files.createDirectories(x);
            try (Stream<Path> s = Files.list(d)) {
                for (Path f : s.toList()) {
                    if (Files.exists(x.resolve(f.getFileName())))
                        throw new RuntimeException(f + ": an xml resource of the same name exists");
                    Files.move(f, x.resolve(f.getFileName()));
                    navigationNames.add(f.getFileName().toString().replaceAll("\\.xml$", ""));
                    count("res/navigation/x.xml -> res/xml/x.xml");
                }
            }
            Files.delete(d);
        }
    }

    static void copyTree(Path from, Path to) throws IOException {
        try (Stream<Path> s = Files.walk(from)) {
            for (Path f : s.toList()) {
                Path t = to.resolve(from.relativize(f).toString());
                if (Files.isDirectory(f)) Files.createDirectories(t);
                else Files.copy(f, t, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
            }
        }
    }

    // ---------------------------------------------------------------- R classes

    /** R.txt: "int attr name 0x7f010000" / "int[] styleable Name { 0x.., 0x.. }" -> type -> name -> {javaType, value} */
    static Map<String, Map<String, String[]>> readSymbols(Path rtxt) throws IOException {
        Map<String, Map<String, String[]>> m = new TreeMap<>();
        for (String line : Files.readAllLines(rtxt)) {
            String[] f = line.trim().split(" ", 4);
            if (f.length < 4) continue;
            m.computeIfAbsent(f[1], k -> new LinkedHashMap<>()).put(f[2], new String[] {f[0], f[3]});
        }
        return m;
    }

    void writeR(Path gen, String pkg, Map<String, Map<String, String[]>> all, Map<String, Map<String, String[]>> only) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append("/* generated by build/AndroidResources.java from aapt's R.txt */\n");
        sb.append("package ").append(pkg).append(";\n\npublic final class R {\n    private R() {}\n");
        int missing = 0;
        for (Map.Entry<String, Map<String, String[]>> t : all.entrySet()) {
            Map<String, String[]> want = only == null ? t.getValue() : only.get(t.getKey());
            if (want == null) continue;
            sb.append("    public static final class ").append(t.getKey()).append(" {\n        private ").append(t.getKey()).append("() {}\n");
            for (String name : want.keySet()) {
                String[] v = t.getValue().get(name);
                if (v == null) { missing++; continue; }
                sb.append("        public static final ").append(v[0]).append(' ').append(name).append(" = ").append(v[1]).append(";\n");
            }
            sb.append("    }\n");
        }
        sb.append("}\n");
        if (missing > 0) log("R for " + pkg + ": " + missing + " symbols of its R.txt not in the linked resources");
        Path f = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(f.getParent());
        Files.writeString(f, sb.toString());
    }

    static void writeAlias(Path gen, String fqn, Map<String, String[]> symbols) throws IOException {
        int dot = fqn.lastIndexOf('.');
        String name = fqn.substring(dot + 1);
        StringBuilder sb = new StringBuilder("/* generated by build/AndroidResources.java from aapt's R.txt */\n");
        if (dot > 0) sb.append("package ").append(fqn, 0, dot).append(";\n\n");
        sb.append("public final class ").append(name).append(" {\n    private ").append(name).append("() {}\n");
        for (Map.Entry<String, String[]> e : symbols.entrySet())
            sb.append("    public static final ").append(e.getValue()[0]).append(' ').append(e.getKey()).append(" = ").append(e.getValue()[1]).append(";\n");
        sb.append("}\n");
        Path f = gen.resolve(fqn.replace('.', '/') + ".java");
        Files.createDirectories(f.getParent());
        Files.writeString(f, sb.toString());
    }

    // ---------------------------------------------------------------- XML utils

    static final DocumentBuilderFactory DBF = DocumentBuilderFactory.newInstance();
    static { DBF.setNamespaceAware(true); }

    static Document parse(Path f) throws Exception {
        return DBF.newDocumentBuilder().parse(f.toFile());
    }

    static Document newDocument() throws Exception { return DBF.newDocumentBuilder().newDocument(); }

    static void write(Document doc, Path f) throws Exception {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        try (OutputStream os = Files.newOutputStream(f)) {
            t.transform(new DOMSource(doc), new StreamResult(os));
        }
    }

    static List<Element> directChildren(Element e) {
        List<Element> l = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element) l.add((Element) n);
        return l;
    }

    static List<Element> elements(Element root, String tag) {
        List<Element> l = new ArrayList<>();
        for (Element e : directChildren(root)) if (e.getTagName().equals(tag)) l.add(e);
        return l;
    }

    static List<Element> allElements(Element root) {
        List<Element> l = new ArrayList<>();
        Deque<Element> st = new ArrayDeque<>();
        st.push(root);
        while (!st.isEmpty()) {
            Element e = st.pop();
            l.add(e);
            List<Element> c = directChildren(e);
            for (int i = c.size() - 1; i >= 0; i--) st.push(c.get(i));
        }
        return l;
    }

    static String manifestPackage(Path manifest) throws Exception {
        return parse(manifest).getDocumentElement().getAttribute("package");
    }

    // ---------------------------------------------------------------- misc

    String fingerprint(List<Path> aars, List<Path> testAars, Path... trees) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update(new TreeMap<>(opt).toString().getBytes(StandardCharsets.UTF_8));
        md.update(Files.readAllBytes(Paths.get(o("self"))));
        for (Path p : aars) md.update((p + ":" + Files.size(p) + ":" + Files.getLastModifiedTime(p) + "\n").getBytes(StandardCharsets.UTF_8));
        md.update("test\n".getBytes(StandardCharsets.UTF_8));
        for (Path p : testAars) md.update((p + ":" + Files.size(p) + ":" + Files.getLastModifiedTime(p) + "\n").getBytes(StandardCharsets.UTF_8));
        for (Path t : trees) {
            if (!Files.exists(t)) continue;
            try (Stream<Path> s = Files.walk(t)) {
                for (Path f : s.filter(Files::isRegularFile).sorted().toList())
                    md.update((f + ":" + Files.size(f) + ":" + Files.getLastModifiedTime(f).toMillis() + "\n").getBytes(StandardCharsets.UTF_8));
            }
        }
        return HexFormat.of().formatHex(md.digest());
    }

    static boolean hasFiles(Path dir) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) { return s.anyMatch(Files::isRegularFile); }
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            for (Path f : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(f);
        }
    }

    static void log(String s) { System.out.println("[android-res] " + s); }
}
