/*
 * Sends the SDK's POST requests over HttpURLConnection and returns the whole reply body in memory,
 * read through JniLib1677643157.readAll. Every failure path, including timeouts and statuses other
 * than 200, comes back as null rather than an exception. The single instance is created lazily
 * under a lock.
 */
package com.galnolio.risk;

import com.bangcle.andJni.JniLib1677643157;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpClient {
    public static HttpClient instance;

    public static synchronized HttpClient getInstance() {
        if (instance == null) {
            instance = new HttpClient();
        }
        return instance;
    }

    /**
     * Posts body to url and returns the reply's body, or null when the request fails or the
     * status is not 200.
     */
    public byte[] post(String url, byte[] body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Connecting and reading each give up after 15 seconds.
            connection.setConnectTimeout(15 * 1000);
            connection.setReadTimeout(15 * 1000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            OutputStream os = connection.getOutputStream();
            os.write(body);
            os.close();
            // Any status other than 200, including 201 or 204, gives null.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream is = connection.getInputStream()) {
                return JniLib1677643157.readAll(is);
            }
        } catch (Exception e) {
            return null;
        } finally {
            // disconnect runs on every path, including the early null return.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
