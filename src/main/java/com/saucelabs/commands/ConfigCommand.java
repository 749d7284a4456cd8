package com.saucelabs.commands;

import com.beust.jcommander.Parameter;
import com.beust.jcommander.Parameters;

/**
 * Options of the "config" command: the run is described by a YAML file.
 */
@Parameters(commandDescription = "Runs what a YAML config file describes")
public class ConfigCommand {

    /**
     * For config runs Main takes the API key from here, not from the YAML file.
     */
    @Parameter(names = "--apikey", description = "API key of the project", required = true)
    private String apiKey;

    @Parameter(names = "--path", description = "Path to the YAML config file", required = true)
    private String path;

    public String getApiKey() {
        return apiKey;
    }

    public String getPath() {
        return path;
    }
}
