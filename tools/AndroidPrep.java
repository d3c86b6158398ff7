// Build step run by the pom (generate-sources): everything Android-specific that Maven has no plugin for here.
// Unpacks the AARs' classes, jetifies the two libraries that still name android.support, rewrites the AARs' res
// for Debian's aapt 1, builds a small "android" overlay with the SDK 35 framework resources that API 29 lacks,
// runs aapt for the app's R and resource package, writes the libraries' R classes and Robolectric's config.
// Usage: java -cp <jetifier jars> tools/AndroidPrep.java <project dir> <build dir> <android-all jar>

import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import com.android.tools.build.jetifier.processor.TimestampsPolicy;

import java.io.*;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class AndroidPrep {
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    static final String APP_PACKAGE = "com.jalravia.enduro";
    /**
     * Assigned once at the start of main and read by every helper below, so the helpers only work
     * after main has set them; android is always build/android.
     */
    static Path project, build, android;

    public static void main(String[] args) throws Exception {
        project = Paths.get(args[0]);
        build = Paths.get(args[1]);
        android = build.resolve("android");
        Path androidAll = Paths.get(args[2]);

        // A file in aars-all whose name also sits in aars-main is dropped from the test list, so
        // each AAR is unpacked into one class folder only; e.g. aars-all {a.aar, b.aar} with
        // aars-main {a.aar} gives testAars [b.aar].
        List<Path> mainAars = list(android.resolve("aars-main"), ".aar");
        Set<String> mainNames = mainAars.stream().map(p -> p.getFileName().toString()).collect(Collectors.toSet());
        List<Path> testAars = list(android.resolve("aars-all"), ".aar").stream()
                .filter(p -> !mainNames.contains(p.getFileName().toString())).collect(Collectors.toList());

        List<Path> aars = new ArrayList<>();
        // A main AAR that needs it is replaced by its jetified copy, and every later step takes
        // this list, so classes, resources, aapt and R classes all see the rewritten copy; test
        // AARs are never jetified.
        for (Path aar : mainAars)
            aars.add(needsJetifier(aar) ? jetify(aar) : aar);

        // The stamp holds only the two sorted path lists, so unpacking is redone when that set of
        // paths changes, the stamp is missing, or build/classes/androidx is gone.
        String stamp = aars + "|" + testAars;
        Path stampFile = android.resolve("unpacked.stamp");
        if (!Files.exists(stampFile) || !Files.readString(stampFile).equals(stamp)
                || !Files.isDirectory(build.resolve("classes/androidx"))) {
            for (Path aar : aars)
                unpackClasses(aar, build.resolve("classes"));
            for (Path aar : testAars)
                unpackClasses(aar, build.resolve("test-classes"));
            // Both folders are emptied before unpacking, so files from an AAR that is no longer
            // listed don't linger and reach aapt.
            deleteTree(android.resolve("aar-res"));
            deleteTree(android.resolve("assets"));
            unpackResources(aars);
            // Written last, so if any step above throws, the next run finds no matching stamp and
            // unpacks everything again.
            Files.writeString(stampFile, stamp);
        }

        // Built only when the file is missing; it is reused otherwise, so it must be deleted by
        // hand to rebuild it.
        Path compat = android.resolve("android-compat.apk");
        if (!Files.exists(compat))
            buildCompat(androidAll, compat);

        // Order matters: runAapt writes R.txt and resources.ap_ into the android folder, which
        // writeLibraryRClasses and the Robolectric config then depend on.
        runAapt(aars, compat);
        writeLibraryRClasses(aars);
        writeRobolectricConfig();
    }

    /**
     * A missing folder gives an empty list, not an error; sorting keeps the order, and so the
     * stamp built from it, the same across runs.
     */
    static List<Path> list(Path dir, String suffix) throws IOException {
        if (!Files.isDirectory(dir))
            return new ArrayList<>();
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(p -> p.toString().endsWith(suffix)).sorted().collect(Collectors.toList());
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir))
            return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order puts each path after everything below it, so every folder is already
            // empty when it is deleted; a missing folder is a no-op.
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList()))
                Files.delete(p);
        }
    }

    static byte[] read(ZipFile zip, ZipEntry e) throws IOException {
        try (InputStream in = zip.getInputStream(e)) {
            return in.readAllBytes();
        }
    }

    /** An AAR outside androidx and Material whose classes still name android/support/ (GraphView, SlidingUpPanel). */
    static boolean needsJetifier(Path aar) throws IOException {
        // Libraries with these prefixes are taken as already on androidx and are never opened.
        String name = aar.getFileName().toString();
        if (name.startsWith("androidx.") || name.startsWith("com.google.android."))
            return false;
        // Class files keep the names of the classes they use as plain text in their constant pool,
        // so a raw byte search for this prefix finds any reference.
        byte[] marker = "android/support/".getBytes(StandardCharsets.US_ASCII);
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            ZipEntry classes = zip.getEntry("classes.jar");
            if (classes == null)
                return false;
            byte[] jar = read(zip, classes);
            // ZipFile needs a real file, so the nested classes.jar is copied out first; the
            // finally block removes it even when the loop returns true early.
            Path tmp = Files.createTempFile("classes", ".jar");
            Files.write(tmp, jar);
            try (ZipFile inner = new ZipFile(tmp.toFile())) {
                for (ZipEntry e : Collections.list(inner.entries()))
                    if (e.getName().endsWith(".class") && indexOf(read(inner, e), marker) >= 0)
                        return true;
            } finally {
                Files.delete(tmp);
            }
        }
        // Reached when there is no classes.jar or no class contains the prefix.
        return false;
    }

    /**
     * Plain search returning the first match or -1; the bound keeps i + j inside data, e.g. data
     * "xabc" with pattern "bc" gives 2, and an empty pattern gives 0.
     */
    static int indexOf(byte[] data, byte[] pattern) {
        outer:
        for (int i = 0; i + pattern.length <= data.length; i++) {
            for (int j = 0; j < pattern.length; j++)
                if (data[i + j] != pattern[j])
                    continue outer;
            return i;
        }
        return -1;
    }

    static Path jetify(Path aar) throws Exception {
        // The copy keeps the AAR's file name, so the folder names that later steps derive from it
        // stay the same as for an unjetified AAR.
        Path out = android.resolve("jetified").resolve(aar.getFileName());
        // An existing copy is reused without comparing it with the source AAR.
        if (Files.exists(out))
            return out;
        Files.createDirectories(out.getParent());
        Processor processor = Processor.Companion.createProcessor4(ConfigParser.INSTANCE.loadDefaultConfig(),
                false, false, true, false, false, null, TimestampsPolicy.Companion.getKEEP_PREVIOUS());
        processor.transform2(Set.of(new FileMapping(aar.toFile(), out.toFile())), true, false);
        return out;
    }

    /** classes.jar and libs/*.jar of an AAR, unzipped into a class folder that javac and surefire already use. */
    static void unpackClasses(Path aar, Path target) throws IOException {
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String n = e.getName();
                if (!n.equals("classes.jar") && !(n.startsWith("libs/") && n.endsWith(".jar")))
                    continue;
                Path tmp = Files.createTempFile("classes", ".jar");
                Files.write(tmp, read(zip, e));
                try (ZipFile jar = new ZipFile(tmp.toFile())) {
                    for (ZipEntry c : Collections.list(jar.entries())) {
                        String cn = c.getName();
                        // Manifests and signature files are not copied; for everything else, the
                        // same path in a later jar overwrites the earlier one, since Files.write
                        // replaces the file.
                        if (c.isDirectory() || cn.equals("META-INF/MANIFEST.MF") || cn.matches("META-INF/.*\\.(SF|RSA|DSA)"))
                            continue;
                        Path dest = target.resolve(cn);
                        Files.createDirectories(dest.getParent());
                        Files.write(dest, read(jar, c));
                    }
                } finally {
                    Files.delete(tmp);
                }
            }
        }
    }

    /**
     * Captures the macro name and its body; DOTALL and the lazy body let a macro span lines
     * without swallowing the next one.
     */
    static final Pattern MACRO = Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>(.*?)</macro>", Pattern.DOTALL);
    static final Pattern ID_TAG = Pattern.compile("<id\\s+name=");
    static final Pattern STYLEABLE = Pattern.compile("<declare-styleable.*?</declare-styleable>", Pattern.DOTALL);
    /**
     * Matches an android: attr with a format given before or after the name, keeping only the
     * name, e.g. <attr format="color" name="android:textColor"/> becomes <attr
     * name="android:textColor"/>.
     */
    static final Pattern ANDROID_ATTR_FORMAT =
            Pattern.compile("<attr\\s+(?:format=\"[^\"]*\"\\s+)?(name=\"android:[^\"]+\")(?:\\s+format=\"[^\"]*\")?");
    /**
     * Matches a dimen whose value ends in %, e.g. <dimen name="w">50%</dimen> becomes <item
     * type="dimen" format="fraction" name="w">50%</item>.
     */
    static final Pattern PERCENT_DIMEN = Pattern.compile("<dimen\\s+name=\"([^\"]+)\">([^<]*%)</dimen>");

    /** Each AAR's res/ copied for aapt 1, with the aapt2-only syntax rewritten; assets merged. */
    static void unpackResources(List<Path> aars) throws IOException {
        // Macros from all AARs go into one map, and the first loop collects them all before any
        // file is rewritten, so a file can use a macro defined in another AAR; a repeated name
        // keeps the last definition.
        Map<String, String> macros = new HashMap<>();
        Map<Path, Map<String, byte[]>> files = new LinkedHashMap<>();
        for (Path aar : aars) {
            Map<String, byte[]> res = new LinkedHashMap<>();
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    if (e.isDirectory())
                        continue;
                    if (n.startsWith("res/")) {
                        res.put(n, read(zip, e));
                        if (n.startsWith("res/values") && n.endsWith(".xml")) {
                            Matcher m = MACRO.matcher(new String(res.get(n), StandardCharsets.UTF_8));
                            while (m.find())
                                macros.put(m.group(1), m.group(2).trim());
                        }
                    } else if (n.startsWith("assets/")) {
                        // Assets of every AAR land in one shared folder, so the same asset path in
                        // two AARs keeps the later one.
                        Path dest = android.resolve(n);
                        Files.createDirectories(dest.getParent());
                        Files.write(dest, read(zip, e));
                    }
                }
            }
            // An AAR without res/ files gets no aar-res folder, and runAapt's isDirectory check
            // then gives it no -S.
            if (!res.isEmpty())
                files.put(aar, res);
        }
        for (Map.Entry<Path, Map<String, byte[]>> aar : files.entrySet()) {
            // The folder is the file name with ".aar" removed, the same name runAapt derives when
            // it adds the -S folders.
            Path dir = android.resolve("aar-res").resolve(aar.getKey().getFileName().toString().replace(".aar", ""));
            for (Map.Entry<String, byte[]> f : aar.getValue().entrySet()) {
                byte[] data = f.getValue();
                if (f.getKey().endsWith(".xml")) {
                    String text = new String(data, StandardCharsets.UTF_8);
                    if (f.getKey().startsWith("res/values")) {
                        // Macro definitions are removed here; their uses are inlined by the loop
                        // further down.
                        text = MACRO.matcher(text).replaceAll("");
                        text = ID_TAG.matcher(text).replaceAll("<item type=\"id\" name=");
                        Matcher m = STYLEABLE.matcher(text);
                        StringBuilder sb = new StringBuilder();
                        while (m.find())
                            m.appendReplacement(sb, Matcher.quoteReplacement(ANDROID_ATTR_FORMAT.matcher(m.group()).replaceAll("<attr $1")));
                        m.appendTail(sb);
                        text = PERCENT_DIMEN.matcher(sb.toString())
                                .replaceAll("<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>");
                    } else {
                        // In non-values XML such as layouts, "@id/x" becomes "@+id/x", so aapt
                        // creates an id that is referenced but not declared elsewhere.
                        text = text.replace("\"@id/", "\"@+id/");
                    }
                    // Runs on every XML file, values included, and replaces a macro only where it
                    // fills a whole attribute value or a whole element text.
                    for (Map.Entry<String, String> macro : macros.entrySet())
                        text = text.replace("\"@macro/" + macro.getKey() + "\"", "\"" + macro.getValue() + "\"")
                                .replace(">@macro/" + macro.getKey() + "<", ">" + macro.getValue() + "<");
                    // Non-XML files are written unchanged, byte for byte.
                    data = text.getBytes(StandardCharsets.UTF_8);
                }
                Path dest = dir.resolve(f.getKey());
                Files.createDirectories(dest.getParent());
                Files.write(dest, data);
            }
        }
    }

    static String run(List<String> cmd) throws IOException, InterruptedException {
        // Merging stderr into stdout lets one read drain the process; reading before waitFor keeps
        // a full pipe from stalling it. Output is printed only when the exit code is non-zero,
        // which then throws.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            System.err.println(out);
            throw new IllegalStateException("failed: " + String.join(" ", cmd));
        }
        return out;
    }

    /**
     * Groups are package byte, type byte, entry, type name and resource name; e.g. "spec resource
     * 0x01020005 android:color/x:" gives type byte "02", type "color", name "x".
     */
    static final Pattern SPEC = Pattern.compile("spec resource 0x(..)(..)(....) android:([^/]+)/([^:]+):");

    /**
     * framework-res.apk is API 29; the libraries name newer framework resources (android:attr/lStar,
     * @android:color/system_neutral1_600 ...). This "android" package holds a placeholder for each public
     * resource of the SDK 35 android.R that API 29 lacks, under its SDK 35 id, given to aapt as a second -I.
     */
    static void buildCompat(Path androidAll, Path apk) throws Exception {
        Set<String> existing = new HashSet<>();
        Map<String, String> typeBytes = new HashMap<>();
        for (String line : run(List.of("aapt", "dump", "resources", FRAMEWORK)).split("\n")) {
            Matcher m = SPEC.matcher(line);
            if (m.find()) {
                existing.add(m.group(4) + "/" + m.group(5));
                // Every entry of a type shares one type byte, so a later line for the same type
                // overwrites the map with the same value.
                typeBytes.put(m.group(4), m.group(2));
            }
        }
        StringBuilder values = new StringBuilder("<resources>\n");
        StringBuilder publics = new StringBuilder();
        // The null parent makes android.R load only from the android-all jar, not from this tool's
        // own classpath.
        try (URLClassLoader loader = new URLClassLoader(new URL[]{androidAll.toUri().toURL()}, null)) {
            for (String type : List.of("attr", "color", "dimen", "string", "style", "id", "integer", "bool", "drawable")) {
                for (Field f : loader.loadClass("android.R$" + type).getFields()) {
                    if (!Modifier.isStatic(f.getModifiers()) || f.getType() != int.class)
                        continue;
                    // Style fields use _ where the resource name has dots, e.g. field
                    // Theme_Material is style Theme.Material, so both spellings are checked
                    // against the API 29 names.
                    String name = type.equals("style") ? f.getName().replace('_', '.') : f.getName();
                    int id = f.getInt(null);
                    // Skipped when the SDK 35 id's type byte differs from the API 29 byte for that
                    // type, since the pinned id could not sit in that type's block; a type absent
                    // from framework-res gives null and so skips all its fields.
                    if (existing.contains(type + "/" + name) || existing.contains(type + "/" + f.getName())
                            || !String.format("%02x", (id >> 16) & 0xff).equals(typeBytes.get(type)))
                        continue;
                    values.append("  ").append(placeholder(type, name)).append('\n');
                    // Each public line pins the placeholder to its SDK 35 id, so ids compiled into
                    // the libraries point at it.
                    publics.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n", type, name, id));
                }
            }
        }
        values.append(publics).append("</resources>\n");
        Path dir = android.resolve("android-compat");
        deleteTree(dir);
        Files.createDirectories(dir.resolve("res/values"));
        Files.writeString(dir.resolve("res/values/values.xml"), values);
        // Package "android" makes aapt resolve android: references against these resources as
        // well.
        Files.writeString(dir.resolve("AndroidManifest.xml"),
                "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
        // -x gives the package framework (non-application) resource ids, so the pinned 0x01 ids
        // fit.
        run(List.of("aapt", "package", "-f", "-x", "-M", dir.resolve("AndroidManifest.xml").toString(),
                "-S", dir.resolve("res").toString(), "-F", apk.toString()));
    }

    /**
     * The values are only placeholders of the right type; "id" and any other type not listed fall
     * to the default id item.
     */
    static String placeholder(String type, String name) {
        switch (type) {
            case "attr": return "<attr name=\"" + name + "\"/>";
            case "color": return "<color name=\"" + name + "\">#ff000000</color>";
            case "dimen": return "<dimen name=\"" + name + "\">0dp</dimen>";
            case "string": return "<string name=\"" + name + "\">" + name + "</string>";
            case "style": return "<style name=\"" + name + "\" parent=\"\"/>";
            case "integer": return "<integer name=\"" + name + "\">0</integer>";
            case "bool": return "<bool name=\"" + name + "\">false</bool>";
            case "drawable": return "<drawable name=\"" + name + "\">#00000000</drawable>";
            default: return "<item type=\"id\" name=\"" + name + "\"/>";
        }
    }

    static void runAapt(List<Path> aars, Path compat) throws Exception {
        Path gen = build.resolve("generated-sources/r");
        // The whole generated R tree is rebuilt each run; writeLibraryRClasses later adds to it,
        // so it must run after this.
        deleteTree(gen);
        Files.createDirectories(gen);
        // aapt 1 gives the first -S priority, so the app's res overrides library res;
        // --auto-add-overlay lets the later folders add new resources rather than only override;
        // -m creates package folders under -J.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-crunch",
                "-M", project.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", FRAMEWORK, "-I", compat.toString(),
                "-J", gen.toString(), "-F", android.resolve("resources.ap_").toString(),
                "--output-text-symbols", android.toString(),
                "-S", project.resolve("src/main/res").toString()));
        for (Path aar : aars) {
            Path res = android.resolve("aar-res").resolve(aar.getFileName().toString().replace(".aar", "")).resolve("res");
            if (Files.isDirectory(res))
                cmd.addAll(List.of("-S", res.toString()));
        }
        Path assets = android.resolve("assets");
        Path appAssets = project.resolve("src/main/assets");
        // App assets are copied over the merged library assets; REPLACE_EXISTING makes an app file
        // win over a library asset of the same path.
        if (Files.isDirectory(appAssets)) {
            try (Stream<Path> s = Files.walk(appAssets)) {
                for (Path p : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                    Path dest = assets.resolve(appAssets.relativize(p));
                    Files.createDirectories(dest.getParent());
                    Files.copy(p, dest, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        // -A is passed only when some asset exists.
        if (Files.isDirectory(assets))
            cmd.addAll(List.of("-A", assets.toString()));
        run(cmd);
    }

    /**
     * Takes the first package="..." in the manifest.
     */
    static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");

    /** AGP-style library R classes: each AAR's R.txt symbols, with the app's final ids. */
    static void writeLibraryRClasses(List<Path> aars) throws IOException {
        Map<String, String> appValues = new HashMap<>();
        // An R.txt line such as "int color foo 0x7f050001" maps "color foo" to "int 0x7f050001";
        // the limit of 4 keeps a styleable's "{ 0x..., 0x... }" whole, and shorter lines are
        // skipped.
        for (String line : Files.readAllLines(android.resolve("R.txt"))) {
            String[] p = line.split(" ", 4);
            if (p.length == 4)
                appValues.put(p[1] + " " + p[2], p[0] + " " + p[3]);
        }
        // Sorted maps and sets give a stable file order, and a name that several AARs in one
        // package declare appears only once.
        Map<String, TreeMap<String, TreeSet<String>>> packages = new TreeMap<>();
        for (Path aar : aars) {
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                ZipEntry rtxt = zip.getEntry("R.txt");
                if (rtxt == null || rtxt.getSize() == 0)
                    continue;
                Matcher m = PACKAGE.matcher(new String(read(zip, zip.getEntry("AndroidManifest.xml")), StandardCharsets.UTF_8));
                // An AAR declaring the app's own package is skipped, since aapt already generated
                // that R class.
                if (!m.find() || m.group(1).equals(APP_PACKAGE))
                    continue;
                TreeMap<String, TreeSet<String>> types = packages.computeIfAbsent(m.group(1), k -> new TreeMap<>());
                for (String line : new String(read(zip, rtxt), StandardCharsets.UTF_8).split("\n")) {
                    String[] p = line.trim().split(" ", 4);
                    // A symbol is kept only if the app's R.txt has it too, and its value comes
                    // from there, so every library id matches resources.ap_.
                    if (p.length == 4 && appValues.containsKey(p[1] + " " + p[2]))
                        types.computeIfAbsent(p[1], k -> new TreeSet<>()).add(p[2]);
                }
            }
        }
        for (Map.Entry<String, TreeMap<String, TreeSet<String>>> pkg : packages.entrySet()) {
            StringBuilder sb = new StringBuilder("package " + pkg.getKey() + ";\n\npublic final class R {\n");
            for (Map.Entry<String, TreeSet<String>> type : pkg.getValue().entrySet()) {
                sb.append("  public static final class ").append(type.getKey()).append(" {\n");
                for (String name : type.getValue()) {
                    String[] v = appValues.get(type.getKey() + " " + name).split(" ", 2);
                    // An array value "{ 0x1, 0x2 }" becomes "new int[] { 0x1, 0x2 }"; a scalar
                    // such as "0x7f050001" is used as is.
                    String value = v[0].equals("int[]") ? "new int[] " + v[1] : v[1];
                    sb.append("    public static final ").append(v[0]).append(' ').append(name).append(" = ").append(value).append(";\n");
                }
                sb.append("  }\n");
            }
            sb.append("}\n");
            Path file = build.resolve("generated-sources/r").resolve(pkg.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(file.getParent());
            Files.writeString(file, sb);
        }
    }

    /** Robolectric's DefaultManifestFactory reads exactly these three keys. */
    static void writeRobolectricConfig() throws IOException {
        // Placed in test-classes so it is on the test classpath at
        // com/android/tools/test_config.properties.
        Path config = build.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + project.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_resource_apk=" + android.resolve("resources.ap_") + "\n"
                + "android_custom_package=" + APP_PACKAGE + "\n");
    }
}
