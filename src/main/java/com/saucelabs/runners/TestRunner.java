/*
 * Shared contract and static helpers for the platform runners. It builds a client with proxy
 * settings read from system properties, uploads APK or IPA files and returns their ids, and starts
 * Android or XCUITest suites, turning HTTP errors into exceptions that carry the server's message.
 * It also polls for a finished report, downloads and saves the JUnit XML, decides pass or fail and
 * formats a summary. The runners call these in order: upload or parseIfPathIsId, a start helper,
 * waitForTestReportToComplete, downloadJunitXml, then saveJunitXml, prettyPrint and didSucceed.
 */
package com.saucelabs.runners;

import com.saucelabs.ApiKey;
import com.saucelabs.config.Config;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.Map;
import java.util.OptionalLong;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.GenericType;

import org.apache.commons.lang3.StringUtils;
import org.testobject.api.InvalidUserInputServerException;
import org.testobject.api.ProxySettings;
import org.testobject.api.TestObjectClient;
import org.testobject.rest.api.model.DynamicInstrumentationRequestData;
import org.testobject.rest.api.model.InstrumentationReport;
import org.testobject.rest.api.model.StartInstrumentationResponse;
import org.testobject.rest.api.model.StaticInstrumentationRequestData;
import org.testobject.rest.api.model.TestCase;
import org.testobject.rest.api.model.TestCaseGroup;

public interface TestRunner extends Closeable {

    /**
     * Key that buildErrorFromContent looks up in a JSON error body.
     */
    String ERROR_FIELD = "error";

    /**
     * Returns whether the whole run passed; both runners here return false if any device's job
     * failed or threw.
     */
    boolean run(Config config, ApiKey apiKey);

    static TestObjectClient createClient(String baseUrl) {
        ProxySettings proxySettings = getProxySettings();
        return TestObjectClient.Factory.create(baseUrl, proxySettings);
    }

    /**
     * A proxy is used only when http.proxyHost is set, and then the port is parsed with
     * Integer.parseInt, so a host without http.proxyPort throws NumberFormatException. User and
     * password may be null and are passed on unchanged. With no host this returns null, and
     * createClient hands that null to the factory.
     */
    static ProxySettings getProxySettings() {
        String proxyHost = System.getProperty("http.proxyHost");
        String proxyPort = System.getProperty("http.proxyPort");
        String proxyUser = System.getProperty("http.proxyUser");
        String proxyPassword = System.getProperty("http.proxyPassword");
        return proxyHost != null ? new ProxySettings(proxyHost, Integer.parseInt(proxyPort), proxyUser, proxyPassword) : null;
    }

    static long uploadRunnerIpa(TestObjectClient client, ApiKey apiKey, String runnerPath) throws InvalidUserInputServerException {
        return client.uploadRunnerIpa(apiKey.getStringValue(), new File(runnerPath));
    }

    static long uploadAppIpa(TestObjectClient client, ApiKey apiKey, String applicationPath) throws InvalidUserInputServerException {
        return client.uploadAppIpa(apiKey.getStringValue(), new File(applicationPath));
    }

    static long uploadRunnerApk(TestObjectClient client, ApiKey apiKey, String runnerPath) throws InvalidUserInputServerException {
        return client.uploadRunnerApk(apiKey.getStringValue(), new File(runnerPath));
    }

    static long uploadAppApk(TestObjectClient client, ApiKey apiKey, String applicationPath) throws InvalidUserInputServerException {
        return client.uploadAppApk(apiKey.getStringValue(), new File(applicationPath));
    }

    /**
     * Each start helper turns a WebApplicationException into a plain RuntimeException through
     * buildErrorFromContent; the overloads differ only in taking a static or a dynamic request.
     */
    static StartInstrumentationResponse startXcuiTestResponse(TestObjectClient client, ApiKey apiKey, StaticInstrumentationRequestData data) {
        try {
            return client.startXcuiTestSuite(apiKey.getStringValue(), data);
        } catch (WebApplicationException e) {
            throw buildErrorFromContent(e);
        }
    }

    static StartInstrumentationResponse startXcuiTestResponse(TestObjectClient client, ApiKey apiKey, DynamicInstrumentationRequestData data) {
        try {
            return client.startXcuiTestSuite(apiKey.getStringValue(), data);
        } catch (WebApplicationException e) {
            throw buildErrorFromContent(e);
        }
    }

    static StartInstrumentationResponse startAndroidResponse(TestObjectClient client, ApiKey apiKey, StaticInstrumentationRequestData data) {
        try {
            return client.startAndroidSuite(apiKey.getStringValue(), data);
        } catch (WebApplicationException e) {
            throw buildErrorFromContent(e);
        }
    }

    static StartInstrumentationResponse startAndroidResponse(TestObjectClient client, ApiKey apiKey, DynamicInstrumentationRequestData data) {
        try {
            return client.startAndroidSuite(apiKey.getStringValue(), data);
        } catch (WebApplicationException e) {
            throw buildErrorFromContent(e);
        }
    }

    /**
     * If the response has a body, it is read as a JSON map; a non-null "error" entry becomes the
     * message, so {"error":"Invalid device"} gives RuntimeException("Invalid device"). With no
     * body or no such entry, the original exception is wrapped instead.
     */
    static RuntimeException buildErrorFromContent(WebApplicationException e) {
        if (e.getResponse().hasEntity()) {
            Map<String, Object> error = e.getResponse().readEntity(new GenericType<Map<String, Object>>() {
            });
            if (error.get(TestRunner.ERROR_FIELD) != null) {
                return new RuntimeException(error.get(TestRunner.ERROR_FIELD).toString());
            }
        }
        return new RuntimeException(e);
    }

    /**
     * The timeout is given in minutes and the check interval in seconds, and both are passed to
     * the client in milliseconds: a timeout of 60 becomes 3,600,000 ms and an interval of 30
     * becomes 30,000 ms.
     */
    static InstrumentationReport waitForTestReportToComplete(TestObjectClient client, ApiKey apiKey, long testReportId, int testTimeout, int checkFrequency)
            throws TimeoutException {
        return client.waitForInstrumentationReport(apiKey.getStringValue(), testReportId,
            TimeUnit.MILLISECONDS.convert(testTimeout, TimeUnit.MINUTES),
            TimeUnit.MILLISECONDS.convert(checkFrequency, TimeUnit.SECONDS));
    }

    static String downloadJunitXml(TestObjectClient client, ApiKey apiKey, InstrumentationReport testReport) {
        return client.readJunitReport(apiKey.getStringValue(), testReport.getId());
    }

    /**
     * Missing parent folders are created first, and Files.write with default options creates or
     * truncates the file, so an existing report with the same name is replaced. The XML is encoded
     * with the platform default charset, and an IOException is rethrown unchecked.
     */
    static void saveJunitXml(final String xml, final String junitXmlPath, final String filename) {
        try {
            Path xmlFolder = Paths.get(junitXmlPath);
            if (!xmlFolder.toFile().exists()) {
                Files.createDirectories(xmlFolder);
            }

            Files.write(xmlFolder.resolve(filename), xml.getBytes());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Passes only when the report status is exactly "SUCCESS" and every test case in every group
     * is also "SUCCESS". The comparison is case-sensitive, and a successful report with no groups
     * or no cases passes, because noneMatch on an empty stream is true.
     */
    static boolean didSucceed(InstrumentationReport report) {
        if (!report.getStatus().equals("SUCCESS")) {
            return false;
        }
        return report.getGetTestCaseGroups().stream()
                .flatMap(group -> group.getTestCases().stream())
                .noneMatch(testCase -> !testCase.getStatus().equals("SUCCESS"));
    }

    /**
     * "123" gives 123 and "-5" gives -5, while "app.apk", "" and null all give empty, since
     * Long.parseLong throws NumberFormatException for each of them.
     */
    static OptionalLong parseIfPathIsId(String artefactPath) {
        try {
            return OptionalLong.of(Long.parseLong(artefactPath));
        } catch (NumberFormatException e) {
            return OptionalLong.empty();
        }
    }

    /**
     * The error line appears only when systemError is neither null nor empty. The video link
     * follows the pattern <baseUrl>/users/<first>/projects/<second>/video/<videoId>. Each test
     * case's start time is epoch milliseconds and prints as an ISO-8601 instant.
     */
    static String prettyPrint(String baseUrl, InstrumentationReport testReport, StartInstrumentationResponse response){
        StringBuilder buffer = new StringBuilder();

        buffer.append(String.format("\nTest-Run Status: %s\n", testReport.getStatus()));

        String systemError = testReport.getSystemError();
        if (!StringUtils.isEmpty(systemError)) {
            buffer.append(String.format("Error message: %s\n", testReport.getSystemError()));
        }

        buffer.append(String.format("Download Video: %s/users/%s/projects/%s/video/%s\n",
                baseUrl,
                testReport.getProjectPath().getFirst(),
                testReport.getProjectPath().getSecond(),
                testReport.getVideoId()));

        buffer.append(String.format("Checkout Test Report: %s\n", response.getTestReportUrl()));

        for (TestCaseGroup group : testReport.getGetTestCaseGroups()) {
            buffer.append(String.format("Results for Class: %s\n", group.getClassName()));
            for (TestCase testCase : group.getTestCases()) {
                buffer.append(String.format("\t %s %s started at %s took %s ms\n", testCase.getMethodName(), testCase.getStatus(), Instant.ofEpochMilli(testCase.getStartTime()), testCase.getDuration()));
            }
        }

        return buffer.toString();
    }
}
