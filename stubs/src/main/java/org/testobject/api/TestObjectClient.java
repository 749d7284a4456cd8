/*
 * Replacement, written for this project, for TestObjectClient of the org.testobject client
 * library: a JAX-RS (Jersey) client of the device cloud's REST API, sending the API key in the
 * X-Api-Key header of every request. DeviceCloudStandIn in stubs/ serves the same API.
 */
package org.testobject.api;

import java.io.Closeable;
import java.io.File;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.client.ClientProperties;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.testobject.rest.api.model.DynamicInstrumentationRequestData;
import org.testobject.rest.api.model.InstrumentationReport;
import org.testobject.rest.api.model.StartInstrumentationResponse;
import org.testobject.rest.api.model.StaticInstrumentationRequestData;

public class TestObjectClient implements Closeable {

    /**
     * A report in this status is not finished yet.
     */
    private static final String RUNNING = "RUNNING";

    private final Client client;
    private final WebTarget baseTarget;

    public static class Factory {

        /**
         * With non-null proxy settings every request goes through that HTTP proxy.
         */
        public static TestObjectClient create(String baseUrl, ProxySettings proxySettings) {
            return new TestObjectClient(baseUrl, proxySettings);
        }
    }

    private TestObjectClient(String baseUrl, ProxySettings proxySettings) {
        ClientConfig config = new ClientConfig().register(JacksonFeature.class);
        if (proxySettings != null) {
            config.property(ClientProperties.PROXY_URI, "http://" + proxySettings.getHost() + ":" + proxySettings.getPort());
            config.property(ClientProperties.PROXY_USERNAME, proxySettings.getUsername());
            config.property(ClientProperties.PROXY_PASSWORD, proxySettings.getPassword());
        }
        client = ClientBuilder.newClient(config);
        baseTarget = client.target(baseUrl);
    }

    public long uploadAppApk(String apiKey, File file) throws InvalidUserInputServerException {
        return upload(apiKey, "app-apk", file);
    }

    public long uploadRunnerApk(String apiKey, File file) throws InvalidUserInputServerException {
        return upload(apiKey, "runner-apk", file);
    }

    public long uploadAppIpa(String apiKey, File file) throws InvalidUserInputServerException {
        return upload(apiKey, "app-ipa", file);
    }

    public long uploadRunnerIpa(String apiKey, File file) throws InvalidUserInputServerException {
        return upload(apiKey, "runner-ipa", file);
    }

    /**
     * Returns the id the server gives the file. A 4xx answer throws with the server's error text.
     */
    private long upload(String apiKey, String kind, File file) throws InvalidUserInputServerException {
        Response response = request(apiKey, "storage", "upload", kind)
            .post(Entity.entity(file, MediaType.APPLICATION_OCTET_STREAM_TYPE));
        Map<String, Object> body = response.readEntity(new GenericType<Map<String, Object>>() {
        });
        if (response.getStatusInfo().getFamily() == Response.Status.Family.CLIENT_ERROR) {
            throw new InvalidUserInputServerException(String.valueOf(body.get("error")));
        }
        if (response.getStatusInfo().getFamily() != Response.Status.Family.SUCCESSFUL) {
            throw new WebApplicationException(String.valueOf(body.get("error")), response.getStatus());
        }
        return ((Number) body.get("id")).longValue();
    }

    public StartInstrumentationResponse startAndroidSuite(String apiKey, StaticInstrumentationRequestData data) {
        return start(apiKey, "android", data);
    }

    public StartInstrumentationResponse startAndroidSuite(String apiKey, DynamicInstrumentationRequestData data) {
        return start(apiKey, "android", data);
    }

    public StartInstrumentationResponse startXcuiTestSuite(String apiKey, StaticInstrumentationRequestData data) {
        return start(apiKey, "xcuitest", data);
    }

    public StartInstrumentationResponse startXcuiTestSuite(String apiKey, DynamicInstrumentationRequestData data) {
        return start(apiKey, "xcuitest", data);
    }

    /**
     * An error answer throws WebApplicationException with the server's response.
     */
    private StartInstrumentationResponse start(String apiKey, String framework, Object data) {
        return request(apiKey, "runs", framework).post(Entity.json(data), StartInstrumentationResponse.class);
    }

    /**
     * Fetches the report every sleepMs until it is no longer RUNNING.
     */
    public InstrumentationReport waitForInstrumentationReport(String apiKey, long reportId, long timeoutMs, long sleepMs)
            throws TimeoutException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            InstrumentationReport report = request(apiKey, "reports", Long.toString(reportId)).get(InstrumentationReport.class);
            if (!RUNNING.equals(report.getStatus())) {
                return report;
            }
            if (System.currentTimeMillis() + sleepMs > deadline) {
                throw new TimeoutException("Test report " + reportId + " did not finish within " + timeoutMs + " ms");
            }
            try {
                TimeUnit.MILLISECONDS.sleep(sleepMs);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            }
        }
    }

    public String readJunitReport(String apiKey, long reportId) {
        return request(apiKey, "reports", Long.toString(reportId), "junit").get(String.class);
    }

    private Invocation.Builder request(String apiKey, String... path) {
        WebTarget target = baseTarget;
        for (String part : path) {
            target = target.path(part);
        }
        return target.request().header("X-Api-Key", apiKey);
    }

    @Override
    public void close() {
        client.close();
    }
}
