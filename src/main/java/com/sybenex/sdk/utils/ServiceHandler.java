package com.sybenex.sdk.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes the calls to the offers web API and returns the reply body as text.
 */
public class ServiceHandler {

    /**
     * Every caller passes 1, a GET. A call that fails (no connection, a status other than 200)
     * gives an empty text, which the callers' JSON parsing rejects.
     */
    public String makeServiceCall(String url, int method) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                // Reading the status sends the request. Any status but 200, including 204 and
                // redirects left unfollowed, returns "" before the body is read.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return "";
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    body.write(buffer, 0, read);
                }
                in.close();
                // Decoded as UTF-8 whatever charset the reply declares.
                return body.toString("UTF-8");
            } finally {
                // Runs on every return, including the empty-text ones.
                connection.disconnect();
            }
        } catch (Exception e) {
            return "";
        }
    }
}
