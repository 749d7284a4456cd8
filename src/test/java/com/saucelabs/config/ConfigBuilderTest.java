/*
 * Checks ConfigBuilder on both of its inputs, a YAML file and a parsed command line, including the
 * defaults it fills in. It also checks ConfigValidator's rejection messages on Config objects
 * built by hand.
 */
package com.saucelabs.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beust.jcommander.JCommander;
import com.saucelabs.commands.Command;
import com.saucelabs.commands.ConfigCommand;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigBuilderTest {

    @TempDir
    Path dir;

    private Config buildFromYaml(String yaml) throws Exception {
        Path file = Files.writeString(dir.resolve("run.yml"), yaml);
        ConfigCommand command = new ConfigCommand();
        // Parsing through JCommander fills the required --apikey and --path as Main would, before
        // buildFileConfig reads the YAML at that path.
        JCommander.newBuilder().addObject(command).build().parse("--apikey", "K", "--path", file.toString());
        return new ConfigBuilder().buildFileConfig(command);
    }

    @Test
    void readsYamlWithTwoDevices() throws Exception {
        // The first device is fixed by id and has envs and two testsToRun entries, the second of
        // them without a method; the second device picks by name query and sets tabletOnly.
        Config config = buildFromYaml("testFramework: xcuitest\napp: 12\ntest: 13\ndevices:\n"
            + "  - datacenter: US\n    device: iPhone_15\n    envs:\n      - key: size\n        value: small\n"
            + "    testsToRun:\n      - testClass: LoginTests\n        testMethod: testLogin\n      - testClass: SearchTests\n"
            + "  - datacenter: EU\n    deviceNameQuery: iPad.*\n    tabletOnly: true\n");

        assertEquals("xcuitest", config.getTestFramework());
        // None of checkFrequency, timeout or xmlFolder is in the YAML, so the defaults 30 and 60
        // and a null report folder apply.
        assertEquals(30, config.getCheckFrequency());
        assertEquals(60, config.getTimeout());
        assertNull(config.getJunitXmlPath());
        DeviceConfig first = config.getDevices().get(0);
        // A device id makes the device static; the second device, with only a name query, is not
        // static.
        assertTrue(first.shouldUseStaticDevice());
        assertEquals("size", first.getOptions().get(0).getKey());
        assertEquals("small", first.getOptions().get(0).getValue());
        assertEquals("testLogin", first.getTestsToRun().get(0).getTestMethod());
        assertNull(first.getTestsToRun().get(1).getTestMethod());
        DeviceConfig second = config.getDevices().get(1);
        assertFalse(second.shouldUseStaticDevice());
        assertTrue(second.isTabletOnly());
        // Without envs the options are an empty list, but without testsToRun the list is null.
        assertTrue(second.getOptions().isEmpty());
        assertNull(second.getTestsToRun());
    }

    @Test
    void testsToRunEntryNeedsTestClass() {
        InvalidConfigException error = assertThrows(InvalidConfigException.class, () -> buildFromYaml(
            "testFramework: espresso\napp: 1\ntest: 2\ndevices:\n  - datacenter: US\n    testsToRun:\n      - testMethod: testLogin\n"));
        // The YAML mapping error is the cause, and its text names the missing field.
        assertTrue(error.getCause().getMessage().contains("Field 'testClass' not found"));
    }

    @Test
    void validatorRejectsBadConfigs() {
        List<DeviceConfig> devices = List.of(device("US"));
        // Each case breaks one rule. The numeric "1" and "2" in the app and test slots pass the
        // path check, which rejects only missing.apk.
        assertRejected("\"testFramework\" parameter specified", new Config(null, "1", "2", null, null, null, null, devices));
        // "XCUITest" is refused, so the framework name is not matched case-insensitively.
        assertRejected("wrong \"testFramework\"", new Config("XCUITest", "1", "2", null, null, null, null, devices));
        assertRejected("\"app\" argument is not provided", new Config("espresso", null, "2", null, null, null, null, devices));
        assertRejected("non-existing path: missing.apk", new Config("espresso", "1", "missing.apk", null, null, null, null, devices));
        assertRejected("not contain any devices", new Config("espresso", "1", "2", null, null, null, null, List.of()));
        // One bad device rejects the whole config, and the message names the bad value.
        assertRejected("wrong value for some particular device config: ASIA",
            new Config("espresso", "1", "2", null, null, null, null, List.of(device("US"), device("ASIA"))));
    }

    private static DeviceConfig device(String dataCenter) {
        // Only the data center is set; the other eleven arguments stay null.
        return new DeviceConfig(null, null, null, null, null, null, dataCenter, null, null, null, null, null);
    }

    private static void assertRejected(String message, Config config) {
        InvalidConfigException error = assertThrows(InvalidConfigException.class, () -> new ConfigValidator().validateConfig(config));
        // The actual message is passed as the failure text so that a mismatch shows it.
        assertTrue(error.getMessage().contains(message), error.getMessage());
    }

    @Test
    void parsesCommandLineIntoConfig() {
        Command command = new Command();
        // A flag given with no value, like --phoneOnly, is set true; each --e pair keeps its
        // order.
        JCommander.newBuilder().addObject(command).build().parse("--apikey", "K", "--app", "app.apk", "--test", "test.apk",
            "--datacenter", "US", "--e", "size", "small", "--e", "class", "com.example.Login",
            "--testsToRun", "LoginTests/testLogin,SearchTests", "--phoneOnly");
        Config config = new ConfigBuilder().buildEspressoCommandLineConfig(command);

        assertEquals("espresso", config.getTestFramework());
        assertEquals(30, config.getCheckFrequency());
        assertEquals(60, config.getTimeout());
        DeviceConfig device = config.getDevices().get(0);
        assertEquals(2, device.getOptions().size());
        assertEquals("class", device.getOptions().get(1).getKey());
        assertEquals("com.example.Login", device.getOptions().get(1).getValue());
        assertEquals("LoginTests", device.getTestsToRun().get(0).getTestClass());
        assertEquals("testLogin", device.getTestsToRun().get(0).getTestMethod());
        assertEquals("SearchTests", device.getTestsToRun().get(1).getTestClass());
        assertNull(device.getTestsToRun().get(1).getTestMethod());
        assertTrue(device.isPhoneOnly());
        // Flags that were not given come out false on the device, not null.
        assertFalse(device.isTabletOnly());
        assertFalse(device.isWithOrchestrator());
    }
}
