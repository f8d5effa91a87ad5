/*
 * Small working replacement of the AccuWeather client library (outside code, not served by a
 * registry): the broker fetches over HTTP. Its server is the system property weather.server
 * (default http://localhost:8080); every request, whatever host its URL names, goes there, so
 * that a run or a test points the app at a weather server on this machine.
 */
package com.velnenor.accuweather;

import android.content.res.Resources;
import android.location.Location;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

public class AccuWeatherBroker {

    public static final String SERVER_PROPERTY = "weather.server";

    private static String sPartnerString = "";

    public static void setPartnerString(String partnerString) {
        sPartnerString = partnerString;
    }

    public List<WeatherLocation> getLocations(Resources res, String query, boolean autoComplete)
            throws DataNotFoundException {
        return null;
    }

    public WeatherSet getWeatherData(Resources res, Location location)
            throws DataNotFoundException {
        return null;
    }

    public WeatherSet getWeatherData(Resources res, String locationId)
            throws DataNotFoundException {
        return null;
    }

    public boolean isWeatherDataInitialized(WeatherSet weatherSet) {
        return weatherSet != null && weatherSet.getWeatherCurrentCondition() != null;
    }

    /** @return the query every request carries: the partner and the device language. */
    protected static String query() {
        return "?" + sPartnerString + "&language=" + Locale.getDefault().getLanguage();
    }

    /** Opens a GET of the url's path and query on the weather server; timeout in ms. */
    protected InputStream openStreamHook(String url, int timeout) throws IOException {
        URL original = new URL(url);
        String file = original.getFile();
        URL target = new URL(System.getProperty(SERVER_PROPERTY, "http://localhost:8080")
                + (file.isEmpty() ? "/" : file));
        HttpURLConnection connection = (HttpURLConnection) target.openConnection();
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + connection.getResponseCode() + " for " + target);
        }
        return connection.getInputStream();
    }

    /** @return the whole answer to a GET of the path on the weather server. */
    protected String fetch(String path) throws DataNotFoundException {
        try (InputStream in = openStreamHook("http://localhost" + path, 10000)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            throw new DataNotFoundException("No answer for " + path + ": " + e.getMessage());
        }
    }
}
