/*
 * Replacement, written for this project, for DynamicInstrumentationRequestData of the org.testobject client library:
 * the JSON body that starts a run on a device the cloud chooses by the filters.
 */
package org.testobject.rest.api.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.List;
import java.util.Map;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class DynamicInstrumentationRequestData {

    private final String testName;
    private final String testRunnerId;
    private final String appId;
    private final String dataCenterId;
    private final DeviceNameQuery deviceNameQuery;
    private final String platformVersion;
    private final boolean privateDevicesOnly;
    private final boolean tabletOnly;
    private final boolean phoneOnly;
    private final String tunnelIdentifier;
    private final Map<String, String> options;
    private final List<TestToRun> testsToRun;
    private final boolean withOrchestrator;

    public DynamicInstrumentationRequestData(String testName, String testRunnerId, String appId, String dataCenterId,
            DeviceNameQuery deviceNameQuery, String platformVersion, boolean privateDevicesOnly, boolean tabletOnly,
            boolean phoneOnly, String tunnelIdentifier, Map<String, String> options, List<TestToRun> testsToRun,
            boolean withOrchestrator) {
        this.testName = testName;
        this.testRunnerId = testRunnerId;
        this.appId = appId;
        this.dataCenterId = dataCenterId;
        this.deviceNameQuery = deviceNameQuery;
        this.platformVersion = platformVersion;
        this.privateDevicesOnly = privateDevicesOnly;
        this.tabletOnly = tabletOnly;
        this.phoneOnly = phoneOnly;
        this.tunnelIdentifier = tunnelIdentifier;
        this.options = options;
        this.testsToRun = testsToRun;
        this.withOrchestrator = withOrchestrator;
    }
}
