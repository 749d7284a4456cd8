package com.saucelabs.config;

/**
 * A config file that can't be read or fails ConfigValidator's checks.
 */
public class InvalidConfigException extends Exception {

    public InvalidConfigException(String message) {
        super(message);
    }

    /**
     * Main logs this exception's message followed by the cause's, such as a YAML parse error.
     */
    public InvalidConfigException(String message, Throwable cause) {
        super(message, cause);
    }
}
