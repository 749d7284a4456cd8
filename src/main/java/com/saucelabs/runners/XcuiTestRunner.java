/*
 * Runs XCUITest suites for iOS. It follows the same pipeline as the Android runner: resolve the
 * runner and app ids, submit one job per device to the executor, then wait on every future and
 * combine the results. The difference is upload: a path may also point to a .app bundle, which is
 * zipped into a temporary .ipa, and each .ipa is checked by IpaValidator before upload. Validation
 * or packaging failures end the JVM with status 1. close closes the client and stops the executor,
 * so run cannot submit jobs afterwards.
 */
package com.saucelabs.runners;

import com.saucelabs.ApiKey;
import com.saucelabs.VersionReader;
import com.saucelabs.config.Config;
import com.saucelabs.config.DeviceConfig;
import com.saucelabs.config.EnvPair;
import com.saucelabs.ipa.Archiver;
import com.saucelabs.ipa.IpaValidator;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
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

public class XcuiTestRunner implements TestRunner {
    private static final Logger log = LoggerFactory.getLogger(XcuiTestRunner.class);
    /**
     * Executes the per-device jobs; the single-argument constructor supplies a cached pool, so all
     * devices run in parallel.
     */
    private final ExecutorService testRunnerExecutor;
    private final TestObjectClient client;

    public XcuiTestRunner(TestObjectClient client, ExecutorService testRunnerExecutor) {
        this.client = client;
        this.testRunnerExecutor = testRunnerExecutor;
    }

    public XcuiTestRunner(TestObjectClient client) {
        this(client, Executors.newCachedThreadPool());
    }

    @Override
    public boolean run(Config config, ApiKey apiKey) {
        log.info("XCUITestRunner {} initialized.",  VersionReader.readAppVersion());

        // The 0 only satisfies definite assignment; a failed upload exits the JVM before the value
        // is read.
        long appRunnerId = 0;
        try {
            appRunnerId = uploadRunner(config, client, apiKey);
        } catch (InvalidUserInputServerException e) {
            log.error("Problem uploading the runner IPA: " + e.getMessage());
            System.exit(1);
        }

        long appId = 0;
        try {
            appId = uploadApp(config, client, apiKey);
        } catch (InvalidUserInputServerException e) {
            log.error("Problem uploading the app IPA: " + e.getMessage());
            System.exit(1);
        }

        if (config.getJunitXmlPath() == null) {
          log.info("No XML Path specified, will append JUnit Report to Console.");
        }
        log.info("Starting the tests...");
        List<Future<Boolean>> runningTestJobs = new LinkedList<>();
        // Every job is submitted before any is awaited; with no devices configured, run returns
        // true.
        for (DeviceConfig deviceConfig : config.getDevices()) {
          runningTestJobs.add(subTestAndWaitJob(config, deviceConfig, appRunnerId, appId, apiKey));
        }
        boolean testRunSuccessful = true;

        // Waits on each future in turn even after a failure; a thrown exception arrives wrapped
        // and marks the run failed.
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
     * Same steps as the Android job, except that the run is started through startXcuitest and the
     * XCUITest endpoint.
     */
    private Future<Boolean> subTestAndWaitJob(Config config, DeviceConfig deviceConfig,
                                              long appRunnerId, long appId, ApiKey apiKey) {
        return testRunnerExecutor.submit(() -> {
            StartInstrumentationResponse testResponse = startXcuitest(deviceConfig, appRunnerId, appId, apiKey);
            log.info("TestReportId: {} is started. Will wait for completion", testResponse.getTestReportId());

            InstrumentationReport testReport = null;
            try {
                testReport = TestRunner.waitForTestReportToComplete(client, apiKey, testResponse.getTestReportId(), config.getTimeout(), config.getCheckFrequency());
            } catch (TimeoutException exc) {
                // Only the timeout message survives; run sees this exception wrapped and counts
                // the device as failed.
                throw new RuntimeException(exc.getMessage());
            }
            String xml = TestRunner.downloadJunitXml(client, apiKey, testReport);

            if (config.getJunitXmlPath() == null) {
              log.info(xml);
            } else {
              // Project path ("user", "project") with report id 42 gives "user-project-42.xml" in
              // the configured folder.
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
     * A numeric path is returned at once as an existing server id, skipping packaging, validation
     * and the id log line. Otherwise a path that Archiver.isAppPackage accepts is zipped first,
     * and appPath is switched to the temporary .ipa, so validation and upload both use the
     * archive.
     */
    private long uploadApp(Config config, TestObjectClient client, ApiKey apiKey) throws InvalidUserInputServerException {
        String appPath = config.getApplicationPath();
        OptionalLong pathIsId = TestRunner.parseIfPathIsId(appPath);
        if (pathIsId.isPresent()) {
            return pathIsId.getAsLong();
        }
        if (Archiver.isAppPackage(appPath)) {
          try {
            Path tempFile = createIpaArchive(Paths.get(appPath));
            appPath = tempFile.toAbsolutePath().toString();
          } catch (IOException e) {
            log.error("Can't create .ipa archive from the .app package: {}", e.getMessage());
            // Exits at once, because a failed archive would leave appPath still pointing at the
            // unzipped bundle.
            System.exit(1);
          }
        }
        // The validator is built with false here and with true for the runner in uploadRunner.
        IpaValidator ipaValidator = new IpaValidator(false);
        try {
          ipaValidator.validate(new File(appPath));
        } catch (IpaValidator.CouldNotParseIpaException exception) {
          log.error("Basic validation for the application .ipa file failed: " + exception.getMessage());
          System.exit(1);
        }

        log.info("Uploading the application under test");
        long appId =  TestRunner.uploadAppIpa(client, apiKey, appPath);
        log.info("Application under test id: " + appId);
        return appId;
    }

    /**
     * Same flow as uploadApp, but Archiver.isTestRunnerAppPackage decides whether to zip, and the
     * validator is built with true.
     */
    private long uploadRunner(Config config, TestObjectClient client, ApiKey apiKey) throws InvalidUserInputServerException {
        String runnerPath = config.getTestRunnerPath();
        OptionalLong pathIsId = TestRunner.parseIfPathIsId(runnerPath);
        if (pathIsId.isPresent()) {
            return pathIsId.getAsLong();
        }

        if (Archiver.isTestRunnerAppPackage(runnerPath)) {
          try {
            Path tempFile = createIpaArchive(Paths.get(runnerPath));
            runnerPath = tempFile.toAbsolutePath().toString();
          } catch (IOException e) {
            log.error("Can't create .ipa archive from the .app package: {}", e.getMessage());
            System.exit(1);
          }
        }

        // Any path reaching this point, whether a supplied .ipa or a freshly made archive, is
        // validated before upload.
        IpaValidator ipaValidator = new IpaValidator(true);
        try {
          ipaValidator.validate(new File(runnerPath));
        } catch (IpaValidator.CouldNotParseIpaException exception) {
          log.error("Basic validation for the test runner .ipa file failed: " + exception.getMessage());
          System.exit(1);
        }

        log.info("Uploading the runner application");
        long appRunnerId = TestRunner.uploadRunnerIpa(client, apiKey, runnerPath);
        log.info("Runner application id: " + appRunnerId);
        return appRunnerId;
    }

    /**
     * Both request types carry getTestsToRun, so a test subset can be chosen. The static request
     * always passes false in the last slot, while the dynamic one passes isWithOrchestrator.
     * Options go through Collectors.toMap, so a duplicate key throws and fails only this device's
     * job.
     */
    private StartInstrumentationResponse startXcuitest(DeviceConfig deviceConfig, long appRunnerId, long appId, ApiKey apiKey) {
        if (deviceConfig.shouldUseStaticDevice()) {
            StaticInstrumentationRequestData data = new StaticInstrumentationRequestData(
                    deviceConfig.getTestName(),
                    Long.toString(appRunnerId),
                    Long.toString(appId),
                    deviceConfig.getDataCenterId(),
                    deviceConfig.getDeviceDescriptorId(),
                    deviceConfig.getTunnelIdentifier(),
                    deviceConfig.getOptions().stream().collect(Collectors.toMap(EnvPair::getKey, EnvPair::getValue)),
                    deviceConfig.getTestsToRun(),
                    false);
            return TestRunner.startXcuiTestResponse(client, apiKey, data);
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
                    deviceConfig.getTestsToRun(),
                    deviceConfig.isWithOrchestrator());
            return TestRunner.startXcuiTestResponse(client, apiKey, data);
        }
    }

    /**
     * For "MyApp.app" the prefix is "MyApp-", so the archive is created as MyApp-<random>.ipa in
     * the default temp folder. The file exists, empty, before Archiver writes into it.
     * deleteOnExit removes it at normal JVM termination, which includes the System.exit calls in
     * this class.
     */
    private Path createIpaArchive(Path appPackage) throws IOException {
      Path tempFile = Files.createTempFile(getAppName(appPackage) + "-", ".ipa");
      tempFile.toFile().deleteOnExit();
      Archiver archiver = new Archiver(tempFile, appPackage);
      archiver.createZip();
      return tempFile;
    }

    /**
     * Drops the last four characters on the assumption of a ".app" suffix, which is not checked:
     * "Runner.app" becomes "Runner". Names of four characters or fewer come back unchanged.
     */
    private String getAppName(Path path) {
      String appPackage = path.toFile().getName();
      if (appPackage.length() <= 4) {
        return appPackage;
      }
      return appPackage.substring(0, appPackage.length() - 4);
    }


  @Override
  public void close() throws IOException {
    // The client is closed first; shutdown then refuses new jobs but neither waits for nor
    // interrupts running ones.
    client.close();
    testRunnerExecutor.shutdown();
  }

}
