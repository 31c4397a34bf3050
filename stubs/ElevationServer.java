// Stand-in for the Google Maps Elevation API, on the JDK's own HTTP server, for runs on this machine.
// Start: java stubs/ElevationServer.java PORT POINTS_FILE, where the file holds CSV lines lat,lng,metres.
// GET <any path>?locations=LAT,LNG... answers the metres of the file's point nearest to LAT,LNG, in the
// API's JSON shape; a location it can't read gets an empty results list.

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ElevationServer {

    /**
     * Only the first point is read, since the second group stops at '|'; the public Elevation API
     * answers every pipe-separated location.
     */
    private static final Pattern LOCATIONS = Pattern.compile("(?:^|&)locations=([^,&]+),([^,&|]+)");

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        List<double[]> points = new ArrayList<>();
        for (String line : Files.readAllLines(Path.of(args[1]))) {
            String[] f = line.split(",");
            if (f.length == 3) {
                points.add(new double[]{Double.parseDouble(f[0].trim()), Double.parseDouble(f[1].trim()),
                        Double.parseDouble(f[2].trim())});
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String result = "";
            // No API key is checked, while the public Elevation API refuses requests without one.
            Matcher m = LOCATIONS.matcher(String.valueOf(exchange.getRequestURI().getQuery()));
            try {
                if (m.find() && !points.isEmpty()) {
                    double lat = Double.parseDouble(m.group(1));
                    double lng = Double.parseDouble(m.group(2));
                    double[] nearest = points.stream().min(Comparator.comparingDouble(
                            p -> (p[0] - lat) * (p[0] - lat) + (p[1] - lng) * (p[1] - lng))).get();
                    result = "{\"elevation\":" + nearest[2] + ",\"location\":{\"lat\":" + lat + ",\"lng\":" + lng + "}}";
                }
            } catch (NumberFormatException e) {
                // An unreadable location gets the empty results list.
            }
            byte[] body = ("{\"results\":[" + result + "],\"status\":\"" + (result.isEmpty() ? "INVALID_REQUEST" : "OK")
                    + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("Elevation stand-in on http://127.0.0.1:" + port + "/maps/api/elevation/json, "
                + points.size() + " points");
    }
}
