/*
 * Stand-in for the remote real-device cloud, which can't be had here. It serves, on 127.0.0.1,
 * the REST calls that TestObjectClient in stubs/ makes, keeps uploads and reports in memory and
 * runs nothing on any device: every run it starts passes, with test cases named from the request.
 * Start: java -cp target/device-test-runner.jar standin.DeviceCloudStandIn PORT
 */
package standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class DeviceCloudStandIn {

    private final HttpServer server;
    private final ObjectMapper mapper = new ObjectMapper();
    private final AtomicLong ids = new AtomicLong(1000);
    private final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> reports = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> reportFetches = new ConcurrentHashMap<>();

    public DeviceCloudStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        DeviceCloudStandIn standIn = new DeviceCloudStandIn(Integer.parseInt(args[0]));
        System.out.println("Device cloud stand-in listening on http://localhost:" + standIn.start() + "/api/rest/");
    }

    /**
     * Returns the port it listens on.
     */
    public int start() {
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Requests are matched on the end of the path, so any base path serves:
     * POST .../storage/upload/KIND, POST .../runs/FRAMEWORK, GET .../reports/ID[/junit].
     */
    private void handle(HttpExchange exchange) throws IOException {
        try {
            String apiKey = exchange.getRequestHeaders().getFirst("X-Api-Key");
            List<String> path = new ArrayList<>(Arrays.asList(exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/+")));
            int n = path.size();
            boolean post = exchange.getRequestMethod().equals("POST");
            // Any non-empty key is accepted and never matched to an account, unlike the real
            // cloud, which refuses keys it does not know.
            if (apiKey == null || apiKey.isEmpty()) {
                sendError(exchange, 401, "An API key is required.");
            } else if (post && n >= 2 && path.get(n - 2).equals("upload")) {
                upload(exchange);
            } else if (post && n >= 2 && path.get(n - 2).equals("runs")) {
                String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/" + String.join("/", path.subList(0, n - 2));
                startRun(exchange, base);
            } else if (!post && n >= 2 && path.get(n - 2).equals("reports")) {
                report(exchange, path.get(n - 1));
            } else if (!post && n >= 3 && path.get(n - 3).equals("reports") && path.get(n - 1).equals("junit")) {
                junit(exchange, path.get(n - 2));
            } else {
                sendError(exchange, 404, "No such resource: " + exchange.getRequestURI().getPath());
            }
        } catch (Exception e) {
            sendError(exchange, 500, e.toString());
        } finally {
            exchange.close();
        }
    }

    private void upload(HttpExchange exchange) throws IOException {
        byte[] file = exchange.getRequestBody().readAllBytes();
        if (file.length == 0) {
            sendError(exchange, 400, "The uploaded file is empty.");
            return;
        }
        long id = ids.incrementAndGet();
        uploads.put(Long.toString(id), file);
        sendJson(exchange, 200, Map.of("id", id));
    }

    /**
     * Refuses ids it has not stored; else stores the finished report that later fetches answer.
     */
    @SuppressWarnings("unchecked")
    private void startRun(HttpExchange exchange, String base) throws IOException {
        // Only appId, testRunnerId, testName and testsToRun are read from the body; the device id
        // or device filters, data center, tunnel, options and orchestrator flag are ignored,
        // whereas the real cloud chooses the device and sets up the run from them.
        Map<String, Object> request = mapper.readValue(exchange.getRequestBody(), Map.class);
        for (String idField : new String[] {"appId", "testRunnerId"}) {
            if (!uploads.containsKey(String.valueOf(request.get(idField)))) {
                sendError(exchange, 400, "No upload with the " + idField + " " + request.get(idField) + " is known.");
                return;
            }
        }
        long id = ids.incrementAndGet();
        String testName = request.get("testName") != null ? (String) request.get("testName") : "test";
        Map<String, List<Map<String, Object>>> casesByClass = new LinkedHashMap<>();
        List<Map<String, String>> testsToRun = (List<Map<String, String>>) request.get("testsToRun");
        if (testsToRun == null) {
            casesByClass.put(testName, new ArrayList<>(List.of(testCase(testName))));
        } else {
            for (Map<String, String> test : testsToRun) {
                String method = test.get("testMethod") != null ? test.get("testMethod") : test.get("testClass");
                casesByClass.computeIfAbsent(test.get("testClass"), name -> new ArrayList<>()).add(testCase(method));
            }
        }
        List<Map<String, Object>> groups = new ArrayList<>();
        casesByClass.forEach((className, cases) -> groups.add(Map.of("className", className, "testCases", cases)));

        Map<String, Object> report = new LinkedHashMap<>();
        report.put("id", id);
        report.put("status", "SUCCESS");
        report.put("videoId", "video-" + id);
        // The project path is fixed to owner/project whatever key started the run, where the real
        // cloud names the owner and project the report belongs to.
        report.put("projectPath", Map.of("first", "owner", "second", "project"));
        report.put("testCaseGroups", groups);
        reports.put(Long.toString(id), report);
        reportFetches.put(Long.toString(id), new AtomicInteger());
        sendJson(exchange, 200, Map.of("testReportId", id, "testReportUrl", base + "/reports/" + id));
    }

    private static Map<String, Object> testCase(String methodName) {
        // The start time is the moment of the start request and the duration is always 0, not
        // values measured from a test that ran.
        return Map.of("methodName", methodName, "status", "SUCCESS", "startTime", System.currentTimeMillis(), "duration", 0);
    }

    /**
     * The first fetch of a report answers RUNNING, later ones the finished report.
     */
    private void report(HttpExchange exchange, String id) throws IOException {
        Map<String, Object> report = reports.get(id);
        if (report == null) {
            sendError(exchange, 404, "No test report " + id + " is known.");
        } else if (reportFetches.get(id).getAndIncrement() == 0) {
            sendJson(exchange, 200, Map.of("id", report.get("id"), "status", "RUNNING"));
        } else {
            sendJson(exchange, 200, report);
        }
    }

    @SuppressWarnings("unchecked")
    private void junit(HttpExchange exchange, String id) throws IOException {
        Map<String, Object> report = reports.get(id);
        if (report == null) {
            sendError(exchange, 404, "No test report " + id + " is known.");
            return;
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<testsuites>\n");
        for (Map<String, Object> group : (List<Map<String, Object>>) report.get("testCaseGroups")) {
            List<Map<String, Object>> cases = (List<Map<String, Object>>) group.get("testCases");
            String className = escape((String) group.get("className"));
            xml.append(String.format("  <testsuite name=\"%s\" tests=\"%d\" failures=\"0\">%n", className, cases.size()));
            for (Map<String, Object> testCase : cases) {
                xml.append(String.format("    <testcase classname=\"%s\" name=\"%s\" time=\"0\"/>%n",
                    className, escape((String) testCase.get("methodName"))));
            }
            xml.append("  </testsuite>\n");
        }
        send(exchange, 200, "application/xml", xml.append("</testsuites>\n").toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private void sendError(HttpExchange exchange, int status, String error) throws IOException {
        sendJson(exchange, status, Map.of("error", error));
    }

    private void sendJson(HttpExchange exchange, int status, Object body) throws IOException {
        send(exchange, status, "application/json", mapper.writeValueAsBytes(body));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }
}
