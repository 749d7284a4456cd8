/*
 * Replacement, written for this project, for StartInstrumentationResponse of the org.testobject client library:
 * the cloud's answer to a started run.
 */
package org.testobject.rest.api.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class StartInstrumentationResponse {

    private long testReportId;
    private String testReportUrl;

    public long getTestReportId() {
        return testReportId;
    }

    public String getTestReportUrl() {
        return testReportUrl;
    }
}
