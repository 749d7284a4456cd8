/*
 * Replacement, written for this project, for TestToRun of the org.testobject client library:
 * a test class, and optionally one of its methods, to run.
 */
package org.testobject.rest.api.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class TestToRun {

    private final String testClass;
    private final String testMethod;

    public TestToRun(String testClass, String testMethod) {
        this.testClass = testClass;
        this.testMethod = testMethod;
    }

    public String getTestClass() {
        return testClass;
    }

    public String getTestMethod() {
        return testMethod;
    }
}
