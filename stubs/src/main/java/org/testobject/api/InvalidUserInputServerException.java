/*
 * Replacement, written for this project, for InvalidUserInputServerException of the org.testobject
 * client library: the device cloud refused an upload, with the server's error text as message.
 */
package org.testobject.api;

public class InvalidUserInputServerException extends Exception {

    public InvalidUserInputServerException(String message) {
        super(message);
    }
}
