// Stand-in for the outside weather API that WeatherService calls (GET /v1/forecast with latitude,
// longitude and current=...). It answers from a CSV file of places: the place nearest to the asked
// coordinates (great-circle distance) gives its current values. Requests it can't answer get 400.
// Run: java stubs/servers/stubserver/WeatherServer.java <port> stubs/servers/weather-places.csv
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The server reads the places file once in start and answers every request from that fixed list,
 * so the same coordinates always give the same values, unlike a live forecast. The reply holds
 * only latitude, longitude and the asked current values.
 */
public class WeatherServer {

    private static final List<String> SERVED = List.of(
            "temperature_2m", "relative_humidity_2m", "weather_code", "wind_speed_10m");

    /** One row of the places file; values holds the SERVED columns as written in the file. */
    private record Place(double lat, double lon, Map<String, String> values) {}

    public static HttpServer start(int port, Path placesCsv) throws IOException {
        List<Place> places = loadPlaces(placesCsv);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange, places);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("Weather stand-in listening on port " + server.getAddress().getPort());
    }

    private static List<Place> loadPlaces(Path csv) throws IOException {
        List<String> lines = Files.readAllLines(csv, StandardCharsets.UTF_8);
        List<String> header = List.of(lines.get(0).split(","));
        List<Place> places = new ArrayList<>();
        for (String line : lines.subList(1, lines.size())) {
            if (line.isBlank()) continue;
            String[] cells = line.split(",");
            Map<String, String> values = new HashMap<>();
            for (String name : SERVED) {
                String cell = cells[header.indexOf(name)].trim();
                Double.parseDouble(cell); // a non-numeric cell fails at start, not in a reply
                values.put(name, cell);
            }
            places.add(new Place(Double.parseDouble(cells[header.indexOf("lat")]),
                    Double.parseDouble(cells[header.indexOf("lon")]), values));
        }
        return places;
    }

    private static void handle(HttpExchange exchange, List<Place> places) throws IOException {
        if (!"GET".equals(exchange.getRequestMethod())
                || !"/v1/forecast".equals(exchange.getRequestURI().getPath())) {
            reply(exchange, 400, error("Unknown request " + exchange.getRequestURI().getPath()));
            return;
        }
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        Double lat = parseCoordinate(query.get("latitude"), 90);
        Double lon = parseCoordinate(query.get("longitude"), 180);
        if (lat == null || lon == null) {
            reply(exchange, 400, error("latitude and longitude must be numbers within range"));
            return;
        }
        String current = query.get("current");
        if (current == null || current.isEmpty()) {
            reply(exchange, 400, error("current must list the variables to return"));
            return;
        }
        List<String> asked = List.of(current.split(","));
        for (String name : asked) {
            if (!SERVED.contains(name)) {
                reply(exchange, 400, error("Unsupported current variable " + name));
                return;
            }
        }
        Place nearest = places.get(0);
        for (Place place : places) {
            if (distanceKm(lat, lon, place.lat(), place.lon()) < distanceKm(lat, lon, nearest.lat(), nearest.lon())) {
                nearest = place;
            }
        }
        StringBuilder json = new StringBuilder(String.format(Locale.US,
                "{\"latitude\":%s,\"longitude\":%s,\"current\":{", nearest.lat(), nearest.lon()));
        for (int i = 0; i < asked.size(); i++) {
            if (i > 0) json.append(',');
            json.append('"').append(asked.get(i)).append("\":").append(nearest.values().get(asked.get(i)));
        }
        reply(exchange, 200, json.append("}}").toString());
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery == null) return query;
        for (String pair : rawQuery.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    /** Null when the value is missing, not a finite number or outside -limit..limit. */
    private static Double parseCoordinate(String value, double limit) {
        if (value == null) return null;
        try {
            double d = Double.parseDouble(value);
            return Double.isFinite(d) && Math.abs(d) <= limit ? d : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Haversine distance on a sphere of the Earth's mean radius. */
    private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 6371.0 * Math.asin(Math.min(1.0, Math.sqrt(a)));
    }

    /** The reason may hold decoded request text, so every character outside plain ASCII is escaped. */
    private static String error(String reason) {
        StringBuilder json = new StringBuilder("{\"error\":true,\"reason\":\"");
        for (char c : reason.toCharArray()) {
            if (c < 0x20 || c > 0x7e || c == '"' || c == '\\') json.append(String.format("\\u%04x", (int) c));
            else json.append(c);
        }
        return json.append("\"}").toString();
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
