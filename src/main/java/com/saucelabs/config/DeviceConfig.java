/*
 * Describes one device choice and its per-device run options. Jackson builds it from each entry of
 * the YAML "devices" list, and ConfigBuilder builds it from command-line values. The constructor
 * turns null flags into false and a null "envs" list into an empty list, so those getters never
 * return null. The id, query, version, data center, test name, tunnel and testsToRun can still be
 * null. shouldUseStaticDevice chooses between a fixed device id and the query-based fields.
 */
package com.saucelabs.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.LinkedList;
import java.util.List;

import org.testobject.rest.api.model.TestToRun;

/**
 * Unknown keys in a device entry are skipped rather than failing the parse.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DeviceConfig {

    private final String deviceDescriptorId;
    private final String deviceNameQuery;
    private final String platformVersion;
    private final String dataCenterId;
    private final String testName;
    private final String tunnelIdentifier;

    /**
     * Read from the YAML key "envs", not "options".
     */
    private final List<EnvPair> options;
    /**
     * The three Boolean flags are boxed only to tell "absent" from false while parsing. After
     * construction they are never null.
     */
    private final Boolean privateDevicesOnly;
    private final Boolean tabletOnly;
    private final Boolean phoneOnly;
    /**
     * This is a primitive field, so the boxed constructor argument must be defaulted before it is
     * assigned.
     */
    private final boolean withOrchestrator;
    /**
     * Unlike options, this list is left null when not given, so callers must check for null.
     */
    private final List<TestToRun> testsToRun;

    public DeviceConfig(
        @JsonProperty("device") String deviceDescriptorId,
        @JsonProperty("deviceNameQuery") String deviceNameQuery,
        @JsonProperty("platformVersion") String platformVersion,
        @JsonProperty("privateDevicesOnly") Boolean privateDevicesOnly,
        @JsonProperty("tabletOnly") Boolean tabletOnly,
        @JsonProperty("phoneOnly") Boolean phoneOnly,
        @JsonProperty("datacenter") String dataCenterId,
        @JsonProperty("testname") String testName,
        @JsonProperty("tunnelIdentifier") String tunnelIdentifier,
        @JsonProperty("envs") List<EnvPair> options,
        @JsonProperty("testsToRun") List<TestToRun> testsToRun,
        @JsonProperty("useTestOrchestrator") Boolean withOrchestrator) {
        this.deviceDescriptorId = deviceDescriptorId;
        this.deviceNameQuery = deviceNameQuery;
        this.platformVersion = platformVersion;
        this.dataCenterId = dataCenterId;
        this.testName = testName;
        this.tunnelIdentifier = tunnelIdentifier;
        this.testsToRun = testsToRun;

        // An empty list lets callers loop over the options without a null check.
        this.options = options != null ? options : new LinkedList<>();
        this.privateDevicesOnly = privateDevicesOnly != null ? privateDevicesOnly : false;
        this.tabletOnly = tabletOnly != null ? tabletOnly : false;
        this.phoneOnly = phoneOnly != null ? phoneOnly : false;
        this.withOrchestrator = withOrchestrator != null ? withOrchestrator : false;
    }

    public String getDeviceNameQuery() {
        return deviceNameQuery;
    }

    public String getPlatformVersion() {
        return platformVersion;
    }

    /**
     * Unboxing here cannot throw, because the constructor never stores null in these flags.
     */
    public boolean isPrivateDevicesOnly() { return privateDevicesOnly; }

    public boolean isTabletOnly() { return tabletOnly; }

    public boolean isPhoneOnly() { return phoneOnly; }

    public String getDataCenterId() {
        return dataCenterId;
    }

    public String getTestName() {
        return testName;
    }

    public String getTunnelIdentifier() {
        return tunnelIdentifier;
    }

    public List<EnvPair> getOptions() {
        return options;
    }

    public String getDeviceDescriptorId() {
        return deviceDescriptorId;
    }

    public List<TestToRun> getTestsToRun() {
        return testsToRun;
    }

    public boolean isWithOrchestrator() {
        return withOrchestrator;
    }

    /**
     * True only for a non-null, non-empty id. For example, "" gives false, while " " gives true
     * because the id is not trimmed.
     */
    public boolean shouldUseStaticDevice() {
        String deviceId = getDeviceDescriptorId();
        return deviceId != null && !deviceId.isEmpty();
    }
}
