/*
 * Holds the settings for one test run: the framework, the app and test paths, polling and timeout
 * values, the report folder, the service base URL and the devices to run on. Jackson fills it from
 * a YAML file through the annotated constructor, or ConfigBuilder calls the same constructor
 * directly with command-line values. Missing optional values get their defaults in the
 * constructor, so the getters for check frequency, timeout and base URL never return null. Every
 * field is final and has only a getter.
 */
package com.saucelabs.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Keys in the file that match no constructor parameter are skipped instead of failing the whole
 * parse.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Config {

    private final String testFramework;
    private final String applicationPath;
    private final String testRunnerPath;
    private final String junitXmlPath;
    private final String baseUrl;
    private final List<DeviceConfig> devices;
    private final Integer checkFrequency;
    private final Integer timeout;

    /**
     * The YAML keys differ from the field names ("app", "test", "xmlFolder", "url"), so renaming a
     * key means changing the annotation, not the field. A key missing from the file arrives here
     * as null.
     */
    public Config(
        @JsonProperty("testFramework") String testFramework,
        @JsonProperty("app") String applicationPath,
        @JsonProperty("test") String testRunnerPath,
        @JsonProperty("checkFrequency") Integer checkFrequency,
        @JsonProperty("timeout") Integer timeout,
        @JsonProperty("xmlFolder") String junitXmlPath,
        @JsonProperty("url") String baseUrl,
        @JsonProperty("devices") List<DeviceConfig> devices
    ) {
        this.testFramework = testFramework;
        this.applicationPath = applicationPath;
        this.testRunnerPath = testRunnerPath;
        this.junitXmlPath = junitXmlPath;
        this.devices = devices;

        // A null check frequency becomes 30 and a null timeout becomes 60, whether the value came
        // from YAML or from the command line.
        this.checkFrequency = checkFrequency != null ? checkFrequency : 30;
        this.timeout = timeout != null ? timeout : 60;
        // Without a "url" key or option, the built-in endpoint string is used.
        this.baseUrl = baseUrl != null ? baseUrl : "https://app.testobject.com/api/rest/";
    }

    @Override
    public String toString() {
        // testFramework is not part of this text, so two configs that differ only in framework
        // print the same.
        return "Config{" +
                "applicationPath='" + applicationPath + '\'' +
                ", testRunnerPath='" + testRunnerPath + '\'' +
                ", checkFrequency=" + checkFrequency +
                ", timeout=" + timeout +
                ", junitXmlPath='" + junitXmlPath + '\'' +
                ", baseUrl='" + baseUrl + '\'' +
                ", devices=" + devices +
                '}';
    }

    public String getTestFramework() {
        return testFramework;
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

    public Integer getTimeout() {
        return timeout;
    }

    public String getJunitXmlPath() {
        return junitXmlPath;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public List<DeviceConfig> getDevices() {
        return devices;
    }
}
