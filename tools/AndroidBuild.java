import java.io.*;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * The Android part of the Maven build (run by exec-maven-plugin in generate-sources): unpacks the
 * AAR dependencies, puts their classes on the class paths, runs Debian's aapt v1 to make R and the
 * resource package, and writes Robolectric's test_config.properties with the merged manifest.
 * Usage: java tools/AndroidBuild.java BASEDIR TARGET ANDROID_ALL_JAR FRAMEWORK_RES_APK STAND_IN_ADDRESS
 */
public class AndroidBuild {
    /**
     * Both are set once, at the start of main, from the first two arguments.
     */
    static Path base, target;

    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]);
        target = Paths.get(args[1]);
        Path androidAll = Paths.get(args[2]);
        Path frameworkRes = Paths.get(args[3]);
        Path unpacked = target.resolve("aar/unpacked");
        Set<String> mainAars = names(target.resolve("aar/main"));
        Set<String> testAars = names(target.resolve("aar/test"));
        // Both sets hold sorted .aar file names. An AAR that appears in both folders is dropped
        // from the test set, so it is unpacked only once, into the main classes.
        testAars.removeAll(mainAars);
        List<Path> libraries = new ArrayList<>();
        // libraries keeps every unpacked directory, main ones first, each in name order; the aapt
        // -S list and the manifest merge both walk it.
        for (String aar : mainAars) libraries.add(unpack(target.resolve("aar/main/" + aar), unpacked, target.resolve("classes")));
        for (String aar : testAars) libraries.add(unpack(target.resolve("aar/test/" + aar), unpacked, target.resolve("test-classes")));

        Path android = target.resolve("android");
        Files.createDirectories(android);
        // This must exist before aapt runs, because it is passed as the first -I, ahead of
        // framework-res.
        Path supplement = supplement(android, androidAll, frameworkRes);

        // -m with -J writes R.java. --auto-add-overlay lets the library -S directories add
        // resources that the app's own res lacks, and the app's res is listed first.
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", supplement.toString(), "-I", frameworkRes.toString(),
                "-J", target.resolve("generated-sources/aapt").toString(),
                "-F", android.resolve("resources.ap_").toString(), "-S", base.resolve("src/main/res").toString()));
        List<String> packages = new ArrayList<>();
        for (Path library : libraries) {
            Path res = library.resolve("res");
            // Only libraries with a non-empty res directory join. Each package goes to
            // --extra-packages, so aapt also writes an R class in that library's package.
            if (Files.isDirectory(res) && Files.list(res).findAny().isPresent()) {
                command.add("-S");
                command.add(res.toString());
                packages.add(packageOf(library.resolve("AndroidManifest.xml")));
            }
        }
        if (Files.isDirectory(base.resolve("src/main/assets"))) {
            command.add("-A");
            command.add(base.resolve("src/main/assets").toString());
        }
        command.add("--extra-packages");
        command.add(String.join(":", packages));
        Files.createDirectories(target.resolve("generated-sources/aapt"));
        run(command);

        standInCertificate(target.resolve("stubs"), args[4]);
        // Receives the finished aapt command, so the update APK is packed from the same manifest,
        // resources and assets.
        updateApk(target.resolve("stubs"), command);

        Path manifest = android.resolve("AndroidManifest.xml");
        String merged = Files.readString(base.resolve("src/main/AndroidManifest.xml"));
        StringBuilder activities = new StringBuilder();
        for (Path library : libraries) {
            // Only test-only AARs give activities: the unpacked directory name plus ".aar" is
            // looked up in testAars.
            if (!testAars.contains(library.getFileName() + ".aar")) continue;
            String text = Files.readString(library.resolve("AndroidManifest.xml"));
            String pkg = packageOf(library.resolve("AndroidManifest.xml"));
            // Matches either a self-closing activity tag, or an opening tag up to the nearest
            // closing tag, across lines. A relative name gets the library package prepended: with
            // package a.b, android:name=".X" becomes a.b.X.
            Matcher m = Pattern.compile("<activity\\b[^>]*/>|<activity\\b[^>]*[^/]>.*?</activity>", Pattern.DOTALL).matcher(text);
            while (m.find()) activities.append(m.group().replace("android:name=\".", "android:name=\"" + pkg + ".")).append('\n');
        }
        // The activities go in just before the closing application tag; a manifest without one is
        // written unchanged.
        merged = merged.replace("</application>", activities + "</application>");
        Files.writeString(manifest, merged);
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        // Robolectric reads this file from the test class path to find the merged manifest, the
        // resource package and the R package.
        Files.writeString(config, "android_merged_manifest=" + manifest + "\nandroid_resource_apk="
                + android.resolve("resources.ap_") + "\nandroid_custom_package=com.galveria.infotab\n");
    }

    static Set<String> names(Path dir) throws IOException {
        // A missing folder gives an empty set, so either AAR folder may be absent.
        if (!Files.isDirectory(dir)) return new TreeSet<>();
        try (Stream<Path> files = Files.list(dir)) {
            return files.map(p -> p.getFileName().toString()).filter(n -> n.endsWith(".aar")).collect(Collectors.toCollection(TreeSet::new));
        }
    }

    /** Unzips one AAR (once), rewrites AAPT2-only id syntax, and extracts its jars into classes. */
    static Path unpack(Path aar, Path into, Path classes) throws IOException {
        String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
        Path dir = into.resolve(name);
        Path stamp = dir.resolve(".unpacked");
        Path classesStamp = classes.resolve("META-INF/aar/" + name);
        // Both stamps must exist to skip the work, so deleting only the class directory still
        // re-extracts that library's jars.
        if (Files.exists(stamp) && Files.exists(classesStamp)) return dir;
        unzip(aar, dir, entry -> true);
        try (Stream<Path> files = Files.walk(dir)) {
            // Only XML under values* folders is scanned. A self-closing <id name="x"/> becomes
            // <item type="id" name="x"/>, and untouched files are not rewritten.
            for (Path file : files.filter(p -> p.toString().endsWith(".xml") && p.getParent().getFileName().toString().startsWith("values")).collect(Collectors.toList())) {
                String text = Files.readString(file);
                String fixed = text.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                if (!fixed.equals(text)) Files.writeString(file, fixed);
            }
        }
        List<Path> jars = new ArrayList<>();
        if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
        if (Files.isDirectory(dir.resolve("libs"))) try (Stream<Path> libs = Files.list(dir.resolve("libs"))) {
            libs.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add);
        }
        // Every jar has its own MANIFEST.MF, and these would overwrite each other in the shared
        // directory; signature files are left out as well.
        for (Path jar : jars) unzip(jar, classes, entry -> !entry.equals("META-INF/MANIFEST.MF") && !entry.matches("META-INF/[^/]+\\.(SF|RSA|DSA)"));
        Files.createDirectories(classesStamp.getParent());
        Files.writeString(classesStamp, "");
        // The stamps are written last, so an unpack that stops partway is redone on the next run.
        Files.writeString(stamp, "");
        return dir;
    }

    static void unzip(Path zip, Path into, java.util.function.Predicate<String> wanted) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                if (entry.isDirectory() || !wanted.test(entry.getName())) continue;
                Path out = into.resolve(entry.getName()).normalize();
                // An entry that normalises to a path outside the target directory, such as ../x,
                // is skipped.
                if (!out.startsWith(into)) continue;
                Files.createDirectories(out.getParent());
                // Jars copied into one directory can share entry names; the later copy wins.
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static String packageOf(Path manifest) throws IOException {
        // A regex rather than an XML parse: the first package attribute in the file is used.
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
        if (!m.find()) throw new IllegalStateException("no package in " + manifest);
        return m.group(1);
    }

    /**
     * framework-res.apk is API 29; AndroidX resources use newer android: attributes. This builds a
     * small package "android" holding the 0x0101 attributes that android-all (API 35) has and
     * framework-res lacks, at their real ids, to be given to aapt before framework-res.apk.
     */
    static Path supplement(Path android, Path androidAll, Path frameworkRes) throws Exception {
        Path apk = android.resolve("supplement.apk");
        // Built once; an existing supplement.apk is reused as it stands.
        if (Files.exists(apk)) return apk;
        Set<String> known = new HashSet<>();
        // The dump prints each framework-res attribute as "spec resource 0x... android:attr/name";
        // those names are excluded below.
        Matcher m = Pattern.compile("spec resource 0x[0-9a-f]+ android:attr/(\\w+)")
                .matcher(output(List.of("aapt", "dump", "resources", frameworkRes.toString())));
        while (m.find()) known.add(m.group(1));
        StringBuilder attrs = new StringBuilder("<resources>\n");
        StringBuilder publics = new StringBuilder("<resources>\n");
        // The null parent makes android.R come only from the android-all jar, not from the running
        // JVM's class path.
        try (URLClassLoader loader = new URLClassLoader(new URL[]{androidAll.toUri().toURL()}, null)) {
            for (Field field : loader.loadClass("android.R$attr").getFields()) {
                if (!Modifier.isStatic(field.getModifiers()) || field.getType() != int.class) continue;
                int id = field.getInt(null);
                // The top 16 bits hold the package and type bytes. For example, 0x01010003 >>> 16
                // is 0x0101 and is kept unless framework-res already has that name.
                if ((id >>> 16) != 0x0101 || known.contains(field.getName())) continue;
                attrs.append("  <attr name=\"").append(field.getName()).append("\"/>\n");
                // public.xml pins each added attribute to its real id, so compiled references
                // match the ids Robolectric's framework uses.
                publics.append("  <public type=\"attr\" name=\"").append(field.getName())
                        .append("\" id=\"0x").append(Integer.toHexString(id)).append("\"/>\n");
            }
        }
        Path res = android.resolve("supplement/res/values");
        Files.createDirectories(res);
        Files.writeString(res.resolve("attrs.xml"), attrs + "</resources>\n");
        Files.writeString(res.resolve("public.xml"), publics + "</resources>\n");
        Path manifest = android.resolve("supplement/AndroidManifest.xml");
        Files.writeString(manifest, "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
        // -x makes aapt give this package the framework's package id rather than an app id, which
        // is why the manifest names it "android".
        run(List.of("aapt", "package", "-f", "-x", "-M", manifest.toString(), "-S",
                android.resolve("supplement/res").toString(), "-F", apk.toString()));
        return apk;
    }

    /** Runs a command, printing its output less aapt's warnings about the stacked "android" packages. */
    /** The stand-in server's key and certificate (stubs/), a trust store and a hosts file for the runs. */
    static void standInCertificate(Path dir, String address) throws Exception {
        String hosts = "kiosk.example catalog.example library.example documents.example updates.example clinic-images.example";
        Files.createDirectories(dir);
        // Rewritten on every run, so a changed address takes effect even when the keys already
        // exist.
        Files.writeString(dir.resolve("hosts"), "127.0.0.1 localhost\n" + address + " " + hosts + "\n");
        // truststore.p12 marks the key work as done, and it is the last file made.
        if (Files.exists(dir.resolve("truststore.p12"))) return;
        String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        String san = "SAN=" + Arrays.stream(hosts.split(" ")).map(h -> "dns:" + h).collect(Collectors.joining(","));
        run(List.of(keytool, "-genkeypair", "-keystore", dir.resolve("server.p12").toString(), "-storepass", "changeit",
                "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=kiosk.example", "-ext", san));
        // The order matters: the key pair is generated, its certificate is exported, and that file
        // is imported into the trust store.
        run(List.of(keytool, "-exportcert", "-keystore", dir.resolve("server.p12").toString(), "-storepass", "changeit",
                "-alias", "server", "-file", dir.resolve("server.crt").toString()));
        run(List.of(keytool, "-importcert", "-noprompt", "-keystore", dir.resolve("truststore.p12").toString(),
                "-storepass", "changeit", "-alias", "server", "-file", dir.resolve("server.crt").toString()));
    }

    /**
     * The stand-in's app update (target/stubs/content/updates): the app's manifest and resources packed as
     * versionCode 12, signed by apksigner with a key made here (update.p12), and its manifest.
     */
    static void updateApk(Path dir, List<String> aapt) throws Exception {
        Path updates = dir.resolve("content/updates"), apk = updates.resolve("infotab-12.apk"), key = dir.resolve("update.p12");
        // latest.json is written last, so this step reruns whole if a run stopped earlier; an
        // existing update.p12 is kept.
        if (Files.exists(updates.resolve("latest.json"))) return;
        Files.createDirectories(updates);
        if (!Files.exists(key)) run(List.of(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
                "-keystore", key.toString(), "-storepass", "changeit", "-alias", "update", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", "CN=InfoTab updates"));
        List<String> command = new ArrayList<>(aapt);
        command.remove("-m");
        // Removing -m and the -J pair stops aapt from writing R sources again. For example, ["-J",
        // path] is cleared as two entries.
        command.subList(command.indexOf("-J"), command.indexOf("-J") + 2).clear();
        // The value after -F is redirected, so the app's resources.ap_ is not overwritten.
        command.set(command.indexOf("-F") + 1, updates.resolve("unsigned.apk").toString());
        command.addAll(List.of("--version-code", "12", "--version-name", "0.9.0", "--replace-version"));
        run(command);
        // v4 signing is off, so apksigner writes no separate .idsig file beside the APK.
        run(List.of("apksigner", "sign", "--v4-signing-enabled", "false", "--ks", key.toString(), "--ks-pass", "pass:changeit", "--out", apk.toString(),
                updates.resolve("unsigned.apk").toString()));
        Files.delete(updates.resolve("unsigned.apk"));
        byte[] bytes = Files.readAllBytes(apk);
        StringBuilder sha256 = new StringBuilder();
        // Each digest byte becomes two lowercase hex digits, so the 32-byte SHA-256 gives a
        // 64-character string.
        for (byte b : java.security.MessageDigest.getInstance("SHA-256").digest(bytes)) sha256.append(String.format("%02x", b));
        // sizeBytes and sha256 describe the signed file exactly as it sits on disk.
        Files.writeString(updates.resolve("latest.json"), "{\"schemaVersion\": 1, \"applicationId\": \"com.galveria.infotab\", "
                + "\"versionCode\": 12, \"versionName\": \"0.9.0\", \"minSdk\": 26, "
                + "\"apkUrl\": \"https://updates.example/updates/infotab-12.apk\", \"sizeBytes\": " + bytes.length
                + ", \"sha256\": \"" + sha256 + "\", \"releaseNotes\": \"Clearer directions and faster document loading.\"}\n");
    }

    static void run(List<String> command) throws Exception {
        // Stderr is merged, so one read drains all output and the process cannot stall on a full
        // error pipe.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).lines()
                .filter(line -> !line.startsWith("ResourceType W")).forEach(System.out::println);
        // A non-zero exit stops the build with the full command line in the message.
        if (process.waitFor() != 0) throw new IllegalStateException("failed: " + String.join(" ", command));
    }

    static String output(List<String> command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String text = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The exit code is ignored here; the caller parses whatever text was printed.
        process.waitFor();
        return text;
    }
}
