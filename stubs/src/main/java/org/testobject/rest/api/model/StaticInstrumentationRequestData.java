/*
 * Replacement, written for this project, for StaticInstrumentationRequestData of the org.testobject client library:
 * the JSON body that starts a run on one fixed device.
 */
package org.testobject.rest.api.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.List;
import java.util.Map;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class StaticInstrumentationRequestData {

    private final String testName;
    private final String testRunnerId;
    private final String appId;
    private final String dataCenterId;
    private final String deviceId;
    private final String tunnelIdentifier;
    private final Map<String, String> options;
    private final List<TestToRun> testsToRun;
    private final boolean withOrchestrator;

    public StaticInstrumentationRequestData(String testName, String testRunnerId, String appId, String dataCenterId,
            String deviceId, String tunnelIdentifier, Map<String, String> options, List<TestToRun> testsToRun,
            boolean withOrchestrator) {
        this.testName = testName;
        this.testRunnerId = testRunnerId;
        this.appId = appId;
        this.dataCenterId = dataCenterId;
        this.deviceId = deviceId;
        this.tunnelIdentifier = tunnelIdentifier;
        this.options = options;
        this.testsToRun = testsToRun;
        this.withOrchestrator = withOrchestrator;
    }
}
