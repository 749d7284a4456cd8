/*
 * Parses the arguments into one of three commands, turns that command's options into a Config
 * through ConfigBuilder, and hands the Config with the API key to a runner picked by the Config's
 * test framework. The runner's boolean result becomes the exit status; a parse error, a missing
 * command, an invalid config file or an IOException each give 1.
 */
package com.saucelabs;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.ParameterException;
import com.saucelabs.commands.Command;
import com.saucelabs.commands.ConfigCommand;
import com.saucelabs.config.Config;
import com.saucelabs.config.ConfigBuilder;
import com.saucelabs.config.InvalidConfigException;
import com.saucelabs.runners.InstrumentationTestRunner;
import com.saucelabs.runners.TestRunner;
import com.saucelabs.runners.XcuiTestRunner;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.testobject.api.TestObjectClient;

/**
 * The start: parses the command, builds its Config and runs the runner of its test framework.
 */
public class Main {

    private static final Logger log = LoggerFactory.getLogger(Main.class);

    public static void main(String[] args) {
        // run is kept apart from exit so that callers such as JobsTest can take the status without
        // ending the JVM.
        System.exit(run(args));
    }

    /**
     * Returns the exit status: 0 only when the tests passed on every device.
     */
    public static int run(String... args) {
        // xcuitest and espresso share the Command option class but need their own instances, since
        // JCommander fills only the object of the command that was named.
        Command xcuitest = new Command();
        Command espresso = new Command();
        ConfigCommand configCommand = new ConfigCommand();
        JCommander jCommander = JCommander.newBuilder()
            .programName("java -jar device-test-runner.jar")
            .addCommand("xcuitest", xcuitest)
            .addCommand("espresso", espresso)
            .addCommand("config", configCommand)
            .build();
        try {
            jCommander.parse(args);
        } catch (ParameterException e) {
            log.error(e.getMessage());
            jCommander.usage();
            return 1;
        }
        // Null when the arguments named no command, for example an empty argument list.
        String command = jCommander.getParsedCommand();
        if (command == null) {
            log.error("No command given.");
            jCommander.usage();
            return 1;
        }

        ConfigBuilder configBuilder = new ConfigBuilder();
        Config config;
        ApiKey apiKey;
        if (command.equals("xcuitest")) {
            config = configBuilder.buildXCUITestCommandLineConfig(xcuitest);
            apiKey = new ApiKey(xcuitest.getApiKey());
        } else if (command.equals("espresso")) {
            config = configBuilder.buildEspressoCommandLineConfig(espresso);
            apiKey = new ApiKey(espresso.getApiKey());
        } else {
            // Only "config" reaches this branch, as it is the one other registered command.
            try {
                config = configBuilder.buildFileConfig(configCommand);
            } catch (InvalidConfigException e) {
                // The cause's text is appended in brackets when present, for example a YAML
                // mapping error under the file-level message.
                log.error(e.getCause() == null ? e.getMessage() : e.getMessage() + " (" + e.getCause().getMessage() + ")");
                return 1;
            }
            apiKey = new ApiKey(configCommand.getApiKey());
        }

        TestObjectClient client = TestRunner.createClient(config.getBaseUrl());
        // The runner follows the Config's testFramework, not the command name, so a config file
        // naming xcuitest also gets XcuiTestRunner. Try-with-resources closes the runner on every
        // path.
        try (TestRunner runner = config.getTestFramework().equals("xcuitest")
                ? new XcuiTestRunner(client) : new InstrumentationTestRunner(client)) {
            return runner.run(config, apiKey) ? 0 : 1;
        } catch (IOException e) {
            log.error(e.getMessage());
            return 1;
        }
    }
}
