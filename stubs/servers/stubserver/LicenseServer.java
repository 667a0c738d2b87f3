// Stand-in for the outside license server that LicenseManager calls (POST of a JSON object whose
// "action" names the call). It refuses every license action: check_trial answers that no trial is
// active, and activate, verify and deactivate fail with an error. check_update answers the latest
// version, download URL, size, features (and requirements) given to it at start. Requests that are
// not a JSON object, lack a field the action needs or name an unknown action get 400.
// Run: java stubs/servers/stubserver/LicenseServer.java <port> <latestVersion> <downloadUrl> <fileSize> <features> [minRequirements]
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LicenseServer {

    /** The fields LicenseManager sends with each action; a request missing one is malformed. */
    private static final Map<String, List<String>> REQUIRED = Map.of(
            "check_trial", List.of("app_slug", "device_id"),
            "activate", List.of("app_slug", "license_key", "device_id"),
            "verify", List.of("app_slug", "license_key", "device_id"),
            "deactivate", List.of("license_key", "device_id"),
            "check_update", List.of("app_slug", "app_name"));

    public static HttpServer start(int port, String latestVersion, String downloadUrl, String fileSize,
                                   String features) throws IOException {
        return start(port, latestVersion, downloadUrl, fileSize, features, "");
    }

    public static HttpServer start(int port, String latestVersion, String downloadUrl, String fileSize,
                                   String features, String minRequirements) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange, latestVersion, downloadUrl, fileSize, features, minRequirements);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args[1], args[2], args[3], args[4],
                args.length > 5 ? args[5] : "");
        System.out.println("License stand-in listening on port " + server.getAddress().getPort());
    }

    private static void handle(HttpExchange exchange, String latestVersion, String downloadUrl, String fileSize,
                               String features, String minRequirements) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            reply(exchange, 400, refusal("Only POST requests are served."));
            return;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        String action;
        try {
            action = body.startsWith("{") && body.endsWith("}") ? field(body, "action") : null;
            if (action == null || !REQUIRED.containsKey(action)) {
                reply(exchange, 400, refusal(action == null ? "Malformed request: no action." : "Unknown action " + action + "."));
                return;
            }
            for (String name : REQUIRED.get(action)) {
                if (field(body, name) == null) {
                    reply(exchange, 400, refusal("Malformed request: " + action + " needs " + name + "."));
                    return;
                }
            }
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            reply(exchange, 400, refusal("Malformed request: bad string escape."));
            return;
        }
        switch (action) {
            // The expiry is now, so the app's offline rules also find the trial over afterwards.
            case "check_trial" -> reply(exchange, 200, "{\"trial_active\":false,\"days_left\":0,\"message\":"
                    + quote("No free trial is available for this device.")
                    + ",\"trial_expires_epoch\":" + System.currentTimeMillis() + "}");
            case "activate" -> reply(exchange, 200, refusal("License key is not valid for this app."));
            // UNBOUND makes LicenseManager drop a locally stored activation; without a status it
            // would keep trusting it.
            case "verify" -> reply(exchange, 200, "{\"success\":false,\"status\":\"UNBOUND\",\"error\":"
                    + quote("This device is not bound to a license.") + "}");
            case "deactivate" -> reply(exchange, 200, refusal("This device is not bound to a license."));
            default -> reply(exchange, 200, "{\"success\":true"
                    + ",\"app_name\":" + quote(field(body, "app_name"))
                    + ",\"latest_version\":" + quote(latestVersion)
                    + ",\"download_url\":" + quote(downloadUrl)
                    + ",\"file_size\":" + quote(fileSize)
                    + ",\"features\":" + quote(features)
                    + ",\"min_requirements\":" + quote(minRequirements) + "}");
        }
    }

    /**
     * The decoded value of the first "name":"value" string pair, or null if absent; LicenseManager's
     * requests are flat objects of strings. A broken unicode escape throws.
     */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!m.find()) return null;
        String raw = m.group(1);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c != '\\') {
                out.append(c);
                continue;
            }
            char e = raw.charAt(++i);
            switch (e) {
                case 'n' -> out.append('\n');
                case 't' -> out.append('\t');
                case 'r' -> out.append('\r');
                case 'b' -> out.append('\b');
                case 'f' -> out.append('\f');
                case 'u' -> {
                    out.append((char) Integer.parseInt(raw.substring(i + 1, i + 5), 16));
                    i += 4;
                }
                default -> out.append(e);
            }
        }
        return out.toString();
    }

    private static String refusal(String error) {
        return "{\"success\":false,\"error\":" + quote(error) + "}";
    }

    /** A JSON string literal; the value may hold request text, so everything outside plain ASCII is escaped. */
    private static String quote(String value) {
        StringBuilder json = new StringBuilder("\"");
        for (char c : value.toCharArray()) {
            if (c < 0x20 || c > 0x7e || c == '"' || c == '\\') json.append(String.format("\\u%04x", (int) c));
            else json.append(c);
        }
        return json.append('"').toString();
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
