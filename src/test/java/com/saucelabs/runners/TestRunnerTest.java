/*
 * Checks two static helpers of TestRunner: the pass rule for an instrumentation report, and the
 * reading of a numeric --app or --test value as an upload id.
 */
package com.saucelabs.runners;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.OptionalLong;

import org.junit.jupiter.api.Test;
import org.testobject.rest.api.model.InstrumentationReport;

class TestRunnerTest {

    private static InstrumentationReport report(String status, String... caseStatuses) throws Exception {
        StringBuilder cases = new StringBuilder();
        for (String caseStatus : caseStatuses) {
            // Joins the test cases with commas, each under class C with its given status.
            cases.append(cases.length() == 0 ? "" : ",").append("{\"methodName\":\"m\",\"status\":\"").append(caseStatus).append("\"}");
        }
        return new ObjectMapper().readValue("{\"status\":\"" + status + "\",\"testCaseGroups\":[{\"className\":\"C\",\"testCases\":["
            + cases + "]}]}", InstrumentationReport.class);
    }

    @Test
    void succeedsOnlyWhenReportAndEveryCaseSucceeded() throws Exception {
        assertTrue(TestRunner.didSucceed(report("SUCCESS", "SUCCESS", "SUCCESS")));
        // A successful report with no test cases counts as passed; one failed case or a failed
        // report status fails it.
        assertTrue(TestRunner.didSucceed(report("SUCCESS")));
        assertFalse(TestRunner.didSucceed(report("SUCCESS", "SUCCESS", "FAILURE")));
        assertFalse(TestRunner.didSucceed(report("FAILURE", "SUCCESS")));
    }

    @Test
    void numericPathIsAnUploadId() {
        assertEquals(OptionalLong.of(12345), TestRunner.parseIfPathIsId("12345"));
        assertEquals(OptionalLong.empty(), TestRunner.parseIfPathIsId("app.apk"));
        // A null path gives an empty result rather than an error.
        assertEquals(OptionalLong.empty(), TestRunner.parseIfPathIsId(null));
    }
}
