// Build step run by Maven (exec-maven-plugin, phase initialize) with `java tools/AndroidPrep.java
// <basedir> <android-all.jar>`. Maven puts no AAR on a class path and cannot make Android
// resources, so this JDK-only program:
//  1. expands each AAR's classes.jar and libs/*.jar into target/classes (test-only AARs into
//     target/test-classes), keeping META-INF/*.kotlin_module and joining META-INF/services;
//  2. runs Debian's aapt over the app's res/ and the AARs' res/, giving R.java for every library
//     package and the resource apk that Robolectric loads;
//  3. writes com/android/tools/test_config.properties, which tells Robolectric where they are.
// Debian's framework-res.apk is API 29, so android: attributes it lacks (lStar) are dropped before
// aapt and put back into the R.styleable arrays with their ids from android-all's android.R$attr.
import java.io.*;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * main runs the steps in a fixed order: it expands jars, copies each runtime AAR's res/ through
 * fixXml, runs aapt, then patches every generated R.java and writes the Robolectric config. fixXml
 * fills the shared dropped map (styleable name to removed attributes), and androidAttrIds and
 * restoreStyleables read it after aapt, so the attributes are put back only into the arrays they
 * were taken from. The stamp file is written last, so a run that throws leaves no stamp and the
 * next build repeats all steps.
 */
public class AndroidPrep {
    static final String FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk";
    /**
     * Each name must exist as a field of android.R$attr in android-all, or androidAttrIds throws
     * NoSuchFieldException once a styleable uses it.
     */
    static final Set<String> NEWER_ANDROID_ATTRS = Set.of("lStar");

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]).toAbsolutePath();
        Path androidAll = Paths.get(args[1]);
        Path target = base.resolve("target");
        Path stamp = target.resolve("android-prep.done");
        // Only these four paths are compared with the stamp; newest walks each one recursively.
        // The AAR folders under target/aar are not among them, so a change there alone is found up
        // to date while the stamp exists.
        if (Files.exists(stamp) && newest(base.resolve("src/main/res"), base.resolve("src/main/AndroidManifest.xml"),
                base.resolve("pom.xml"), base.resolve("tools")) < Files.getLastModifiedTime(stamp).toMillis()) {
            System.out.println("AndroidPrep: up to date");
            return;
        }
        List<Path> mainAars = list(target.resolve("aar/main"));
        Set<String> mainNames = mainAars.stream().map(p -> p.getFileName().toString()).collect(Collectors.toSet());
        // Test AARs are matched to main ones by file name only, so an AAR in both folders is
        // expanded once, into target/classes.
        List<Path> testAars = list(target.resolve("aar/all")).stream()
                .filter(p -> !mainNames.contains(p.getFileName().toString())).collect(Collectors.toList());

        for (Path aar : mainAars) expandClasses(aar, target.resolve("classes"));
        for (Path aar : testAars) expandClasses(aar, target.resolve("test-classes"));

        // Resources of the runtime AARs
        Path resRoot = target.resolve("aar-res");
        Map<String, Set<String>> dropped = new TreeMap<>();
        Set<String> packages = new TreeSet<>();
        List<String> resDirs = new ArrayList<>();
        for (Path aar : mainAars) {
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                String pkg = manifestPackage(read(zip, "AndroidManifest.xml"));
                ZipEntry rTxt = zip.getEntry("R.txt");
                // A library package is passed to aapt only when its R.txt is non-empty, so AARs
                // without resources get no R class.
                if (pkg != null && rTxt != null && rTxt.getSize() != 0) packages.add(pkg);
                Path out = resRoot.resolve(aar.getFileName().toString()).resolve("res");
                boolean any = false;
                for (ZipEntry e : Collections.list(zip.entries())) {
                    if (e.isDirectory() || !e.getName().startsWith("res/")) continue;
                    byte[] data = zip.getInputStream(e).readAllBytes();
                    // The dropped map is shared by all AARs and keyed by styleable name, so
                    // records for the same styleable from two AARs are merged into one set.
                    if (e.getName().endsWith(".xml")) data = fixXml(new String(data, StandardCharsets.UTF_8), dropped).getBytes(StandardCharsets.UTF_8);
                    // substring(4) strips the leading "res/", keeping the type folder, such as
                    // values/ or layout/.
                    Path f = out.resolve(e.getName().substring(4));
                    Files.createDirectories(f.getParent());
                    Files.write(f, data);
                    any = true;
                }
                if (any) resDirs.add(out.toString());
            }
        }
        // com.example already gets its R through --custom-package.
        packages.remove("com.example");

        Path rDir = target.resolve("generated-sources/r");
        Path apk = target.resolve("resources.ap_");
        Files.createDirectories(rDir);
        // The app's res/ is the first -S, and aapt gives the first match the priority, so app
        // resources override AAR ones; --auto-add-overlay lets the later folders add resources the
        // app lacks.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay", "-m",
                "-J", rDir.toString(), "-F", apk.toString(),
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", FRAMEWORK_RES, "--custom-package", "com.example",
                "-S", base.resolve("src/main/res").toString()));
        for (String d : resDirs) { cmd.add("-S"); cmd.add(d); }
        if (!packages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", packages)); }
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // A failed aapt run throws before the stamp is written.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // Ids are looked up only for the attribute names that fixXml actually removed.
        Map<String, Integer> attrIds = androidAttrIds(androidAll, dropped);
        try (Stream<Path> files = Files.walk(rDir)) {
            // Every R.java is patched, the app's and each extra package's, because each one holds
            // its own copy of the styleable arrays.
            for (Path r : files.filter(f -> f.getFileName().toString().equals("R.java")).collect(Collectors.toList())) {
                Files.writeString(r, restoreStyleables(Files.readString(r), dropped, attrIds));
            }
        }

        Path assets = target.resolve("assets");
        Files.createDirectories(assets);
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_resource_apk=" + apk + "\n"
                + "android_merged_assets=" + assets + "\n"
                + "android_custom_package=com.example\n");
        Files.writeString(stamp, "");
        System.out.println("AndroidPrep: " + mainAars.size() + " AARs, " + testAars.size() + " test AARs, "
                + packages.size() + " R packages");
    }

    /**
     * A missing folder gives an empty list; sorting keeps the expansion order stable between runs.
     */
    static List<Path> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(f -> f.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
    }

    /**
     * Missing paths are skipped, so with none present the result is 0 and any existing stamp
     * counts as newer.
     */
    static long newest(Path... paths) throws IOException {
        long t = 0;
        for (Path p : paths) {
            if (!Files.exists(p)) continue;
            try (Stream<Path> s = Files.walk(p)) {
                for (Path f : s.collect(Collectors.toList())) t = Math.max(t, Files.getLastModifiedTime(f).toMillis());
            }
        }
        return t;
    }

    static String read(ZipFile zip, String name) throws IOException {
        ZipEntry e = zip.getEntry(name);
        return e == null ? null : new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8);
    }

    static String manifestPackage(String manifest) {
        if (manifest == null) return null;
        // Only the first package attribute found in the manifest text is used.
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
        return m.find() ? m.group(1) : null;
    }

    static void expandClasses(Path aar, Path out) throws IOException {
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String n = e.getName();
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    expandJar(zip.getInputStream(e), out);
                }
            }
        }
    }

    static void expandJar(InputStream in, Path out) throws IOException {
        ZipInputStream jar = new ZipInputStream(in);
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            String n = e.getName();
            // All jars land in one folder and a later file of the same path overwrites an earlier
            // one, so jar-specific files (manifest, module-info, multi-release copies, signatures)
            // are left out.
            if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.endsWith("module-info.class")
                    || n.startsWith("META-INF/versions/") || n.matches("META-INF/[^/]+\\.(SF|RSA|DSA)")) continue;
            byte[] data = jar.readAllBytes();
            Path f = out.resolve(n);
            Files.createDirectories(f.getParent());
            // Service files are merged rather than overwritten: existing lines first, then new
            // ones, duplicates kept once; existing [A] plus new [A, B] gives [A, B].
            if (n.startsWith("META-INF/services/") && Files.exists(f)) {
                Set<String> lines = new LinkedHashSet<>(Files.readAllLines(f));
                lines.addAll(Arrays.asList(new String(data, StandardCharsets.UTF_8).split("\n")));
                Files.write(f, lines);
            } else {
                Files.write(f, data);
            }
        }
    }

    /** `<id name=..>` becomes `<item type="id" ..>`; android: attributes newer than aapt's framework are dropped. */
    static String fixXml(String xml, Map<String, Set<String>> dropped) {
        // aapt gets each id as an item of type id.
        xml = xml.replaceAll("<id\\s+name=", "<item type=\"id\" name=");
        for (String attr : NEWER_ANDROID_ATTRS) {
            Matcher styleables = Pattern.compile("<declare-styleable name=\"([^\"]+)\">(.*?)</declare-styleable>", Pattern.DOTALL).matcher(xml);
            while (styleables.find()) {
                // A styleable is recorded only when it declares the attribute by its quoted name,
                // as in <attr name="android:lStar"/>.
                if (styleables.group(2).contains("\"android:" + attr + "\"")) {
                    dropped.computeIfAbsent(styleables.group(1), k -> new TreeSet<>()).add(attr);
                }
            }
            // The three removals cover attribute declarations inside styleables, XML attributes
            // such as in colour files, and items inside styles.
            xml = xml.replaceAll("<attr\\s+name=\"android:" + attr + "\"\\s*/>", "")
                    .replaceAll("\\s+android:" + attr + "=\"[^\"]*\"", "")
                    .replaceAll("<item name=\"android:" + attr + "\">[^<]*</item>", "");
        }
        return xml;
    }

    static Map<String, Integer> androidAttrIds(Path androidAll, Map<String, Set<String>> dropped) throws Exception {
        Map<String, Integer> ids = new HashMap<>();
        // The null parent loader makes the android.R$attr class come from android-all rather than
        // from this program's class path; getInt(null) reads the static field.
        try (URLClassLoader loader = new URLClassLoader(new URL[]{androidAll.toUri().toURL()}, null)) {
            Class<?> attr = loader.loadClass("android.R$attr");
            for (Set<String> names : dropped.values()) {
                for (String name : names) ids.put(name, attr.getField(name).getInt(null));
            }
        }
        return ids;
    }

    /** Adds the dropped attributes back into each styleable array, sorted, and renumbers its index fields. */
    static String restoreStyleables(String r, Map<String, Set<String>> dropped, Map<String, Integer> attrIds) {
        for (Map.Entry<String, Set<String>> d : dropped.entrySet()) {
            String name = d.getKey();
            Matcher arr = Pattern.compile("public static final int\\[\\] " + name + " = \\{([^}]*)\\};").matcher(r);
            if (!arr.find()) continue;
            List<Integer> ids = new ArrayList<>();
            // Integer.decode accepts the 0x-prefixed hex ids aapt writes.
            for (String v : arr.group(1).split(",")) if (!v.isBlank()) ids.add(Integer.decode(v.trim()));
            Pattern fieldPattern = Pattern.compile("\\s*public static final int " + name + "_(\\w+)\\s*=\\s*(\\d+);");
            Map<String, Integer> fieldIds = new LinkedHashMap<>();
            Matcher f = fieldPattern.matcher(r);
            while (f.find()) fieldIds.put(f.group(1), ids.get(Integer.parseInt(f.group(2))));
            for (String attr : d.getValue()) {
                ids.add(attrIds.get(attr));
                fieldIds.put("android_" + attr, attrIds.get(attr));
            }
            // The rebuilt array is kept in ascending id order, compared unsigned. For example,
            // {0x01010001, 0x7f010002} plus an added 0x01010009 sorts to {0x01010001, 0x01010009,
            // 0x7f010002}, so the field that pointed at 0x7f010002 moves from index 1 to 2 and
            // android_lStar gets 1.
            List<Integer> sorted = ids.stream().sorted(Integer::compareUnsigned).collect(Collectors.toList());
            StringBuilder out = new StringBuilder("public static final int[] " + name + " = {\n            ");
            out.append(sorted.stream().map(i -> String.format("0x%08x", i)).collect(Collectors.joining(", ")));
            out.append("\n        };");
            for (Map.Entry<String, Integer> e : fieldIds.entrySet()) {
                out.append("\n        public static final int ").append(name).append('_').append(e.getKey())
                        .append(" = ").append(sorted.indexOf(e.getValue())).append(';');
            }
            // The old index fields are removed first; the array text itself is untouched, so
            // arr.group(0) still matches, and the new fields end up right after the array.
            r = fieldPattern.matcher(r).replaceAll("");
            r = r.replace(arr.group(0), out.toString());
        }
        return r;
    }
}
