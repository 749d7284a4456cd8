/*
 * Builds small .app bundle folders on disk, zips them with Archiver and feeds the result to
 * IpaValidator, checking both the accepted bundles and the exact errors for broken archives.
 * makeBundle is public static so that JobsTest can build the same bundles for a full xcuitest run.
 */
package com.saucelabs.ipa;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ArchiverTest {

    @TempDir
    Path dir;

    /**
     * Writes an .app bundle: an Info.plist, the binary named like the folder and one
     * PlugIns/NAME.xctest bundle for each name given.
     */
    public static Path makeBundle(Path dir, String name, boolean minimumOsVersion, String... xctests) throws IOException {
        // The folder is NAME.app, the form Archiver.isAppPackage accepts.
        Path bundle = Files.createDirectories(dir.resolve(name + ".app"));
        Files.writeString(bundle.resolve("Info.plist"), infoPlist(name, minimumOsVersion));
        Files.writeString(bundle.resolve(name), "binary");
        for (String xctest : xctests) {
            // Each name gives a PlugIns/NAME.xctest folder, the kind isTestRunnerAppPackage
            // searches for, with its own Info.plist.
            Path plugin = Files.createDirectories(bundle.resolve("PlugIns").resolve(xctest + ".xctest"));
            Files.writeString(plugin.resolve("Info.plist"), infoPlist(xctest, false));
        }
        return bundle;
    }

    private static String infoPlist(String name, boolean minimumOsVersion) {
        // MinimumOSVersion is added only when asked for, so a bundle the validator refuses can be
        // built; xctest plists always leave it out.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\"><dict>"
            + "<key>CFBundleIdentifier</key><string>com.example." + name + "</string>"
            + "<key>CFBundleName</key><string>" + name + "</string>"
            + "<key>DTSDKName</key><string>iphoneos17.0</string>"
            + "<key>CFBundleVersion</key><string>1</string>"
            + "<key>DTPlatformVersion</key><string>17.0</string>"
            + (minimumOsVersion ? "<key>MinimumOSVersion</key><string>15.0</string>" : "")
            + "<key>UIDeviceFamily</key><array><integer>1</integer></array>"
            + "</dict></plist>\n";
    }

    private Path zip(Path bundle) throws IOException {
        // The archive is named after the folder plus .ipa, for example Shop.app.ipa.
        Path ipa = dir.resolve(bundle.getFileName() + ".ipa");
        new Archiver(ipa, bundle).createZip();
        return ipa;
    }

    @Test
    void zippedBundlesPassTheValidator() throws Exception {
        Path app = makeBundle(dir, "Shop", true);
        Path runner = makeBundle(dir, "ShopUITests-Runner", true, "ShopUITests");

        assertTrue(Archiver.isAppPackage(app.toString()));
        // A plain app has no .xctest folder, so it is an app package but not a test runner; a
        // missing path is neither.
        assertFalse(Archiver.isTestRunnerAppPackage(app.toString()));
        assertTrue(Archiver.isTestRunnerAppPackage(runner.toString()));
        assertFalse(Archiver.isAppPackage(dir.resolve("Missing.app").toString()));

        // false validates an app under test and true validates a test runner, which must hold
        // exactly one xctest bundle, as the cases below show.
        assertDoesNotThrow(() -> new IpaValidator(false).validate(zip(app).toFile()));
        assertDoesNotThrow(() -> new IpaValidator(true).validate(zip(runner).toFile()));
    }

    @Test
    void validatorRejectsBrokenIpas() throws Exception {
        Path noPayload = dir.resolve("noPayload.ipa");
        // The entries lack the Payload/ prefix; closing the stream finishes the archive.
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(noPayload))) {
            zip.putNextEntry(new ZipEntry("Shop.app/Info.plist"));
            zip.write(infoPlist("Shop", true).getBytes());
        }
        IpaValidator.CouldNotParseIpaException payloadError = assertThrows(IpaValidator.CouldNotParseIpaException.class,
            () -> new IpaValidator(false).validate(noPayload.toFile()));
        assertEquals("Could not find Payload folder in the .ipa file.", payloadError.getMessage());

        Path noTests = zip(makeBundle(dir, "NoTests", true));
        IpaValidator.CouldNotParseIpaException noTestsError = assertThrows(IpaValidator.CouldNotParseIpaException.class,
            () -> new IpaValidator(true).validate(noTests.toFile()));
        assertTrue(noTestsError.getMessage().contains("doesn\u2019t seem to contain any tests"));

        // Two xctest bundles in one runner are refused, with their count in the message.
        Path twoBundles = zip(makeBundle(dir, "Two", true, "FirstTests", "SecondTests"));
        IpaValidator.CouldNotParseIpaException twoError = assertThrows(IpaValidator.CouldNotParseIpaException.class,
            () -> new IpaValidator(true).validate(twoBundles.toFile()));
        assertTrue(twoError.getMessage().startsWith("Found 2 xctest bundles"));

        // Built without MinimumOSVersion, so the app's Info.plist check fails.
        Path noMinimumOs = zip(makeBundle(dir, "Old", false));
        IpaValidator.CouldNotParseIpaException keyError = assertThrows(IpaValidator.CouldNotParseIpaException.class,
            () -> new IpaValidator(false).validate(noMinimumOs.toFile()));
        assertTrue(keyError.getMessage().endsWith("Info.plist has no MinimumOSVersion"));

        // A text file with the .ipa name fails before any content check.
        Path notZip = Files.writeString(dir.resolve("text.ipa"), "not a zip");
        IpaValidator.CouldNotParseIpaException zipError = assertThrows(IpaValidator.CouldNotParseIpaException.class,
            () -> new IpaValidator(false).validate(notZip.toFile()));
        assertEquals("IPA file is not a valid zip archive.", zipError.getMessage());
    }
}
