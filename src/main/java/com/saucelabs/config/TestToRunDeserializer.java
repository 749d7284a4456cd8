/*
 * Turns one YAML test entry, such as a mapping with "testClass" and optional "testMethod", into a
 * TestToRun. ConfigBuilder registers this reader when it parses config files.
 */
package com.saucelabs.config;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;

import org.testobject.rest.api.model.TestToRun;

public class TestToRunDeserializer extends StdDeserializer<TestToRun> {

    /**
     * ConfigBuilder uses this no-argument form, which passes null as the handled class to the base
     * constructor.
     */
    public TestToRunDeserializer() {
        this(null);
    }

    public TestToRunDeserializer(Class<?> vc) {
        super(vc);
    }

    @Override
    public TestToRun deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
        // Reading the whole entry as a tree lets the fields be looked up by name in any order.
        JsonNode node = jp.getCodec().readTree(jp);
        JsonNode testClassNode = node.get("testClass");
        // testClass is required. The IOException is caught in ConfigBuilder and reported as
        // InvalidConfigException.
        if (testClassNode == null) {
            throw new IOException("Field 'testClass' not found");
        }
        String testClass = testClassNode.asText();

        JsonNode testMethodNode = node.get("testMethod");
        // testMethod is optional and stays null when the key is absent.
        String testMethod = null;
        if (testMethodNode != null) {
            testMethod = testMethodNode.asText();
        }

        return new TestToRun(testClass, testMethod);
    }
}
