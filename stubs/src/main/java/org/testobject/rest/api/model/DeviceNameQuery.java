/*
 * Replacement, written for this project, for DeviceNameQuery of the org.testobject client library:
 * the name pattern of the devices a run may choose from, sent as plain text.
 */
package org.testobject.rest.api.model;

import com.fasterxml.jackson.annotation.JsonValue;

public class DeviceNameQuery {

    @JsonValue
    private final String query;

    public DeviceNameQuery(String query) {
        this.query = query;
    }
}
