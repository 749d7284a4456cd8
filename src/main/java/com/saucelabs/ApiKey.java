package com.saucelabs;

/**
 * The user's API key for the device cloud, sent with every request.
 */
public class ApiKey {

    private final String value;

    /**
     * From --apikey, which JCommander requires, so Main never passes null.
     */
    public ApiKey(String value) {
        this.value = value;
    }

    public String getStringValue() {
        return value;
    }
}
