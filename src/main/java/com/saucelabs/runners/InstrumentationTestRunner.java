/*
 * Runs Android instrumentation tests remotely. The runner and the app are each resolved to a
 * server id, either by reading a numeric path as an id or by uploading the APK, and then one job
 * per configured device goes to the executor. Each job starts a run, polls until its report
 * completes, prints or saves the JUnit XML, logs a summary and returns whether everything passed.
 * run waits on every job's future and returns true only if all of them returned true without
 * throwing. The client and executor are shared by all jobs; close shuts the executor down, so a
 * later run would have its submissions rejected.
 */
package com.saucelabs.runners;

import com.saucelabs.ApiKey;
import com.saucelabs.VersionReader;
import com.saucelabs.config.Config;
import com.saucelabs.config.DeviceConfig;
import com.saucelabs.config.EnvPair;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.OptionalLong;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.testobject.api.InvalidUserInputServerException;
import org.testobject.api.TestObjectClient;
import org.testobject.rest.api.model.DeviceNameQuery;
import org.testobject.rest.api.model.DynamicInstrumentationRequestData;
import org.testobject.rest.api.model.InstrumentationReport;
import org.testobject.rest.api.model.StartInstrumentationResponse;
import org.testobject.rest.api.model.StaticInstrumentationRequestData;

public class InstrumentationTestRunner implements TestRunner {

    private static final Logger log = LoggerFactory.getLogger(InstrumentationTestRunner.class);
    /**
     * Runs one job per device; with the single-argument constructor it is a cached pool, which
     * starts threads as needed, so every device's job runs at the same time.
     */
    private final ExecutorService testRunnerExecutor;
    private final TestObjectClient client;

    public InstrumentationTestRunner(TestObjectClient client, ExecutorService testRunnerExecutor) {
        this.client = client;
        this.testRunnerExecutor = testRunnerExecutor;
    }

    public InstrumentationTestRunner(TestObjectClient client) {
        this(client, Executors.newCachedThreadPool());
    }

    @Override
    public boolean run(Config config, ApiKey apiKey) {
        log.info("InstrumentationTestRunner {} initialized.",  VersionReader.readAppVersion());

        // The 0 only satisfies definite assignment; if the upload fails, System.exit(1) ends the
        // JVM before the value could be used.
        long appRunnerId = 0;
        try {
            appRunnerId = uploadRunner(config, client, apiKey);
        } catch (InvalidUserInputServerException e) {
            log.error("Problem uploading the runner APK: " + e.getMessage());
            // Ends the whole process instead of returning false, so a caller never sees an upload
            // failure as a result of run.
            System.exit(1);
        }

        long appId = 0;
        try {
            appId = uploadApp(config, client, apiKey);
        } catch (InvalidUserInputServerException e) {
            log.error("Problem uploading the app APK: " + e.getMessage());
            System.exit(1);
        }

        log.info("Starting the tests...");
        // This check only decides the log message; each job checks the same setting again to
        // choose console or file output.
        if (config.getJunitXmlPath() == null) {
          log.info("No XML Path specified, will append JUnit Report to Console.");
        }
        List<Future<Boolean>> runningTestJobs = new LinkedList<>();
        // All jobs are submitted before any is awaited, so devices run in parallel; calling get
        // inside this loop would run them one after another. An empty device list leaves the
        // result true.
        for (DeviceConfig deviceConfig : config.getDevices()) {
          runningTestJobs.add(subTestAndWaitJob(config, deviceConfig, appRunnerId, appId, apiKey));
        }
        boolean testRunSuccessful = true;

        // get blocks in submission order, and a failing job does not stop the wait for the later
        // ones, so every device finishes before run returns. An exception thrown inside a job
        // arrives here wrapped and counts as a failure.
        for (Future<Boolean> runningTestJob : runningTestJobs) {
            try {
                if(!runningTestJob.get()){
                    testRunSuccessful = false;
                }
            } catch(Exception e) {
                testRunSuccessful = false;
                log.error(e.getMessage());
            }
        }

        return testRunSuccessful;
    }

    /**
     * A path that parses as a long, such as "12345", is taken as the id of an app already on the
     * server and nothing is uploaded; any other string, such as "app.apk", is uploaded as a file
     * and the id assigned by the server is returned.
     */
    private long uploadApp(Config config, TestObjectClient client, ApiKey apiKey) throws InvalidUserInputServerException {
        String appPath = config.getApplicationPath();
        OptionalLong pathIsId = TestRunner.parseIfPathIsId(appPath);
        if (pathIsId.isPresent()) {
            log.info("Application under test id: " + pathIsId.getAsLong());
            return pathIsId.getAsLong();
        } else {
            log.info("Uploading the application under test");
            long appId = TestRunner.uploadAppApk(client, apiKey, appPath);
            log.info("Application under test id: " + appId);
            return appId;
        }
    }

    /**
     * Same rule as uploadApp, applied to the test runner path and the runner upload endpoint.
     */
    private long uploadRunner(Config config, TestObjectClient client, ApiKey apiKey) throws InvalidUserInputServerException {
        String runnerPath = config.getTestRunnerPath();
        OptionalLong pathIsId = TestRunner.parseIfPathIsId(runnerPath);
        if (pathIsId.isPresent()) {
            log.info("Runner application id: " + pathIsId.getAsLong());
            return pathIsId.getAsLong();
        } else {
            log.info("Uploading the runner application");
            long appRunnerId = TestRunner.uploadRunnerApk(client, apiKey, runnerPath);
            log.info("Runner application id: " + appRunnerId);
            return appRunnerId;
        }
    }

    /**
     * The whole chain runs on an executor thread: start the run, wait for the report, fetch the
     * XML, print or save it, log the summary, then return didSucceed. Anything thrown here
     * surfaces in run through the future.
     */
    private Future<Boolean> subTestAndWaitJob(Config config, DeviceConfig deviceConfig,
                                              long appRunnerId, long appId, ApiKey apiKey) {
        return testRunnerExecutor.submit(() -> {
            StartInstrumentationResponse testResponse = startInstrumentationTest(deviceConfig, appRunnerId, appId, apiKey);
            log.info("TestReportId: {} is started. Will wait for completion", testResponse.getTestReportId());

            InstrumentationReport testReport = null;
            try {
                testReport = TestRunner.waitForTestReportToComplete(client, apiKey, testResponse.getTestReportId(), config.getTimeout(), config.getCheckFrequency());
            } catch (TimeoutException exc) {
                // Only the timeout's message is kept; run then receives this exception wrapped and
                // marks the run failed.
                throw new RuntimeException(exc.getMessage());
            }
            String xml = TestRunner.downloadJunitXml(client, apiKey, testReport);

            if (config.getJunitXmlPath() == null) {
              log.info(xml);
            } else {
              // For a project path ("user", "project") and report id 42 the file is
              // "user-project-42.xml", written inside the configured folder.
              String filename = testReport.getProjectPath().getFirst() + "-" +
                              testReport.getProjectPath().getSecond() + "-" +
                              testReport.getId() + ".xml";
              TestRunner.saveJunitXml(xml, config.getJunitXmlPath(), filename);
              log.info("Wrote XML report to '" + filename + "'");
            }

            log.info(TestRunner.prettyPrint(config.getBaseUrl(), testReport, testResponse));
            return TestRunner.didSucceed(testReport);
        });
    }

    /**
     * A static device is named by its descriptor id, while a dynamic one is picked by name query,
     * platform version and the private, tablet and phone filters. Options become a map through
     * Collectors.toMap, which throws on a duplicate key and so fails only this device's job. The
     * slot that XcuiTestRunner fills with getTestsToRun is null here.
     */
    private StartInstrumentationResponse startInstrumentationTest(DeviceConfig deviceConfig, long appRunnerId, long appId, ApiKey apiKey) {
        if (deviceConfig.shouldUseStaticDevice()) {
            StaticInstrumentationRequestData data = new StaticInstrumentationRequestData(
                    deviceConfig.getTestName(),
                    Long.toString(appRunnerId),
                    Long.toString(appId),
                    deviceConfig.getDataCenterId(),
                    deviceConfig.getDeviceDescriptorId(),
                    deviceConfig.getTunnelIdentifier(),
                    deviceConfig.getOptions().stream().collect(Collectors.toMap(EnvPair::getKey, EnvPair::getValue)),
                    null,
                    deviceConfig.isWithOrchestrator());
            return TestRunner.startAndroidResponse(client, apiKey, data);
        } else {
            // The query object is built only when a name query is configured; otherwise null goes
            // into the request.
            DeviceNameQuery deviceNameQuery = deviceConfig.getDeviceNameQuery() == null
                    ? null : new DeviceNameQuery(deviceConfig.getDeviceNameQuery());
            DynamicInstrumentationRequestData data = new DynamicInstrumentationRequestData(
                    deviceConfig.getTestName(),
                    Long.toString(appRunnerId),
                    Long.toString(appId),
                    deviceConfig.getDataCenterId(),
                    deviceNameQuery,
                    deviceConfig.getPlatformVersion(),
                    deviceConfig.isPrivateDevicesOnly(),
                    deviceConfig.isTabletOnly(),
                    deviceConfig.isPhoneOnly(),
                    deviceConfig.getTunnelIdentifier(),
                    deviceConfig.getOptions().stream().collect(Collectors.toMap(EnvPair::getKey, EnvPair::getValue)),
                    null,
                    deviceConfig.isWithOrchestrator());
            return TestRunner.startAndroidResponse(client, apiKey, data);
        }
    }

    @Override
    public void close() throws IOException {
        // shutdown neither waits for nor interrupts running jobs; it only stops new submissions.
        client.close();
        testRunnerExecutor.shutdown();
    }
}
