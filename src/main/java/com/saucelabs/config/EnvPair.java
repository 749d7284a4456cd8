package com.saucelabs.config;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One entry of a device's "envs" list, given in YAML as "key" and "value", or on the command line
 * as "--e KEY VALUE".
 */
public class EnvPair {

    private final String key;
    private final String value;

    public EnvPair(@JsonProperty("key") String key, @JsonProperty("value") String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
