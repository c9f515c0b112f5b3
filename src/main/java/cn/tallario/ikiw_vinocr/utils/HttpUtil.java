/*
 * Sends one form-encoded POST to a text-recognition endpoint and returns the whole response body
 * as UTF-8 text. The access token travels URL-encoded in the query string. params is written
 * unchanged as the body, so the caller must already have form-encoded it.
 */
package cn.tallario.ikiw_vinocr.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class HttpUtil {

    /**
     * POSTs params as a form to url?access_token=accessToken and returns the response body. The
     * system property vin.ocr.url, when set, replaces url.
     */
    public static String post(String url, String accessToken, String params) throws IOException {
        // A null token becomes an empty access_token value instead of failing in URLEncoder. The
        // property is read on every call, so a test can redirect requests by setting it before the
        // call.
        String address = System.getProperty("vin.ocr.url", url) + "?access_token="
                + URLEncoder.encode(accessToken == null ? "" : accessToken, "UTF-8");
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(params.getBytes(StandardCharsets.UTF_8));
            }
            // HttpURLConnection throws IOException here for a status of 400 or above. An error
            // reply therefore reaches the caller as an exception, not as a body.
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
                return body.toString("UTF-8");
            }
        } finally {
            // Runs whether writing or reading succeeded, so a failed exchange still releases the
            // connection.
            connection.disconnect();
        }
    }
}
