/*
 * Builds a Config from one of two sources. The first is parsed command-line options, which are
 * packed into exactly one DeviceConfig and tagged with a fixed framework name. The second is a
 * YAML file, which is parsed with Jackson using a custom reader for test entries and then checked
 * by ConfigValidator. Only the file path runs the validator, so command-line configs reach callers
 * unchecked. Defaults for check frequency, timeout and base URL come from the Config constructor
 * in both cases.
 */
package com.saucelabs.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.saucelabs.commands.Command;
import com.saucelabs.commands.ConfigCommand;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.testobject.rest.api.model.TestToRun;

public class ConfigBuilder {

    private static final Logger log = LoggerFactory.getLogger(ConfigBuilder.class);

    /**
     * Created once in the constructor and reused for every file this builder loads.
     */
    private ConfigValidator configValidator;

    public ConfigBuilder() {
        configValidator = new ConfigValidator();
    }

    /**
     * Copies every device-related option into a single device entry and fixes the framework to
     * "xcuitest". A null check frequency, timeout or base URL from the command line is replaced by
     * the Config defaults.
     */
    public Config buildXCUITestCommandLineConfig(Command commandLineArgs) {
        DeviceConfig deviceConfig = new DeviceConfig(
            commandLineArgs.getDeviceDescriptorId(),
            commandLineArgs.getDeviceNameQuery(),
            commandLineArgs.getPlatformVersion(),
            commandLineArgs.getPrivateDevicesOnly(),
            commandLineArgs.getTabletOnly(),
            commandLineArgs.getPhoneOnly(),
            commandLineArgs.getDataCenterId(),
            commandLineArgs.getTestName(),
            commandLineArgs.getTunnelIdentifier(),
            commandLineArgs.getParsedOptions(),
            commandLineArgs.getTestsToRun(),
            commandLineArgs.useTestOrchestrator());

        return new Config(
            "xcuitest",
            commandLineArgs.getApplicationPath(),
            commandLineArgs.getTestRunnerPath(),
            commandLineArgs.getCheckFrequency(),
            commandLineArgs.getTestTimeout(),
            commandLineArgs.getJunitXmlPath(),
            commandLineArgs.getBaseUrl(),
            Collections.singletonList(deviceConfig)
        );
    }

    /**
     * The same mapping as the XCUITest builder except that the framework is "espresso". A change
     * to the option list in one builder has to be mirrored in the other.
     */
    public Config buildEspressoCommandLineConfig(Command commandLineArgs) {
        DeviceConfig deviceConfig = new DeviceConfig(
            commandLineArgs.getDeviceDescriptorId(),
            commandLineArgs.getDeviceNameQuery(),
            commandLineArgs.getPlatformVersion(),
            commandLineArgs.getPrivateDevicesOnly(),
            commandLineArgs.getTabletOnly(),
            commandLineArgs.getPhoneOnly(),
            commandLineArgs.getDataCenterId(),
            commandLineArgs.getTestName(),
            commandLineArgs.getTunnelIdentifier(),
            commandLineArgs.getParsedOptions(),
            commandLineArgs.getTestsToRun(),
            commandLineArgs.useTestOrchestrator());

        return new Config(
            "espresso",
            commandLineArgs.getApplicationPath(),
            commandLineArgs.getTestRunnerPath(),
            commandLineArgs.getCheckFrequency(),
            commandLineArgs.getTestTimeout(),
            commandLineArgs.getJunitXmlPath(),
            commandLineArgs.getBaseUrl(),
            Collections.singletonList(deviceConfig)
        );
    }

    /**
     * Reads the YAML at the path given on the command line, maps it onto Config and validates it
     * before returning. Any parse or validation problem is reported as InvalidConfigException.
     */
    public Config buildFileConfig(ConfigCommand commandLineArgs) throws InvalidConfigException {
        Path path = Paths.get(commandLineArgs.getPath());

        // A missing file ends the whole JVM with status 1 rather than throwing, so callers never
        // get control back in this case.
        if (!Files.exists(path)) {
            log.error("The --path argument is provided but it points to a non-existing path.");
            System.exit(1);
        }

        Config config;


        try (InputStream input = Files.newInputStream(path)) {
            // The YAML factory lets the mapper read YAML while using the same Jackson annotations
            // as on Config and DeviceConfig.
            ObjectMapper objectMapper = new ObjectMapper(new YAMLFactory());
            SimpleModule simpleModule = new SimpleModule();
            // The module is registered on this mapper only, so the custom test-entry reader
            // applies just to this one file read.
            simpleModule.addDeserializer(TestToRun.class, new TestToRunDeserializer());
            objectMapper.registerModule(simpleModule);
            config = objectMapper.readValue(input, Config.class);
        } catch (Exception e) {
            throw new InvalidConfigException("Failed to parse YAML from a config file: " + path.toString(), e);
        }

        // readValue can return null, for example for a document whose only content is a YAML null,
        // so this is reported as a parse failure too.
        if (config == null) {
            throw new InvalidConfigException("Failed to parse YAML from a config file: " + path.toString());
        }

        // Validation runs only after a successful parse. It throws on the first invalid field, so
        // the config is never returned half-checked.
        configValidator.validateConfig(config);

        return config;
    }
}
