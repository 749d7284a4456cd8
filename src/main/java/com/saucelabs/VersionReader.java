/*
 * Loads the version.properties classpath resource and returns its version key, or "unknown" when
 * the resource is absent, the key is missing or reading fails.
 */
package com.saucelabs;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads the project's version from version.properties, which the build fills in.
 */
public class VersionReader {

    public static String readAppVersion() {
        Properties properties = new Properties();
        try (InputStream input = VersionReader.class.getResourceAsStream("/version.properties")) {
            if (input != null) {
                properties.load(input);
            }
        } catch (IOException e) {
            return "unknown";
        }
        return properties.getProperty("version", "unknown");
    }
}
