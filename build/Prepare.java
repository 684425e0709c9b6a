/*
 * Prepares a Maven project so Android code can be compiled and tested on the JVM. It copies the
 * Kotlin and Java sources not named in an exclusion list into target/src and unpacks every AAR in
 * target/aars. It puts their jars on the main or test class path and merges the app's and
 * libraries' manifests. It links all resources with aapt2 into one resource apk and R classes,
 * then compiles C stubs into shared libraries. main runs these steps in order on the shared static
 * root and target paths, and the library list from unpacking feeds both the manifest merge and the
 * link.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.*;
import javax.xml.transform.*;
import javax.xml.transform.dom.*;
import javax.xml.transform.stream.*;
import org.w3c.dom.*;

/**
 * The Android half of the Maven build (run by exec-maven-plugin in generate-sources):
 * copies the sources that compile (all of src/main/java and stubs/ but build-exclude.txt) to target/src,
 * unpacks the libraries' AARs onto the class path, links all resources with Debian's aapt2 into the
 * resource apk that Robolectric reads, merges the libraries' manifests, builds the native stand-ins.
 */
public class Prepare {
    /**
     * Passed first on every aapt2 command line, for compiling each resource folder as well as for
     * the final link.
     */
    static final String AAPT2 = "/usr/lib/android-sdk/build-tools/debian/aapt2";
    /**
     * Handed to aapt2 link with -I, so library and app resources can refer to android: attributes
     * and resources without packaging them.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /**
     * Put in place of each ${applicationId} in the merged manifest, and written as
     * android_custom_package into the test config.
     */
    static final String APP_PACKAGE = "com.miletor.basketball";
    /**
     * Package of the single R class aapt2 generates for all resources; writeLibraryRs makes each
     * library's R extend its nested classes.
     */
    static final String LIB_R_PACKAGE = "com.miletor.build.libr";
    /**
     * Set by main before any step runs; every other method resolves its paths against these two.
     */
    static Path root, target;

    public static void main(String[] args) throws Exception {
        // args[0] is the project root; it is made absolute so the paths later written into
        // test_config.properties are absolute too.
        root = Paths.get(args[0]).toAbsolutePath();
        target = root.resolve("target");
        // The order matters: unpackAars yields the libraries that mergeManifests and linkResources
        // both need, and the link uses the manifest that mergeManifests writes.
        copySources();
        List<Lib> libs = unpackAars();
        Path manifest = mergeManifests(libs);
        linkResources(libs, manifest);
        buildNative();
    }

    // ---- sources ----
    static void copySources() throws IOException {
        // Each line of build-exclude.txt is a path relative to the root, such as
        // src/main/java/a/B.kt; text after # is dropped and blank lines are ignored.
        Set<String> excluded = new HashSet<>();
        Path list = root.resolve("build-exclude.txt");
        if (Files.exists(list)) {
            for (String line : Files.readAllLines(list)) {
                line = line.replaceAll("#.*", "").trim();
                if (!line.isEmpty()) excluded.add(line);
            }
        }
        Path out = target.resolve("src");
        // The output is wiped first, so a source deleted or newly excluded does not survive from
        // an earlier run, and Files.copy below never meets an existing file.
        deleteTree(out);
        int copied = 0;
        for (String dir : List.of("src/main/java", "stubs")) {
            Path base = root.resolve(dir);
            if (!Files.isDirectory(base)) continue;
            try (Stream<Path> files = Files.walk(base)) {
                for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                    // Relative to the root rather than to base, so excluded names carry their
                    // src/main/java or stubs prefix and each tree keeps its own folder under
                    // target/src; backslashes become slashes so the list matches whatever the
                    // separator.
                    String rel = root.relativize(f).toString().replace('\\', '/');
                    if (!(rel.endsWith(".kt") || rel.endsWith(".java")) || excluded.contains(rel)) continue;
                    Path dest = out.resolve(rel);
                    Files.createDirectories(dest.getParent());
                    Files.copy(f, dest);
                    copied++;
                }
            }
        }
        System.out.println("[prepare] " + copied + " source files, " + excluded.size() + " excluded");
    }

    // ---- AARs ----
    static class Lib {
        /**
         * name is the AAR file name without .aar, dir its unpacked folder, and pkg the package
         * attribute of its manifest, or null when there is none.
         */
        String name, pkg;
        Path dir;
    }

    static List<Lib> unpackAars() throws Exception {
        Path aars = target.resolve("aars");
        Path unpacked = target.resolve("android/aars");
        Path classes = target.resolve("classes");
        Path testClasses = target.resolve("test-classes");
        List<Lib> libs = new ArrayList<>();
        List<Path> files;
        try (Stream<Path> s = Files.list(aars)) {
            // Sorted so the unpack order, and with it which jar's copy of a shared file is written
            // last, is the same on every run.
            files = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
        for (Path aar : files) {
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            // Test-only libraries go to test-classes and are left out of the returned list, so
            // their manifests and resources are neither merged nor linked.
            boolean testOnly = name.startsWith("androidx.test.");
            Path dir = unpacked.resolve(name);
            Path stamp = dir.resolve(".done");
            // The .done marker skips an AAR already unpacked, but everything is redone when
            // target/classes has no META-INF, taken as a sign the jar contents copied there are
            // gone.
            if (!Files.exists(stamp) || !Files.exists(classes.resolve("META-INF"))) {
                deleteTree(dir);
                Files.createDirectories(dir);
                // Unzipped whole, with no library name, so the manifest, res and jars land under
                // dir as they are in the AAR.
                unzip(aar, dir, null);
                Path into = testOnly ? testClasses : classes;
                List<Path> jars = new ArrayList<>();
                if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
                if (Files.isDirectory(dir.resolve("libs"))) {
                    try (Stream<Path> s = Files.list(dir.resolve("libs"))) {
                        s.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add);
                    }
                }
                // classes.jar and every jar under libs are merged into one class-path folder;
                // passing the library name makes unzip rename the Kotlin module files.
                for (Path jar : jars) unzip(jar, into, name);
                // Trimmed right after unpacking, before linkResources compiles the folder.
                trimResources(dir.resolve("res"));
                // Written last, so an unpack that fails halfway leaves no marker and is redone on
                // the next run.
                Files.writeString(stamp, "");
            }
            if (testOnly) continue;
            Lib lib = new Lib();
            lib.name = name;
            lib.dir = dir;
            lib.pkg = readPackage(dir.resolve("AndroidManifest.xml"));
            libs.add(lib);
        }
        System.out.println("[prepare] " + libs.size() + " AARs on the class path");
        return libs;
    }

    /** Unzips; with a library name, keeps each META-INF/*.kotlin_module under a name of its own. */
    static void unzip(Path zip, Path into, String libName) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
            ZipEntry e;
            while ((e = in.getNextEntry()) != null) {
                String n = e.getName();
                // Directory entries need no copy, since each file's parent folders are created
                // before it is written; any name containing .. is skipped.
                if (e.isDirectory() || n.contains("..")) continue;
                if (libName != null) {
                    // Example: META-INF/core.kotlin_module from library x becomes
                    // META-INF/core-x.kotlin_module, so the module files of all jars sharing one
                    // folder sit side by side instead of replacing each other.
                    if (n.endsWith(".kotlin_module")) n = n.replace(".kotlin_module", "-" + libName + ".kotlin_module");
                    else if (n.startsWith("META-INF/") && !n.startsWith("META-INF/services/") && !n.startsWith("META-INF/versions/")) continue;
                    // Of META-INF only services files and the renamed module files remain: other
                    // META-INF entries were dropped just above, and multi-release versions and
                    // module-info.class are dropped here.
                    if (n.equals("module-info.class") || n.startsWith("META-INF/versions/")) continue;
                }
                Path dest = into.resolve(n);
                Files.createDirectories(dest.getParent());
                // REPLACE_EXISTING lets a later jar in the sorted order overwrite a file an
                // earlier one wrote.
                Files.copy(in, dest, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** aapt2 2.19 and framework-res (API 29) know neither API 30+ folders, android:lStar nor macros. */
    static void trimResources(Path res) throws IOException {
        if (!Files.isDirectory(res)) return;
        List<Path> dirs;
        try (Stream<Path> s = Files.list(res)) { dirs = s.collect(Collectors.toList()); }
        // Matches the API level qualifier, which must end the folder name or be followed by
        // another -: values-v31 and values-night-v30 are removed, values-v21 stays.
        Pattern version = Pattern.compile("-v(\\d+)(-|$)");
        for (Path d : dirs) {
            Matcher m = version.matcher(d.getFileName().toString());
            if (m.find() && Integer.parseInt(m.group(1)) >= 30) deleteTree(d);
        }
        // Filled from every XML file of this library before any reference is replaced, so a macro
        // used in one file and defined in another still resolves.
        Map<String, String> macros = new HashMap<>();
        Pattern macro = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>\\s*");
        List<Path> xmls;
        try (Stream<Path> s = Files.walk(res)) {
            xmls = s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList());
        }
        for (Path x : xmls) {
            String text = Files.readString(x);
            Matcher m = macro.matcher(text);
            boolean found = false;
            while (m.find()) { macros.put(m.group(1), m.group(2).trim()); found = true; }
            // replaceAll resets the matcher and removes every definition together with the
            // whitespace after it.
            if (found) Files.writeString(x, m.replaceAll(""));
        }
        for (Path x : xmls) {
            String text = Files.readString(x), orig = text;
            // Up to five rounds, so a macro whose value names another macro is resolved too; a
            // name with no definition is written back unchanged, and the loop then runs out its
            // rounds.
            for (int i = 0; i < 5 && text.contains("@macro/"); i++) {
                Matcher m = Pattern.compile("@macro/([A-Za-z0-9_.]+)").matcher(text);
                StringBuilder sb = new StringBuilder();
                while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(macros.getOrDefault(m.group(1), m.group())));
                m.appendTail(sb);
                text = sb.toString();
            }
            // The three forms android:lStar takes: an attribute declared in a styleable, a style
            // item and an attribute on an element.
            text = text.replaceAll("<attr name=\"android:lStar\"\\s*/>", "")
                    .replaceAll("<item name=\"android:lStar\">[^<]*</item>", "")
                    .replaceAll("\\s+android:lStar=\"[^\"]*\"", "");
            // A file is rewritten only if either step changed it.
            if (!text.equals(orig)) Files.writeString(x, text);
        }
    }

    static String readPackage(Path manifest) throws IOException {
        if (!Files.exists(manifest)) return null;
        // Read with a regular expression rather than an XML parser; the first package attribute
        // wins, and null is returned when the manifest or the attribute is missing.
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
        return m.find() ? m.group(1) : null;
    }

    // ---- manifest ----
    static Path mergeManifests(List<Lib> libs) throws Exception {
        Path appManifest = root.resolve("src/main/AndroidManifest.xml");
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for getAttributeNS to find android:name.
        f.setNamespaceAware(true);
        DocumentBuilder b = f.newDocumentBuilder();
        Document doc = b.parse(appManifest.toFile());
        Element manifest = doc.getDocumentElement();
        // The app's manifest must have an application element; library elements are appended to it
        // or inserted before it.
        Element app = (Element) manifest.getElementsByTagName("application").item(0);
        String ns = "http://schemas.android.com/apk/res/android";
        Set<String> names = new HashSet<>();
        // Keys have the form tag:name, such as activity:.Main; the app's own entries are keyed
        // with their names as written.
        for (Element e : children(manifest)) names.add(e.getTagName() + ":" + e.getAttributeNS(ns, "name"));
        for (Element e : children(app)) names.add(e.getTagName() + ":" + e.getAttributeNS(ns, "name"));
        for (Lib lib : libs) {
            Path m = lib.dir.resolve("AndroidManifest.xml");
            if (!Files.exists(m)) continue;
            Document ld = b.parse(m.toFile());
            Element lm = ld.getDocumentElement();
            for (Element e : children(lm)) {
                // Only uses-permission tags, uses-permission-sdk-23 included, are taken from a
                // library's top level, once per name, and placed before application.
                if (e.getTagName().startsWith("uses-permission") && names.add(e.getTagName() + ":" + e.getAttributeNS(ns, "name"))) {
                    manifest.insertBefore(imported(doc, e, lib), app);
                }
            }
            NodeList la = lm.getElementsByTagName("application");
            if (la.getLength() == 0) continue;
            for (Element e : children((Element) la.item(0))) {
                // uses-native-library entries are never copied.
                if (e.getTagName().equals("uses-native-library")) continue;
                // Qualified with the library package before the duplicate check, so .Foo in two
                // libraries gives two different keys.
                String name = qualify(e.getAttributeNS(ns, "name"), lib.pkg);
                if (names.add(e.getTagName() + ":" + name)) {
                    app.appendChild(imported(doc, e, lib));
                    continue;
                }
                // A component several libraries declare (Firebase's ComponentDiscoveryService): join their meta-data.
                for (Element have : children(app)) {
                    if (!have.getTagName().equals(e.getTagName()) || !have.getAttributeNS(ns, "name").equals(name)) continue;
                    // children returns a list of its own, so moving each imported child into the
                    // existing element does not disturb the loop.
                    for (Element child : children((Element) imported(doc, e, lib))) have.appendChild(child);
                }
            }
        }
        Path out = target.resolve("android/AndroidManifest.xml");
        Files.createDirectories(out.getParent());
        Transformer t = TransformerFactory.newInstance().newTransformer();
        StringWriter w = new StringWriter();
        t.transform(new DOMSource(doc), new StreamResult(w));
        // The placeholder is replaced in the serialized text, so it is filled wherever it appears,
        // attribute values included.
        Files.writeString(out, w.toString().replace("${applicationId}", APP_PACKAGE));
        return out;
    }

    static List<Element> children(Element e) {
        List<Element> out = new ArrayList<>();
        // Only element children, in document order; text and comments are skipped. The list is a
        // copy, so callers may move the nodes while iterating.
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element) out.add((Element) n);
        return out;
    }

    static String qualify(String name, String pkg) {
        // Examples with package a.b: .Foo gives a.b.Foo, Foo gives a.b.Foo, c.Foo stays as it is,
        // and an empty name stays empty.
        if (name.startsWith(".")) return pkg + name;
        if (!name.contains(".") && !name.isEmpty()) return pkg + "." + name;
        return name;
    }

    /** A library's element in the app's manifest: class names made absolute, tools: attributes dropped. */
    static Node imported(Document doc, Element e, Lib lib) {
        // A deep copy owned by doc, since DOM nodes from the library's document cannot be inserted
        // into it directly.
        Element copy = (Element) doc.importNode(e, true);
        String ns = "http://schemas.android.com/apk/res/android";
        List<Element> all = new ArrayList<>();
        all.add(copy);
        // All descendants, so nested elements such as intent filters and meta-data are handled
        // too.
        NodeList nl = copy.getElementsByTagName("*");
        for (int i = 0; i < nl.getLength(); i++) all.add((Element) nl.item(i));
        for (Element x : all) {
            if (x.hasAttributeNS(ns, "name") && List.of("activity", "service", "receiver", "provider", "activity-alias").contains(x.getTagName())) {
                x.setAttributeNS(ns, "android:name", qualify(x.getAttributeNS(ns, "name"), lib.pkg));
            }
            NamedNodeMap attrs = x.getAttributes();
            // Walked backwards, since removing an attribute shifts the indexes of those after it.
            for (int i = attrs.getLength() - 1; i >= 0; i--) {
                Node a = attrs.item(i);
                if ("http://schemas.android.com/tools".equals(a.getNamespaceURI()) || "xmlns:tools".equals(a.getNodeName())) {
                    x.removeAttributeNode((Attr) a);
                }
            }
        }
        return copy;
    }

    // ---- resources ----
    static void linkResources(List<Lib> libs, Path manifest) throws Exception {
        Path compiled = target.resolve("android/compiled");
        Files.createDirectories(compiled);
        // Produces one resources.ap_ plus R sources under android/gen; --auto-add-overlay lets the
        // -R overlays add new resources, -0 keeps .tflite and .bin files uncompressed, and
        // --custom-package puts R in the library R package.
        List<String> link = new ArrayList<>(List.of(AAPT2, "link", "-o", target.resolve("android/resources.ap_").toString(),
                "-I", FRAMEWORK, "--manifest", manifest.toString(), "--auto-add-overlay", "--no-version-vectors", "-0", ".tflite", "-0", ".bin",
                "--java", target.resolve("android/gen").toString(), "--custom-package", LIB_R_PACKAGE));
        Path assets = root.resolve("src/main/assets");
        if (Files.isDirectory(assets)) { link.add("-A"); link.add(assets.toString()); }
        for (Lib lib : libs) {
            Path res = lib.dir.resolve("res");
            if (!Files.isDirectory(res)) continue;
            Path zip = compiled.resolve(lib.name + ".zip");
            // Each library's compiled zip is made once and reused on later runs.
            if (!Files.exists(zip)) run(AAPT2, "compile", "--dir", res.toString(), "-o", zip.toString());
            link.add("-R");
            link.add(zip.toString());
        }
        Path appRes = root.resolve("src/main/res");
        if (Files.isDirectory(appRes)) {
            Path zip = compiled.resolve("app.zip");
            // The app's resources are compiled afresh each run and added last, so on a name clash
            // they override the libraries', as later -R overlays do.
            Files.deleteIfExists(zip);
            run(AAPT2, "compile", "--dir", appRes.toString(), "-o", zip.toString());
            link.add("-R");
            link.add(zip.toString());
        }
        run(link.toArray(new String[0]));
        // Reads the R.java the link just generated.
        writeLibraryRs(libs);
        // Written under test-classes so it is on the test class path, naming the merged manifest,
        // the resource apk and the app package.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + manifest + "\n"
                + "android_resource_apk=" + target.resolve("android/resources.ap_") + "\n"
                + "android_custom_package=" + APP_PACKAGE + "\n");
    }

    /** One full R for the libraries; every library package gets an R whose nested classes extend it. */
    static void writeLibraryRs(List<Lib> libs) throws IOException {
        Path full = target.resolve("android/gen/" + LIB_R_PACKAGE.replace('.', '/') + "/R.java");
        // Dropping final from the nested classes lets the per-library R classes below extend them.
        String text = Files.readString(full).replace("public static final class", "public static class");
        // androidx.core still reads the framework lStar index, which API 29 does not have.
        Matcher m = Pattern.compile("public static final int (\\w+)_lStar=(\\w+);").matcher(text);
        StringBuilder extra = new StringBuilder();
        while (m.find()) {
            // Example: a styleable field Foo_lStar=3 with no Foo_android_lStar gives the added
            // line Foo_android_lStar=3.
            if (!text.contains(" " + m.group(1) + "_android_lStar=")) {
                extra.append("    public static final int ").append(m.group(1)).append("_android_lStar=").append(m.group(2)).append(";\n");
            }
        }
        // The extra fields go at the top of the styleable class; $1 puts the matched header back,
        // and quoteReplacement keeps any $ in the fields literal.
        if (extra.length() > 0) text = text.replaceFirst("(public static class styleable \\{\\n)", "$1" + Matcher.quoteReplacement(extra.toString()));
        // target/src/_r lies inside the tree copySources wipes, but copySources runs earlier in
        // main, so these files survive the run.
        Path out = target.resolve("src/_r");
        Path fullOut = out.resolve(LIB_R_PACKAGE.replace('.', '/') + "/R.java");
        Files.createDirectories(fullOut.getParent());
        Files.writeString(fullOut, text);
        // Every nested class name of the full R, such as string or styleable.
        List<String> types = new ArrayList<>();
        Matcher t = Pattern.compile("public static class (\\w+) \\{").matcher(text);
        while (t.find()) types.add(t.group(1));
        // Skips the app and library R packages and any package already written, so libraries
        // sharing a package get one R.
        Set<String> done = new HashSet<>(Set.of(APP_PACKAGE, LIB_R_PACKAGE));
        for (Lib lib : libs) {
            if (lib.pkg == null || !done.add(lib.pkg)) continue;
            StringBuilder sb = new StringBuilder("package " + lib.pkg + ";\n\npublic final class R {\n");
            // Each nested class is empty and extends the full one, so a lookup like R.string.x in
            // a library package resolves to the inherited static field.
            for (String type : types) {
                sb.append("    public static final class ").append(type).append(" extends ")
                        .append(LIB_R_PACKAGE).append(".R.").append(type).append(" {}\n");
            }
            sb.append("}\n");
            Path p = out.resolve(lib.pkg.replace('.', '/') + "/R.java");
            Files.createDirectories(p.getParent());
            Files.writeString(p, sb.toString());
        }
    }

    // ---- native stand-ins ----
    static void buildNative() throws Exception {
        Path dir = root.resolve("stubs/native");
        if (!Files.isDirectory(dir)) return;
        Path out = target.resolve("native");
        Files.createDirectories(out);
        // The JDK's include and include/linux folders provide jni.h for the stubs.
        String home = System.getProperty("java.home");
        try (Stream<Path> s = Files.list(dir)) {
            for (Path c : (Iterable<Path>) s.filter(p -> p.toString().endsWith(".c"))::iterator) {
                // Example: stubs/native/foo.c becomes target/native/libfoo.so, the file name
                // System.loadLibrary("foo") looks for on Linux.
                String lib = "lib" + c.getFileName().toString().replaceAll("\\.c$", "") + ".so";
                run("gcc", "-shared", "-fPIC", "-O2", "-I" + home + "/include", "-I" + home + "/include/linux",
                        "-o", out.resolve(lib).toString(), c.toString());
            }
        }
    }

    // ---- helpers ----
    static void run(String... cmd) throws Exception {
        // stderr is merged into stdout and all output is read before waitFor, so the child cannot
        // block on a full pipe; the output is shown only on failure.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) {
            System.err.println(output);
            // The message holds at most the first 300 characters of the command, since a link
            // command lists every library zip.
            throw new IllegalStateException("failed: " + String.join(" ", cmd).substring(0, Math.min(300, String.join(" ", cmd).length())));
        }
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            // Reverse order puts each path after everything beneath it, so files and subfolders
            // are deleted before their folder.
            for (Path x : (Iterable<Path>) s.sorted(Comparator.reverseOrder())::iterator) Files.delete(x);
        }
    }
}
