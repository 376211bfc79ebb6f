/*
 * Unpacks the listed AARs into class folders and turns their resources, with the app's, into R
 * sources and a compiled resource package. main does all the work in one pass. It reads the two
 * path lists and compares a SHA-256 fingerprint of its inputs with a stamp. If nothing changed it
 * stops; otherwise it clears its work and generated folders, extracts each AAR's jars and
 * rewritten res/, and runs aapt once over all resource folders. It then strips the R sources'
 * comments and writes the Robolectric config. The stamp is written last, so any failure before it
 * leaves no matching stamp and the next build redoes everything.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.MessageDigest;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build step run by Maven in generate-sources (JDK only, no dependencies).
 * Maven puts no AAR on a class path, so this unpacks each AAR that the build resolved: its
 * classes.jar and libs/*.jar go to target/classes (test-only AARs to target/test-classes); its res/
 * is rewritten for Debian's aapt (Android 10) and compiled with the app's res into R classes for the
 * app and for every library package, plus the resource package and config that Robolectric reads.
 * Arguments: project dir, file listing the compile AARs, file listing the test AARs.
 */
public class AndroidPrep {
    /**
     * Left out of the extra packages given to aapt, and written to the Robolectric config as the
     * custom package.
     */
    static final String APP_PACKAGE = "com.rentavan.clevx.otg.android";
    /**
     * Given to aapt with -I as the base package that android: resources and attributes resolve
     * against.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]).toAbsolutePath();
        List<Path> compile = readList(Paths.get(args[1]));
        List<Path> test = readList(Paths.get(args[2]));
        // An AAR on both lists counts as compile only, so it is unpacked once and its classes go
        // to target/classes.
        test.removeAll(compile);
        Path target = base.resolve("target");
        Path work = target.resolve("android");
        Path gen = target.resolve("generated-sources/r");
        Path classes = target.resolve("classes");
        Path testClasses = target.resolve("test-classes");
        Path appRes = base.resolve("src/main/res");
        Path manifest = base.resolve("src/main/AndroidManifest.xml");

        // The tool's own source is hashed too, so editing it forces a full rerun. AAR contents are
        // not hashed, only their paths.
        String fingerprint = fingerprint(compile, test, appRes, manifest, base.resolve("tools/AndroidPrep.java"));
        Path stamp = work.resolve("fingerprint");
        Path config = testClasses.resolve("com/android/tools/test_config.properties");
        // A matching stamp is not enough: the config, the generated sources and one known AndroidX
        // class must also exist. A run is therefore redone when any of them was deleted while the
        // stamp survived.
        if (Files.exists(stamp) && fingerprint.equals(Files.readString(stamp)) && Files.exists(config)
                && Files.exists(gen) && Files.exists(classes.resolve("androidx/core/app/ActivityCompat.class"))) {
            System.out.println("AndroidPrep: up to date");
            return;
        }
        // Clears earlier output so R sources and unpacked AARs of dropped dependencies do not
        // linger. target/classes and test-classes are not cleared, so earlier extracted classes
        // stay there.
        deleteTree(work);
        deleteTree(gen);
        Files.createDirectories(work);

        // The app's res comes first in the -S list; aapt gives precedence to the first match from
        // the left, so app resources override library ones.
        List<String> resDirs = new ArrayList<>();
        resDirs.add(appRes.toString());
        Set<String> packages = new TreeSet<>();
        for (Path aar : concat(compile, test)) {
            // The folder is the file name with ".aar" removed, e.g. core-1.9.0.aar unpacks to
            // aar/core-1.9.0.
            Path out = work.resolve("aar").resolve(aar.getFileName().toString().replace(".aar", ""));
            unzip(aar, out);
            Path dest = test.contains(aar) ? testClasses : classes;
            Path classesJar = out.resolve("classes.jar");
            if (Files.exists(classesJar)) unzipClasses(classesJar, dest);
            Path libs = out.resolve("libs");
            if (Files.isDirectory(libs)) {
                try (Stream<Path> s = Files.list(libs)) {
                    for (Path jar : s.filter(p -> p.toString().endsWith(".jar")).collect(Collectors.toList())) {
                        unzipClasses(jar, dest);
                    }
                }
            }
            // The package comes from the AAR's manifest; an AAR without a manifest or package
            // attribute adds no library R package.
            String pkg = manifestPackage(out.resolve("AndroidManifest.xml"));
            if (pkg != null) packages.add(pkg);
            Path res = out.resolve("res");
            if (Files.isDirectory(res)) {
                Path fixed = work.resolve("res").resolve(out.getFileName());
                rewriteRes(res, fixed);
                // Created even when rewriteRes copied nothing (every file skipped by the version
                // filter), because aapt is still given this folder with -S.
                Files.createDirectories(fixed);
                resDirs.add(fixed.toString());
            }
        }
        packages.remove(APP_PACKAGE);

        Files.createDirectories(gen);
        // -m writes R sources into the -J folder and -f overwrites them. --auto-add-overlay adds
        // resources that only a later folder defines instead of rejecting them. -F writes the
        // resource package Robolectric loads.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-M", manifest.toString()));
        for (String r : resDirs) {
            cmd.add("-S");
            cmd.add(r);
        }
        cmd.addAll(List.of("-I", FRAMEWORK, "-J", gen.toString(), "-F", work.resolve("resources.ap_").toString()));
        // aapt writes the same R class into each extra package. The TreeSet keeps them sorted,
        // e.g. "androidx.appcompat:androidx.core". The flag is omitted when there are none.
        if (!packages.isEmpty()) {
            cmd.add("--extra-packages");
            cmd.add(String.join(":", packages));
        }
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // inheritIO shows aapt's output in the build log. A nonzero exit stops the run before the
        // stamp is written.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
        stripComments(gen);

        Files.createDirectories(config.getParent());
        // Robolectric finds the manifest, the compiled resources and the R package through these
        // keys; the paths are absolute because base was made absolute.
        Files.writeString(config, "android_merged_manifest=" + manifest + "\n"
                + "android_resource_apk=" + work.resolve("resources.ap_") + "\n"
                + "android_custom_package=" + APP_PACKAGE + "\n");
        Files.writeString(stamp, fingerprint);
        System.out.println("AndroidPrep: " + compile.size() + " compile AARs, " + test.size() + " test AARs, "
                + packages.size() + " library R packages");
    }

    /**
     * Splits one line of paths on File.pathSeparator (":" on Unix). A missing file gives an empty
     * list, and blank entries are dropped.
     */
    static List<Path> readList(Path file) throws IOException {
        List<Path> list = new ArrayList<>();
        if (!Files.exists(file)) return list;
        for (String s : Files.readString(file).trim().split(File.pathSeparator)) {
            if (!s.isBlank()) list.add(Paths.get(s.trim()));
        }
        return list;
    }

    static List<Path> concat(List<Path> a, List<Path> b) {
        List<Path> all = new ArrayList<>(a);
        all.addAll(b);
        return all;
    }

    /**
     * Hashes the two lists as strings, then each existing file's path and bytes: manifest, tool,
     * then res files sorted so walk order cannot change the hash. A missing manifest or tool is
     * skipped rather than failing.
     */
    static String fingerprint(List<Path> compile, List<Path> test, Path res, Path manifest, Path tool) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update((compile + "|" + test).getBytes(StandardCharsets.UTF_8));
        List<Path> files = new ArrayList<>();
        files.add(manifest);
        files.add(tool);
        if (Files.isDirectory(res)) {
            try (Stream<Path> s = Files.walk(res)) {
                s.filter(Files::isRegularFile).sorted().forEach(files::add);
            }
        }
        for (Path f : files) {
            if (!Files.isRegularFile(f)) continue;
            md.update(f.toString().getBytes(StandardCharsets.UTF_8));
            md.update(Files.readAllBytes(f));
        }
        return HexFormat.of().formatHex(md.digest());
    }

    static void unzip(Path zip, Path out) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                Path f = out.resolve(e.getName()).normalize();
                // An entry whose normalized path leaves out, such as "../x", is skipped.
                if (!f.startsWith(out)) continue;
                if (e.isDirectory()) {
                    Files.createDirectories(f);
                } else {
                    // Parent folders are made per file, so zips without directory entries still
                    // unpack.
                    Files.createDirectories(f.getParent());
                    Files.copy(in, f, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /**
     * Merges a jar into a shared class folder: a later jar overwrites same-named files, and each
     * jar's MANIFEST.MF is skipped.
     */
    static void unzipClasses(Path jar, Path dest) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(jar))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (e.isDirectory() || e.getName().equals("META-INF/MANIFEST.MF")) continue;
                Path f = dest.resolve(e.getName()).normalize();
                if (!f.startsWith(dest)) continue;
                Files.createDirectories(f.getParent());
                Files.copy(in, f, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static String manifestPackage(Path manifest) throws IOException {
        if (!Files.exists(manifest)) return null;
        // A plain regex over the text, not an XML parse: it takes the first package="..." found
        // and gives null if there is none.
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
        return m.find() ? m.group(1) : null;
    }

    /**
     * Matches a trailing API qualifier, e.g. 31 from values-v31 or 23 from drawable-night-v23.
     */
    static final Pattern VERSION_QUALIFIER = Pattern.compile("-v(\\d+)$");
    /**
     * Only macros whose body is plain text match; a body containing a tag is not collected.
     */
    static final Pattern MACRO = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>");

    /** Copies a library's res/ with the rewrites that Debian's aapt needs. */
    static void rewriteRes(Path res, Path out) throws IOException {
        // The first pass gathers macros from every XML file, so a reference resolves whichever
        // file defines it. If a name is defined twice, the one met later in walk order wins.
        Map<String, String> macros = new HashMap<>();
        List<Path> files;
        try (Stream<Path> s = Files.walk(res)) {
            files = s.filter(Files::isRegularFile).collect(Collectors.toList());
        }
        for (Path f : files) {
            if (!f.toString().endsWith(".xml")) continue;
            Matcher m = MACRO.matcher(Files.readString(f));
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
        for (Path f : files) {
            String folder = f.getParent().getFileName().toString();
            Matcher v = VERSION_QUALIFIER.matcher(folder);
            // Folders qualified above 29 are left out: values-v30 is skipped, while values-v29 and
            // unqualified folders are kept.
            if (v.find() && Integer.parseInt(v.group(1)) > 29) continue;
            Path dest = out.resolve(res.relativize(f));
            Files.createDirectories(dest.getParent());
            if (!f.toString().endsWith(".xml")) {
                Files.copy(f, dest, StandardCopyOption.REPLACE_EXISTING);
                continue;
            }
            String text = Files.readString(f);
            // Definitions are removed before references are replaced. Up to five passes resolve
            // macros that name other macros, and an unknown name stays as written.
            text = MACRO.matcher(text).replaceAll("");
            for (int i = 0; i < 5 && text.contains("@macro/"); i++) {
                Matcher m = Pattern.compile("@macro/([\\w.]+)").matcher(text);
                StringBuilder sb = new StringBuilder();
                while (m.find()) {
                    // quoteReplacement keeps a "$" or "\" in a macro value from being read as a
                    // group reference.
                    m.appendReplacement(sb, Matcher.quoteReplacement(macros.getOrDefault(m.group(1), m.group())));
                }
                m.appendTail(sb);
                text = sb.toString();
            }
            // In values folders, <id/> becomes an id item, a dimen ending in "%" becomes a
            // fraction item, and the android:lStar attribute is redeclared as a local float
            // attribute.
            if (folder.startsWith("values")) {
                text = text.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                text = text.replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>",
                        "<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>");
                text = text.replaceAll("<attr name=\"android:lStar\"\\s*/>", "<attr name=\"android_lStar\" format=\"float\"/>");
                text = dropFrameworkAttrFormats(text);
            } else {
                // Outside values, "@id/ becomes "@+id/, so an id no values file declares is
                // created instead of left unresolved.
                text = text.replace("\"@id/", "\"@+id/");
            }
            Files.writeString(dest, text);
        }
    }

    /** Inside declare-styleable, a reference to a framework attribute may not give a format. */
    static String dropFrameworkAttrFormats(String text) {
        // Non-greedy, so each declare-styleable block is matched on its own, across lines.
        Matcher m = Pattern.compile("<declare-styleable[\\s\\S]*?</declare-styleable>").matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            // Removes format from android: attributes whether it comes after the name or before
            // it; the library's own attributes keep theirs.
            String block = m.group().replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1")
                    .replaceAll("<attr format=\"[^\"]*\"\\s+(name=\"android:[^\"]+\")", "<attr $1");
            m.appendReplacement(sb, Matcher.quoteReplacement(block));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /** aapt writes javadoc for every field of every R; dropping it shrinks them several times. */
    static void stripComments(Path gen) throws IOException {
        List<Path> rs;
        try (Stream<Path> s = Files.walk(gen)) {
            rs = s.filter(p -> p.toString().endsWith(".java")).collect(Collectors.toList());
        }
        for (Path r : rs) {
            String text = Files.readString(r).replaceAll("(?s)/\\*.*?\\*/", "");
            Files.writeString(r, text.replaceAll("\\n\\s*\\n", "\n"));
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order puts children before their parents, so each folder is empty when it is
            // deleted.
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}
