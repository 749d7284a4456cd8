/*
 * JCommander fills these options for the xcuitest and espresso commands; Main keeps one instance
 * per command and passes the filled one to ConfigBuilder. Most getters hand back the raw values,
 * while getParsedOptions and getTestsToRun turn the flat --e list and the --testsToRun entries
 * into EnvPair and TestToRun objects.
 */
package com.saucelabs.commands;

import com.beust.jcommander.Parameter;
import com.beust.jcommander.Parameters;
import com.saucelabs.config.EnvPair;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.testobject.rest.api.model.TestToRun;

/**
 * Options of the "xcuitest" and "espresso" commands, named after the YAML keys that hold the same
 * values. Numbers and flags that are not given stay null, so Config and DeviceConfig apply their
 * own defaults.
 */
@Parameters(commandDescription = "Runs a test suite on one device, described by the options below")
public class Command {

    /**
     * Required, so leaving it out makes JCommander throw a ParameterException, which Main reports
     * with the usage text and exit status 1.
     */
    @Parameter(names = "--apikey", description = "API key of the project", required = true)
    private String apiKey;

    /**
     * Kept as a string because it may be a file path or a numeric upload id;
     * TestRunner.parseIfPathIsId tells the two apart.
     */
    @Parameter(names = "--app", description = "Path to the app under test (.apk, .ipa or .app folder), or the id of an uploaded one", required = true)
    private String applicationPath;

    @Parameter(names = "--test", description = "Path to the test runner (.apk, .ipa or .app folder), or the id of an uploaded one", required = true)
    private String testRunnerPath;

    /**
     * Boxed so that an absent option stays null; the tests expect ConfigBuilder to give 30 in that
     * case.
     */
    @Parameter(names = "--checkFrequency", description = "Seconds between two checks of the test report (default 30)")
    private Integer checkFrequency;

    @Parameter(names = "--timeout", description = "Minutes to wait for the test report (default 60)")
    private Integer testTimeout;

    @Parameter(names = "--xmlFolder", description = "Folder for the JUnit XML reports; without it they are logged")
    private String junitXmlPath;

    @Parameter(names = "--url", description = "Base URL of the device cloud's REST API")
    private String baseUrl;

    @Parameter(names = "--device", description = "Id of a fixed device to run on")
    private String deviceDescriptorId;

    @Parameter(names = "--deviceNameQuery", description = "Name pattern of the devices to choose from")
    private String deviceNameQuery;

    @Parameter(names = "--platformVersion", description = "OS version of the devices to choose from")
    private String platformVersion;

    @Parameter(names = "--privateDevicesOnly", description = "Choose only private devices")
    private Boolean privateDevicesOnly;

    @Parameter(names = "--tabletOnly", description = "Choose only tablets")
    private Boolean tabletOnly;

    @Parameter(names = "--phoneOnly", description = "Choose only phones")
    private Boolean phoneOnly;

    @Parameter(names = "--datacenter", description = "Data center to run in: US or EU")
    private String dataCenterId;

    @Parameter(names = "--testname", description = "Name of the test run")
    private String testName;

    @Parameter(names = "--tunnelIdentifier", description = "Identifier of the tunnel to use")
    private String tunnelIdentifier;

    @Parameter(names = "--useTestOrchestrator", description = "Run the tests with the Android Test Orchestrator")
    private Boolean useTestOrchestrator;

    /**
     * arity 2 makes each --e take the next two words, appended flat: "--e size small --e debug
     * true" gives [size, small, debug, true].
     */
    @Parameter(names = "--e", arity = 2, description = "An option for the test run as KEY VALUE; may be repeated")
    private List<String> options = new ArrayList<>();

    /**
     * JCommander splits a list option's value on commas by default, so
     * "LoginTests/testLogin,SearchTests" becomes two entries.
     */
    @Parameter(names = "--testsToRun", description = "Comma-separated TestClass or TestClass/testMethod entries to run")
    private List<String> testsToRun;

    public String getApiKey() {
        return apiKey;
    }

    public String getApplicationPath() {
        return applicationPath;
    }

    public String getTestRunnerPath() {
        return testRunnerPath;
    }

    public Integer getCheckFrequency() {
        return checkFrequency;
    }

    public Integer getTestTimeout() {
        return testTimeout;
    }

    public String getJunitXmlPath() {
        return junitXmlPath;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getDeviceDescriptorId() {
        return deviceDescriptorId;
    }

    public String getDeviceNameQuery() {
        return deviceNameQuery;
    }

    public String getPlatformVersion() {
        return platformVersion;
    }

    public Boolean getPrivateDevicesOnly() {
        return privateDevicesOnly;
    }

    public Boolean getTabletOnly() {
        return tabletOnly;
    }

    public Boolean getPhoneOnly() {
        return phoneOnly;
    }

    public String getDataCenterId() {
        return dataCenterId;
    }

    public String getTestName() {
        return testName;
    }

    public String getTunnelIdentifier() {
        return tunnelIdentifier;
    }

    /**
     * Null when the flag is absent; ConfigBuilderTest expects the built device to read that as
     * false.
     */
    public Boolean useTestOrchestrator() {
        return useTestOrchestrator;
    }

    /**
     * Each "--e KEY VALUE" gives one pair, in the order given.
     */
    public List<EnvPair> getParsedOptions() {
        List<EnvPair> pairs = new ArrayList<>();
        // Steps by two over the flat list, and the i + 1 bound drops an odd trailing word instead
        // of reading past the end. With [size, small, debug, true], i takes 0 and 2, giving
        // size=small and debug=true.
        for (int i = 0; i + 1 < options.size(); i += 2) {
            pairs.add(new EnvPair(options.get(i), options.get(i + 1)));
        }
        return pairs;
    }

    /**
     * "Class/method" names one method, "Class" the whole class; null when the option is not given.
     */
    public List<TestToRun> getTestsToRun() {
        // Null rather than an empty list, so an absent option stays distinguishable; the tests
        // expect null on the device config for it.
        if (testsToRun == null) {
            return null;
        }
        return testsToRun.stream().map(entry -> {
            // Limit 2 splits at the first slash only: "A/b" gives class A and method b, "A/b/c"
            // gives method "b/c", and "A" has one part, so the method is null.
            String[] parts = entry.split("/", 2);
            return new TestToRun(parts[0], parts.length > 1 ? parts[1] : null);
        }).collect(Collectors.toList());
    }
}
