/*
 * Drives Main.run end to end against a local device cloud server shared by all tests, started once
 * on a free port and stopped after the last one. Each test writes its inputs into a fresh temp
 * folder, then checks the exit status and the log text caught from System.err.
 */
package com.saucelabs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.saucelabs.ipa.ArchiverTest;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.DeviceCloudStandIn;

/**
 * Each job through Main.run, against the device cloud stand-in on a free port.
 */
class JobsTest {

    private static DeviceCloudStandIn cloud;
    private static String url;

    @TempDir
    Path dir;

    /**
     * Replaced by each run call, so a value needed from one run must be read out before the next
     * call, as the upload-id test does.
     */
    private String log;

    @BeforeAll
    static void startCloud() throws Exception {
        cloud = new DeviceCloudStandIn(0);
        url = "http://localhost:" + cloud.start() + "/api/rest/";
    }

    @AfterAll
    static void stopCloud() {
        cloud.stop();
    }

    /**
     * Runs the tool, with --checkFrequency 0 but for config, keeping what it logged in log.
     */
    private int run(String... args) {
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // The finally block restores the real System.err even when Main.run throws, then echoes
        // the capture so it still shows in the test output.
        System.setErr(new PrintStream(captured, true));
        try {
            // The config command has no --checkFrequency option, so adding it would fail parsing
            // with status 1; YAML files set checkFrequency instead.
            if (args[0].equals("config")) {
                return Main.run(args);
            }
            // Zero seconds between report checks keeps the tests from waiting the default 30.
            String[] all = Arrays.copyOf(args, args.length + 2);
            all[args.length] = "--checkFrequency";
            all[args.length + 1] = "0";
            return Main.run(all);
        } finally {
            System.setErr(err);
            log = captured.toString();
            err.print(log);
        }
    }

    private Path file(String name) throws Exception {
        return Files.writeString(dir.resolve(name), name);
    }

    @Test
    void espressoSavesXmlReport() throws Exception {
        Path reports = dir.resolve("reports");
        assertEquals(0, run("espresso", "--apikey", "K", "--app", file("app.apk").toString(), "--test", file("test.apk").toString(),
            "--datacenter", "US", "--deviceNameQuery", "Pixel.*", "--e", "size", "small", "--e", "debug", "true",
            "--testname", "Smoke", "--xmlFolder", reports.toString(), "--url", url));
        // The saved XML file is named owner-project-ID.xml after the report id found in the log.
        Matcher reportId = Pattern.compile("TestReportId: (\\d+) is started").matcher(log);
        assertTrue(reportId.find());
        assertTrue(Files.readString(reports.resolve("owner-project-" + reportId.group(1) + ".xml")).contains("name=\"Smoke\""));
        assertTrue(log.contains("Test-Run Status: SUCCESS"));
    }

    @Test
    void xcuitestZipsChecksAndRunsBundles() throws Exception {
        // Both arguments are unpacked .app folders; the runner holds a ShopUITests.xctest folder,
        // which is what Archiver.isTestRunnerAppPackage looks for.
        Path app = ArchiverTest.makeBundle(dir, "Shop", true);
        Path runner = ArchiverTest.makeBundle(dir, "ShopUITests-Runner", true, "ShopUITests");
        assertEquals(0, run("xcuitest", "--apikey", "K", "--app", app.toString(), "--test", runner.toString(),
            "--datacenter", "EU", "--device", "iPhone_15", "--testsToRun", "LoginTests/testLogin,LoginTests/testLogout",
            "--url", url));
        assertTrue(log.contains("Results for Class: LoginTests"));
        assertTrue(log.contains("testLogin SUCCESS"));
        assertTrue(log.contains("testLogout SUCCESS"));
    }

    @Test
    void configRunsEveryDevice() throws Exception {
        Path reports = dir.resolve("reports");
        // Two devices should give two report files in the folder.
        String yaml = "testFramework: espresso\napp: " + file("app.apk") + "\ntest: " + file("test.apk") + "\nxmlFolder: " + reports
            + "\nurl: " + url + "\ncheckFrequency: 0\ndevices:\n  - datacenter: US\n    device: Pixel_7\n  - datacenter: EU\n    deviceNameQuery: Galaxy.*\n";
        Path config = Files.writeString(dir.resolve("run.yml"), yaml);
        assertEquals(0, run("config", "--apikey", "K", "--path", config.toString()));
        try (var files = Files.list(reports)) {
            assertEquals(2, files.count());
        }

        // This is the same file with one data center made invalid; validation fails, and Main
        // turns the InvalidConfigException into status 1 and a logged message.
        Path bad = Files.writeString(dir.resolve("bad.yml"), yaml.replace("datacenter: EU", "datacenter: ASIA"));
        assertEquals(1, run("config", "--apikey", "K", "--path", bad.toString()));
        assertTrue(log.contains("wrong value for some particular device config: ASIA"));
    }

    @Test
    void reusesUploadIdsAndReportsUnknownOnes() throws Exception {
        assertEquals(0, run("espresso", "--apikey", "K", "--app", file("app.apk").toString(), "--test", file("test.apk").toString(),
            "--datacenter", "US", "--url", url));
        Matcher appId = Pattern.compile("Application under test id: (\\d+)").matcher(log);
        Matcher runnerId = Pattern.compile("Runner application id: (\\d+)").matcher(log);
        assertTrue(appId.find() && runnerId.find());

        // Numeric --app and --test values reuse the uploads from the first run, so nothing should
        // be uploaded again.
        assertEquals(0, run("espresso", "--apikey", "K", "--app", appId.group(1), "--test", runnerId.group(1),
            "--datacenter", "US", "--url", url));
        assertFalse(log.contains("Uploading"));

        assertEquals(1, run("espresso", "--apikey", "K", "--app", "999", "--test", runnerId.group(1),
            "--datacenter", "US", "--url", url));
        assertTrue(log.contains("No upload with the appId 999 is known."));
    }

    @Test
    void requestsGoThroughTheProxy() throws Exception {
        // The stand-in also answers requests sent to it as a proxy, so a host that can't be
        // reached directly still works.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", url.split(":|/")[4]);
        try {
            // The .invalid top-level domain never resolves, so the run can only succeed through
            // the proxy.
            assertEquals(0, run("espresso", "--apikey", "K", "--app", file("app.apk").toString(), "--test", file("test.apk").toString(),
                "--datacenter", "US", "--url", "http://cloud.invalid/api/rest/"));
        } finally {
            // System properties are JVM-wide, so they are cleared for the tests that follow.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }
}
