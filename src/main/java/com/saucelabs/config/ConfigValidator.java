/*
 * Checks a Config loaded from a file, in a fixed order: framework, app path, test path, the device
 * list, then each device's data center. The first problem found throws InvalidConfigException with
 * a message naming the YAML key. Returning normally is the only sign of success.
 */
package com.saucelabs.config;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

public class ConfigValidator {

    public void validateConfig(Config config) throws InvalidConfigException {

        String testFramework = config.getTestFramework();
        if (testFramework == null) {
            throw new InvalidConfigException(
                "Config file does not have \"testFramework\" parameter specified. " +
                "Please specify either \"xcuitest\" or \"espresso\"."
            );
        }
        // The comparison is case-sensitive, so "XCUITest" or "Espresso" is rejected.
        if (!(testFramework.equals("xcuitest") || testFramework.equals("espresso"))) {
            throw new InvalidConfigException(
                "Config file specifies a wrong \"testFramework\" parameter. " +
                "Please specify either \"xcuitest\" or \"espresso\"."
            );
        }

        String applicationPath = config.getApplicationPath();
        if (applicationPath == null) {
            throw new InvalidConfigException("The \"app\" argument is not provided in a config file.");
        }
        // A value made only of digits skips the file check. For example, "12345" passes even if no
        // such file exists, while "app.apk" must exist on disk. An empty string also passes,
        // because allMatch on no characters is true.
        if (!applicationPath.chars().allMatch(Character::isDigit) && Files.notExists(Paths.get(applicationPath))) {
            throw new InvalidConfigException("The \"app\" argument specifies a non-existing path: " + applicationPath);
        }

        String testRunnerPath = config.getTestRunnerPath();
        if (testRunnerPath == null) {
            throw new InvalidConfigException("The \"test\" argument is not provided in a config file.");
        }
        // The test runner value follows the same rule: all digits are accepted as is, and anything
        // else must be an existing path.
        if (!testRunnerPath.chars().allMatch(Character::isDigit) && Files.notExists(Paths.get(testRunnerPath))) {
            throw new InvalidConfigException("The \"test\" argument specifies a non-existing path: " + testRunnerPath);
        }

        List<DeviceConfig> devices = config.getDevices();
        // This is null when the "devices" key is absent, and empty for an empty YAML list. Both
        // cases are rejected.
        if (devices == null || devices.isEmpty()) {
            throw new InvalidConfigException("Config file seems to not contain any devices for running tests.");
        }

        // Every device is checked in list order, and the first bad one stops the loop. Only the
        // exact, case-sensitive values "EU" and "US" are allowed, so "eu" fails.
        for (DeviceConfig deviceConfig : devices) {
            String dataCenterId = deviceConfig.getDataCenterId();
            if (dataCenterId == null) {
                throw new InvalidConfigException("The \"datacenter\" argument is not provided for some particular device config.");
            }
            if (!dataCenterId.equals("EU") && !dataCenterId.equals("US")) {
                throw new InvalidConfigException("The \"datacenter\" argument specifies wrong value for some particular device config: " + dataCenterId);
            }
        }
    }
}
