/*
 * Replacement, written for this project, for TestCaseGroup of the org.testobject client library:
 * the test cases of one test class in a report.
 */
package org.testobject.rest.api.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class TestCaseGroup {

    private String className;
    private List<TestCase> testCases;

    public String getClassName() {
        return className;
    }

    public List<TestCase> getTestCases() {
        return testCases;
    }
}
