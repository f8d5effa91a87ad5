/*
 * Stand-in weather server (a server that can't be had): a small HTTP server on this machine that
 * answers the AccuWeather replacement's requests and the Sina broker's
 * /interface/f/weather/api.php?word=<city>&day=1 from a data file, a JSON object with
 * "locations" (AccuWeather location objects), "conditions" (current conditions by location key)
 * and "sina" (status1, temperature1 and temperature2 by city word). Nothing is answered that the
 * file does not hold.
 */
package weatherserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Locale;

public class WeatherServer {

    private final JSONObject mData;
    private final HttpServer mServer;

    /** Serves the data file on a free port of this machine. */
    public WeatherServer(String dataFile) throws IOException, JSONException {
        mData = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)),
                StandardCharsets.UTF_8));
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this::answer);
        mServer.start();
    }

    /** @return the address to give the app as its weather server. */
    public String getAddress() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private static String parameter(String query, String name) {
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts[0].equals(name) && parts.length == 2) {
                return URLDecoder.decode(parts[1], StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    /**
     * Reads only the path and the q and word parameters, so any other parameter, such as an
     * apikey, is ignored and never refused, whereas the AccuWeather service turns away requests
     * that carry no valid apikey.
     */
    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String body = null;
        try {
            if (path.startsWith("/locations/v1/cities/")) {
                String q = parameter(query, "q").toLowerCase(Locale.ROOT);
                boolean prefix = path.endsWith("/autocomplete");
                JSONArray found = new JSONArray();
                JSONArray locations = mData.getJSONArray("locations");
                for (int i = 0; i < locations.length(); i++) {
                    String name = locations.getJSONObject(i).getString("LocalizedName")
                            .toLowerCase(Locale.ROOT);
                    if (prefix ? name.startsWith(q) : name.contains(q)) {
                        found.put(locations.getJSONObject(i));
                    }
                }
                body = found.toString();
            } else if (path.startsWith("/locations/v1/")) {
                String key = path.substring("/locations/v1/".length());
                JSONArray locations = mData.getJSONArray("locations");
                for (int i = 0; i < locations.length(); i++) {
                    if (key.equals(locations.getJSONObject(i).getString("Key"))) {
                        body = locations.getJSONObject(i).toString();
                    }
                }
            } else if (path.startsWith("/currentconditions/v1/")) {
                JSONObject now = mData.getJSONObject("conditions")
                        .optJSONObject(path.substring("/currentconditions/v1/".length()));
                body = now == null ? null : new JSONArray().put(now).toString();
            } else if (path.equals("/interface/f/weather/api.php")) {
                JSONObject day = mData.getJSONObject("sina")
                        .optJSONObject(parameter(query, "word"));
                StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                        + "<Profiles>");
                if (day != null) {
                    xml.append("<Weather>");
                    for (String field : new String[] {"status1", "temperature1", "temperature2"}) {
                        if (day.has(field)) {
                            xml.append('<').append(field).append('>').append(day.getString(field))
                                    .append("</").append(field).append('>');
                        }
                    }
                    xml.append("</Weather>");
                }
                body = xml.append("</Profiles>").toString();
            }
        } catch (JSONException e) {
            body = null;
        }
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
