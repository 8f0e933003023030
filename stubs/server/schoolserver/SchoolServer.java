/*
 * Stand-in for the school's server (schoolapp.example), which can't be had here. JDK only.
 * Start, from the project's root:  java stubs/server/schoolserver/SchoolServer.java [port]
 * and point the app at it with -Dwelvirex.api=http://127.0.0.1:<port>/api/
 *
 * POST /api/<request>, a form of deviceid and the request's parameters (APIRequest's wire format):
 *   registerDevice, unregisterDevice {schoolid}: keeps which device ids are registered for which school
 *   schoolsearch {qry}: {"schools": [{schoolid, schoolname, loadscreen_lan, loadscreen_port}]}, names containing qry
 *   getSchoolLocations {lat, lng}: the schools within 100 km of that point, nearest first, each with "map": {lat, lng}
 *   any other request: 404, an error status
 * GET /files/<name>: the file of that name in stubs/server/files.
 * The schools are in stubs/server/schools.txt.
 */
package schoolserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SchoolServer {

    private static final Path DIR = Paths.get("stubs", "server");

    private final HttpServer server;
    private final List<String[]> schools = new ArrayList<>();
    /**
     * Guarded by this object's lock, since devicesOf() may be called from threads other than the
     * HTTP dispatcher.
     */
    private final Map<Integer, Set<String>> devices = new HashMap<>();

    public SchoolServer(int port) throws IOException {
        for (String line : Files.readAllLines(DIR.resolve("schools.txt"))) {
            if (!line.startsWith("#") && !line.isBlank()) {
                // The "|" is escaped because split() takes a regex. Columns are id, name, lat,
                // lng, port path and LAN path. Trailing empty columns are dropped by split, so the
                // last column must not be blank.
                schools.add(line.split("\\|"));
            }
        }
        // Port 0 lets the system pick a free port, and baseUrl() then reports the real one.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/", this::api);
        server.createContext("/files/", this::file);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public synchronized Set<String> devicesOf(int schoolid) {
        // A copy, so callers can read it without holding the lock and without seeing later
        // changes.
        return new HashSet<>(devices.getOrDefault(schoolid, Set.of()));
    }

    public void stop() {
        server.stop(0);
    }

    private void api(HttpExchange exchange) throws IOException {
        String request = exchange.getRequestURI().getPath().substring("/api/".length());
        Map<String, String> form = new HashMap<>();
        // Pairs without "=" are skipped and a repeated key keeps its last value. An empty body
        // yields no pairs.
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        System.out.println("school server: " + request + " " + form);
        switch (request) {
            case "registerDevice":
            case "unregisterDevice":
                // A missing or non-numeric schoolid throws here, before any reply.
                int schoolid = Integer.parseInt(form.get("schoolid"));
                synchronized (this) {
                    Set<String> ids = devices.computeIfAbsent(schoolid, id -> new HashSet<>());
                    // A duplicate register or an unknown unregister changes nothing, yet still
                    // gets 200.
                    boolean changed = request.equals("registerDevice") ? ids.add(form.get("deviceid")) : ids.remove(form.get("deviceid"));
                    if (changed) {
                        System.out.println("school server: devices of school " + schoolid + " now " + ids);
                    }
                }
                send(exchange, 200, "{\"schoolid\": " + schoolid + "}");
                break;
            case "schoolsearch":
                // A missing qry becomes "", which every name contains, so all schools are listed.
                String qry = form.getOrDefault("qry", "").toLowerCase();
                List<String> found = new ArrayList<>();
                for (String[] school : schools) {
                    if (school[1].toLowerCase().contains(qry)) {
                        found.add(json(school, false));
                    }
                }
                send(exchange, 200, "{\"schools\": [" + String.join(", ", found) + "]}");
                break;
            case "getSchoolLocations":
                double lat = Double.parseDouble(form.get("lat"));
                double lng = Double.parseDouble(form.get("lng"));
                List<String[]> near = new ArrayList<>();
                for (String[] school : schools) {
                    // Inclusive: a school exactly 100 km away is listed.
                    if (km(school, lat, lng) <= 100) {
                        near.add(school);
                    }
                }
                near.sort(Comparator.comparingDouble(school -> km(school, lat, lng)));
                List<String> answer = new ArrayList<>();
                for (String[] school : near) {
                    answer.add(json(school, true));
                }
                send(exchange, 200, "{\"schools\": [" + String.join(", ", answer) + "]}");
                break;
            default:
                send(exchange, 404, "{\"error\": \"unknown request " + request + "\"}");
        }
    }

    private void file(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/files/".length());
        Path path = DIR.resolve("files").resolve(name);
        // The decoded path is checked, so "%2F" is refused too. Only files directly in
        // stubs/server/files are served.
        if (name.contains("/") || !Files.isRegularFile(path)) {
            send(exchange, 404, "not found");
            return;
        }
        exchange.sendResponseHeaders(200, Files.size(path));
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(path, out);
        }
    }

    private String json(String[] school, boolean withLocation) {
        // Backslashes are escaped before quotes, so the added escapes aren't doubled: a"b becomes
        // a\"b. The id, lat and lng go in unquoted, so they must be JSON numbers. The path's first
        // character is dropped, so "/x.png" gives baseUrl() + "x.png".
        String json = "{\"schoolid\": " + school[0] + ", \"schoolname\": \"" + school[1].replace("\\", "\\\\").replace("\"", "\\\"")
                + "\", \"loadscreen_port\": \"" + baseUrl() + school[4].substring(1)
                + "\", \"loadscreen_lan\": \"" + baseUrl() + school[5].substring(1) + "\"";
        if (withLocation) {
            json += ", \"map\": {\"lat\": " + school[2] + ", \"lng\": " + school[3] + "}";
        }
        return json + "}";
    }

    /** Great-circle distance in km from the school to the point. */
    private static double km(String[] school, double lat, double lng) {
        double lat1 = Math.toRadians(Double.parseDouble(school[2]));
        double lat2 = Math.toRadians(lat);
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(lng - Double.parseDouble(school[3]));
        // Haversine with an earth radius of 6371 km. One degree of latitude is about 111.2 km, so
        // a school one degree north falls outside the 100 km limit.
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        // The length is counted in UTF-8 bytes, not chars, because names may hold multi-byte
        // characters.
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        // The server's threads keep the JVM running after main returns.
        SchoolServer server = new SchoolServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("school server: serving on " + server.baseUrl() + " (API: " + server.baseUrl() + "api/)");
    }
}
