/*
 * Replacement, written for this project, for TestCase of the org.testobject client library:
 * one test method's result in a report; times in milliseconds.
 */
package org.testobject.rest.api.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class TestCase {

    private String methodName;
    private String status;
    private long startTime;
    private long duration;

    public String getMethodName() {
        return methodName;
    }

    public String getStatus() {
        return status;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getDuration() {
        return duration;
    }
}
