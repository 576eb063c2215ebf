/*
 * Every path goes to one handler, which parses the data file again, picks search, nearest or
 * byCode by path, and sends the result as JSON with status 200. A null result gives 404: an
 * unknown path, no match for a code, a match without the asked part, or an empty list for nearest.
 * A missing q, lat or lon, a bad number or a malformed entry gives 400. Nearest compares squared
 * distances with the longitude gap scaled by the cosine of the latitude, so at latitude 60 one
 * degree of longitude counts as half a degree.
 */
package weatherserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;

/**
 * Stand-in for the weather data server, on loopback. It answers from a data file that is read on
 * every request, so a run changes what is served by writing the file:
 * {"locations": [{"LOCATION": {LocationModel keys}, "LAT": .., "LON": .., "FORECAST": {AWWeatherModel
 * keys}, "MINUTECAST": {MinuteCastModel keys}}]}
 * <ul>
 * <li>GET /locations?q=TEXT: the locations whose city starts with TEXT or whose postal code is TEXT
 * <li>GET /locations/nearest?lat=LAT&amp;lon=LON: the location nearest that position
 * <li>GET /forecast/CODE and /minutecast/CODE: by location code; 404 for a code it lacks
 * </ul>
 */
public final class WeatherServer {

    private final HttpServer server;
    private final Path data;

    private WeatherServer(int port, Path data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static WeatherServer start(int port, Path data) throws IOException {
        return new WeatherServer(port, data);
    }

    /** The address that the app's weather_server_url setting takes. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        WeatherServer s = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("weather server at " + s.url());
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        Object answer;
        try {
            JSONArray locations = new JSONObject(new String(Files.readAllBytes(data),
                    StandardCharsets.UTF_8)).getJSONArray("locations");
            if (path.equals("/locations")) {
                answer = search(locations, param(query, "q"));
            } else if (path.equals("/locations/nearest")) {
                answer = nearest(locations, Double.parseDouble(param(query, "lat")),
                        Double.parseDouble(param(query, "lon")));
            } else if (path.startsWith("/forecast/")) {
                answer = byCode(locations, path.substring(10), "FORECAST");
            } else if (path.startsWith("/minutecast/")) {
                answer = byCode(locations, path.substring(12), "MINUTECAST");
            } else {
                answer = null;
            }
        } catch (JSONException | RuntimeException e) {
            send(ex, 400, e.toString());
            return;
        }
        if (answer == null)
            send(ex, 404, "not found");
        else
            send(ex, 200, answer.toString());
    }

    private static JSONArray search(JSONArray locations, String text) throws JSONException {
        JSONArray found = new JSONArray();
        String t = text.trim().toLowerCase(Locale.ROOT);
        for (int i = 0; i < locations.length(); i++) {
            JSONObject loc = locations.getJSONObject(i).getJSONObject("LOCATION");
            if (!t.isEmpty() && (loc.getString("TEXT_CITY").toLowerCase(Locale.ROOT).startsWith(t)
                    || loc.getString("TEXT_POSTAL_CODE").equalsIgnoreCase(t)))
                found.put(loc);
        }
        return found;
    }

    private static JSONObject nearest(JSONArray locations, double lat, double lon)
            throws JSONException {
        JSONObject best = null;
        double bestDistance = Double.MAX_VALUE;
        for (int i = 0; i < locations.length(); i++) {
            JSONObject entry = locations.getJSONObject(i);
            double dLat = entry.getDouble("LAT") - lat;
            double dLon = (entry.getDouble("LON") - lon) * Math.cos(Math.toRadians(lat));
            double distance = dLat * dLat + dLon * dLon;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = entry.getJSONObject("LOCATION");
            }
        }
        return best;
    }

    private static JSONObject byCode(JSONArray locations, String code, String part)
            throws JSONException {
        for (int i = 0; i < locations.length(); i++) {
            JSONObject entry = locations.getJSONObject(i);
            if (entry.getJSONObject("LOCATION").getString("TEXT_LOCATION_CODE").equals(code))
                return entry.optJSONObject(part);
        }
        return null;
    }

    private static String param(String query, String name) {
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && pair.substring(0, eq).equals(name))
                    return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        throw new IllegalArgumentException("missing " + name);
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
