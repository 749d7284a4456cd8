package com.saucelabs.ipa;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zips an unpacked .app bundle into an .ipa: every file and folder of the bundle under
 * Payload/&lt;Name&gt;.app/, folders as entries of their own ending in "/".
 */
public class Archiver {

    private final Path zipFile;
    private final Path appPackage;

    public Archiver(Path zipFile, Path appPackage) {
        this.zipFile = zipFile;
        this.appPackage = appPackage;
    }

    /**
     * An existing folder whose name ends in ".app".
     */
    public static boolean isAppPackage(String path) {
        Path folder = Paths.get(path);
        // Files.isDirectory is false for a missing path, so that case gives false rather than an
        // exception.
        return folder.getFileName().toString().endsWith(".app") && Files.isDirectory(folder);
    }

    /**
     * An .app folder that holds an .xctest bundle, as an XCUITest runner does.
     */
    public static boolean isTestRunnerAppPackage(String path) {
        if (!isAppPackage(path)) {
            return false;
        }
        // Files.walk includes every depth, so a nested PlugIns/X.xctest folder is found.
        try (Stream<Path> files = Files.walk(Paths.get(path))) {
            return files.anyMatch(file -> Files.isDirectory(file) && file.getFileName().toString().endsWith(".xctest"));
        } catch (IOException e) {
            return false;
        }
    }

    public void createZip() throws IOException {
        List<Path> files;
        try (Stream<Path> walk = Files.walk(appPackage)) {
            // Sorting puts each folder before its contents, because a parent path is a prefix of
            // its children's paths.
            files = walk.sorted().collect(Collectors.toList());
        }
        // The walk includes appPackage itself. Its relative path is empty, which gives the entry
        // "Payload/Name.app/".
        Path payload = Paths.get("Payload", appPackage.getFileName().toString());
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(zipFile))) {
            // IpaValidator rejects an .ipa that has no Payload folder.
            zip.putNextEntry(new ZipEntry("Payload/"));
            zip.closeEntry();
            for (Path file : files) {
                // Zip entry names need '/' as separator, but Path.toString gives '\' on Windows.
                String name = payload.resolve(appPackage.relativize(file)).toString().replace('\\', '/');
                if (Files.isDirectory(file)) {
                    zip.putNextEntry(new ZipEntry(name + "/"));
                } else {
                    zip.putNextEntry(new ZipEntry(name));
                    Files.copy(file, zip);
                }
                zip.closeEntry();
            }
        }
    }
}
