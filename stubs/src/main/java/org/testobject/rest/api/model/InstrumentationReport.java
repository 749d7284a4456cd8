/*
 * Replacement, written for this project, for InstrumentationReport of the org.testobject client library:
 * the report of one run, read from JSON.
 */
package org.testobject.rest.api.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class InstrumentationReport {

    private long id;
    private String status;
    private String systemError;
    private String videoId;
    private ProjectPath projectPath;
    private List<TestCaseGroup> testCaseGroups;

    public long getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }

    public String getSystemError() {
        return systemError;
    }

    public String getVideoId() {
        return videoId;
    }

    public ProjectPath getProjectPath() {
        return projectPath;
    }

    public List<TestCaseGroup> getGetTestCaseGroups() {
        return testCaseGroups;
    }

    /**
     * The owner and the project the report belongs to.
     */
    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
    public static class ProjectPath {

        private String first;
        private String second;

        public String getFirst() {
            return first;
        }

        public String getSecond() {
            return second;
        }
    }
}
