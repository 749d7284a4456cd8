/*
 * Replacement, written for this project, for ProxySettings of the org.testobject client library:
 * the HTTP proxy that TestObjectClient sends its requests through.
 */
package org.testobject.api;

public class ProxySettings {

    private final String host;
    private final int port;
    private final String username;
    private final String password;

    public ProxySettings(String host, int port, String username, String password) {
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
