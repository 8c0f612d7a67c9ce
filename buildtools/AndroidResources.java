/*
 * Build step run by Maven in generate-resources (java AndroidResources.java <basedir> <framework-res.apk> <build directory>).
 * Puts the AARs' classes on the class path, links the app's and the libraries' resources with
 * Debian's aapt (aapt1) into the apk that Robolectric loads, pins every app resource to the id
 * that the committed R.java gives it, and writes the libraries' R classes with the final ids.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class AndroidResources {
    /**
     * Both paths are made absolute at the start of main, before any resolve, so the child paths
     * derived from them do not depend on the working directory.
     */
    static Path base, target;

    /**
     * The steps run in a fixed order: unpack the AARs, rewrite library res, write public.xml, run
     * aapt, check the ids, then write the library R classes and the test config; each later step
     * reads files that the earlier ones produced.
     */
    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]).toAbsolutePath();
        String frameworkRes = args[1];
        target = Paths.get(args[2]).toAbsolutePath();
        Path work = target.resolve("android");
        Path classes = target.resolve("classes"), testClasses = target.resolve("test-classes");
        List<String> mainAars = readList(target.resolve("aars-main.txt"));
        List<String> testAars = new ArrayList<>(readList(target.resolve("aars-test.txt")));
        // An AAR on both lists is unpacked only into classes. The copy into an ArrayList is needed
        // because readList may return a fixed-size Arrays.asList view, which would reject
        // removeAll.
        testAars.removeAll(mainAars);

        List<Path> libRes = new ArrayList<>();
        Map<Path, String> libRTxt = new LinkedHashMap<>();
        // The TreeSet keeps library id names sorted and drops duplicates when several libraries
        // declare the same id.
        Set<String> libIds = new TreeSet<>();
        for (String aar : mainAars) {
            // The unpack folder is the AAR file name minus ".aar", so foo-1.2.aar unpacks to
            // aar/foo-1.2.
            Path dir = work.resolve("aar").resolve(Paths.get(aar).getFileName().toString().replaceAll("\\.aar$", ""));
            unpackAar(Paths.get(aar), dir, classes);
            Path res = dir.resolve("res");
            if (Files.isDirectory(res)) {
                Path fixed = dir.resolve("res-aapt1");
                rewriteLibraryRes(res, fixed, libIds);
                libRes.add(fixed);
            }
            Path rtxt = dir.resolve("R.txt");
            // Only AARs with a non-empty R.txt get an R class later; the package comes from the
            // AAR's manifest, and a manifest without one stops the build.
            if (Files.exists(rtxt) && Files.size(rtxt) > 0) libRTxt.put(dir, manifestPackage(dir.resolve("AndroidManifest.xml")));
        }
        for (String aar : testAars) {
            Path dir = work.resolve("aar-test").resolve(Paths.get(aar).getFileName().toString().replaceAll("\\.aar$", ""));
            unpackAar(Paths.get(aar), dir, testClasses);
        }

        // Pinned ids: public.xml for the app resources that src/main/res holds.
        Path appRes = base.resolve("src/main/res");
        Map<String, Map<String, Long>> rJava = parseRJava(base.resolve("src/main/java/com/solnotro/carerecord/R.java"));
        Map<String, Set<String>> present = presentResources(appRes);
        Path pub = work.resolve("public-res");
        deleteTree(pub);
        Files.createDirectories(pub.resolve("values"));
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        // Library and app ids are all declared up front as id items, because aapt1 needs an id
        // declared before a layout uses it.
        Set<String> allIds = new TreeSet<>(libIds);
        allIds.addAll(present.getOrDefault("id", Set.of()));
        for (String id : allIds) sb.append("    <item type=\"id\" name=\"").append(id).append("\"/>\n");
        for (Map.Entry<String, Set<String>> e : present.entrySet()) {
            Map<String, Long> ids = rJava.getOrDefault(e.getKey(), Map.of());
            for (String name : e.getValue()) {
                // R.java field names use underscores where resource names have dots, so style
                // Theme.App is looked up as Theme_App. A resource that R.java lacks gets no public
                // entry, and aapt picks its id.
                Long id = ids.get(name.replace('.', '_'));
                // %08x writes the long id as eight hex digits, so 2130771968 becomes 0x7f010000.
                if (id != null) sb.append(String.format("    <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n", e.getKey(), name, id));
            }
        }
        sb.append("</resources>\n");
        Files.writeString(pub.resolve("values/public.xml"), sb.toString());

        // One aapt run: the app's res first (it wins), then each library's, in class-path order.
        Path apk = work.resolve("resources.ap_");
        Path scratch = work.resolve("aapt-r"), symbols = work.resolve("symbols");
        deleteTree(scratch);
        Files.createDirectories(scratch);
        Files.createDirectories(symbols);
        // -m with -J writes aapt's own R.java into the scratch dir. --auto-add-overlay lets later
        // -S folders add resources, and for a name that appears twice the earlier folder wins, so
        // public.xml and the app res come first.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-crunch",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", frameworkRes,
                "-F", apk.toString(), "-J", scratch.toString(), "--output-text-symbols", symbols.toString(),
                "-S", pub.toString(), "-S", appRes.toString()));
        for (Path r : libRes) { cmd.add("-S"); cmd.add(r.toString()); }
        // Assets are optional and are passed only when the folder exists.
        if (Files.isDirectory(base.resolve("src/main/assets"))) { cmd.add("-A"); cmd.add(base.resolve("src/main/assets").toString()); }
        // aapt's output goes to the Maven log through inheritIO, and any non-zero exit fails the
        // build.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // The linked table must give the app's resources exactly R.java's ids.
        List<String[]> finalR = readRTxt(symbols.resolve("R.txt"));
        Map<String, String> finalValues = new HashMap<>();
        List<String> mismatches = new ArrayList<>();
        for (String[] s : finalR) {
            // Every symbol's value, including an int[] brace list, is kept under "type/name" for
            // the library R classes below.
            finalValues.put(s[1] + "/" + s[2], s[3]);
            if (s[0].equals("int")) {
                // Only resources found in src/main/res are compared; library resources may take
                // whatever ids aapt assigns.
                boolean app = present.getOrDefault(s[1], Set.of()).stream().anyMatch(n -> n.replace('.', '_').equals(s[2]));
                Long want = app ? rJava.getOrDefault(s[1], Map.of()).get(s[2]) : null;
                // Long.decode reads the hex value from R.txt, such as 0x7f010000. Unboxing want
                // makes this compare numbers rather than Long references.
                if (want != null && Long.decode(s[3]) != (long) want) mismatches.add(s[1] + "/" + s[2] + " " + s[3]);
            }
        }
        if (!mismatches.isEmpty()) throw new IllegalStateException("ids differ from R.java: " + mismatches);

        // Library R classes with the final ids.
        Path libR = target.resolve("generated-sources/library-r");
        deleteTree(libR);
        for (Map.Entry<Path, String> e : libRTxt.entrySet()) {
            String pkg = e.getValue();
            // The app's own package is skipped so the committed R.java is not written a second
            // time.
            if (pkg.equals("com.solnotro.carerecord")) continue;
            Map<String, StringBuilder> byType = new TreeMap<>();
            for (String[] s : readRTxt(e.getKey().resolve("R.txt"))) {
                String v = finalValues.get(s[1] + "/" + s[2]);
                // A symbol that the linked table lacks is left out of the library's R class.
                if (v == null) continue;
                byType.computeIfAbsent(s[1], k -> new StringBuilder())
                        .append("        public static ").append(s[0].equals("int[]") ? "int[] " : "int ")
                        .append(s[2]).append(" = ").append(s[0].equals("int[]") ? "{" + v.substring(1, v.length() - 1) + "}" : v).append(";\n");
            }
            // byType is a TreeMap, so the nested type classes come out in alphabetical order.
            StringBuilder r = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
            for (Map.Entry<String, StringBuilder> t : byType.entrySet())
                r.append("    public static final class ").append(t.getKey()).append(" {\n").append(t.getValue()).append("    }\n");
            r.append("}\n");
            Path out = libR.resolve(pkg.replace('.', '/')).resolve("R.java");
            // libR was cleared above, so a file here can only come from an earlier AAR with the
            // same package in this run; that first AAR's class is kept.
            if (Files.exists(out)) continue;
            Files.createDirectories(out.getParent());
            Files.writeString(out, r.toString());
        }

        Path cfg = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(cfg.getParent());
        // Backslashes become forward slashes because a properties file treats a backslash as an
        // escape character.
        Files.writeString(cfg, "android_resource_apk=" + apk.toString().replace("\\", "/") + "\n");
    }

    /**
     * A missing or blank list file gives an empty list; otherwise the entries are split on the
     * platform path separator, ':' or ';'.
     */
    static List<String> readList(Path f) throws IOException {
        if (!Files.exists(f)) return List.of();
        String s = Files.readString(f).trim();
        if (s.isEmpty()) return List.of();
        return Arrays.asList(s.split(File.pathSeparator));
    }

    static void unpackAar(Path aar, Path dir, Path classesDir) throws IOException {
        Path stamp = dir.resolve(".unpacked");
        // The AAR is unpacked again when the stamp is older than the AAR, or when the marker in
        // the classes folder is gone because that folder was cleaned.
        if (Files.exists(stamp) && Files.getLastModifiedTime(stamp).compareTo(Files.getLastModifiedTime(aar)) >= 0
                && Files.exists(classesDir.resolve(".aar-" + dir.getFileName()))) return;
        deleteTree(dir);
        unzip(Files.newInputStream(aar), dir, n -> true);
        List<Path> jars = new ArrayList<>();
        if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
        if (Files.isDirectory(dir.resolve("libs")))
            try (Stream<Path> s = Files.list(dir.resolve("libs"))) { s.filter(x -> x.toString().endsWith(".jar")).forEach(jars::add); }
        // Every jar's entries are merged into one classes folder, where a later jar overwrites a
        // same-named file. Manifests are skipped so that no jar's MANIFEST.MF ends up in the
        // classes output.
        for (Path jar : jars) unzip(Files.newInputStream(jar), classesDir, n -> !n.equals("META-INF/MANIFEST.MF"));
        // The folder is created even when there are no jars, so the marker can still be written.
        Files.createDirectories(classesDir);
        Files.writeString(classesDir.resolve(".aar-" + dir.getFileName()), "");
        // The stamp is written last, so an unpack that fails part way leaves no stamp and runs
        // again next time.
        Files.writeString(stamp, "");
    }

    interface NameFilter { boolean keep(String name); }

    static void unzip(InputStream in, Path to, NameFilter filter) throws IOException {
        try (ZipInputStream z = new ZipInputStream(in)) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                if (e.isDirectory() || !filter.keep(e.getName())) continue;
                // An entry whose normalized path falls outside the target, such as ../x, is
                // skipped.
                Path out = to.resolve(e.getName()).normalize();
                if (!out.startsWith(to)) continue;
                Files.createDirectories(out.getParent());
                // Files.copy reads only the current entry's bytes from the zip stream.
                Files.copy(z, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static final Pattern PLUS_ID = Pattern.compile("@\\+id/([A-Za-z0-9_.]+)");
    static final Pattern ANY_ID = Pattern.compile("@\\+?id/([A-Za-z0-9_.]+)");

    /** aapt1 wants what aapt2 infers: ids declared before use, <item type="id">, no format on android: attrs. */
    static void rewriteLibraryRes(Path res, Path fixed, Set<String> ids) throws IOException {
        deleteTree(fixed);
        try (Stream<Path> s = Files.walk(res)) {
            for (Path f : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                Path out = fixed.resolve(res.relativize(f).toString());
                Files.createDirectories(out.getParent());
                // Non-XML files are copied as they are.
                if (!f.toString().endsWith(".xml")) { Files.copy(f, out); continue; }
                String x = Files.readString(f, StandardCharsets.UTF_8);
                Matcher m = PLUS_ID.matcher(x);
                while (m.find()) ids.add(m.group(1));
                // <id name="x"/> becomes <item type="id" name="x"/>, with the rest of the tag
                // unchanged.
                x = x.replaceAll("<id\\s+name=", "<item type=\"id\" name=");
                // The format attribute is dropped from android: attrs in either attribute order,
                // so <attr name="android:textColor" format="color"/> becomes <attr
                // name="android:textColor"/>.
                x = x.replaceAll("(<attr\\s+name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1")
                        .replaceAll("<attr\\s+format=\"[^\"]*\"\\s+(name=\"android:[^\"]+\")", "<attr $1");
                Files.writeString(out, x, StandardCharsets.UTF_8);
            }
        }
    }

    static String manifestPackage(Path manifest) throws IOException {
        // The first package="..." anywhere in the file is taken.
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
        if (!m.find()) throw new IllegalStateException("no package in " + manifest);
        return m.group(1);
    }

    static Map<String, Map<String, Long>> parseRJava(Path r) throws IOException {
        Map<String, Map<String, Long>> out = new HashMap<>();
        String type = null;
        // Only decimal int fields are read; int[] fields and hex values do not match. The outer R
        // class has no "static" and does not change the current type.
        Pattern cls = Pattern.compile("public static final class (\\w+)"), field = Pattern.compile("public static int (\\w+) = (-?\\d+);");
        for (String line : Files.readAllLines(r)) {
            Matcher c = cls.matcher(line), f = field.matcher(line);
            // A nested class line sets the type that later field lines are filed under.
            if (c.find()) type = c.group(1);
            else if (f.find() && type != null) out.computeIfAbsent(type, k -> new HashMap<>()).put(f.group(1), Long.parseLong(f.group(2)));
        }
        return out;
    }

    static final Pattern VALUE = Pattern.compile("<(string|color|dimen|bool|style|integer|array|string-array|integer-array|plurals|item)\\b([^>]*)>");
    static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]+)\""), TYPE = Pattern.compile("\\btype=\"([^\"]+)\"");

    /** The resources src/main/res holds, by R type. */
    static Map<String, Set<String>> presentResources(Path res) throws IOException {
        // The TreeMap orders the types, and with them the public entries in public.xml.
        Map<String, Set<String>> out = new TreeMap<>();
        if (!Files.isDirectory(res)) return out;
        try (Stream<Path> s = Files.walk(res)) {
            for (Path f : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                // The type is the folder name before its first '-', so drawable-xhdpi gives
                // drawable and values-zh gives values.
                String dir = f.getParent().getFileName().toString(), type = dir.split("-")[0];
                String file = f.getFileName().toString();
                // Non-XML files are scanned as empty text: they contribute no ids but are still
                // listed under their folder's type.
                String text = file.endsWith(".xml") ? Files.readString(f, StandardCharsets.UTF_8) : "";
                Matcher ids = ANY_ID.matcher(text);
                while (ids.find()) out.computeIfAbsent("id", k -> new TreeSet<>()).add(ids.group(1));
                if (!type.equals("values")) {
                    // The name is everything before the first dot, so ic_tab_home.9.png is listed
                    // as ic_tab_home.
                    out.computeIfAbsent(type, k -> new TreeSet<>()).add(file.substring(0, file.indexOf('.')));
                    continue;
                }
                Matcher v = VALUE.matcher(text);
                while (v.find()) {
                    Matcher n = NAME.matcher(v.group(2));
                    if (!n.find()) continue;
                    String t = v.group(1);
                    // An item tag is filed under its type attribute; an item without one is
                    // skipped.
                    if (t.equals("item")) {
                        Matcher tt = TYPE.matcher(v.group(2));
                        if (!tt.find()) continue;
                        t = tt.group(1);
                    }
                    if (t.endsWith("array")) t = "array";
                    out.computeIfAbsent(t, k -> new TreeSet<>()).add(n.group(1));
                }
            }
        }
        return out;
    }

    /** R.txt lines as {int or int[], type, name, value}. */
    static List<String[]> readRTxt(Path f) throws IOException {
        List<String[]> out = new ArrayList<>();
        for (String line : Files.readAllLines(f)) {
            // The limit of 4 keeps an int[] brace list, which contains spaces, in one field; lines
            // with fewer than four parts are dropped.
            String[] p = line.split(" ", 4);
            if (p.length == 4) out.add(p);
        }
        return out;
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            // Reverse order puts each child before its parent, so every directory is already empty
            // when it is deleted.
            for (Path x : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(x);
        }
    }
}
