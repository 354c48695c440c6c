// Stand-in for the maker's library de.telderel.commons (not available): sends HTTP requests through HttpURLConnection.
package de.telderel.commons.ws.http;

import de.telderel.commons.http.URLResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HttpURLClient {

    /**
     * Sends one request and returns the answer whatever its status (non-2xx answers are not thrown).
     *
     * @param queryParams  appended URL-encoded to the url; null values are left out
     * @param headers      request headers (may be null)
     * @param body         request body as UTF-8 text (may be null)
     * @param contentType  Content-Type of the body (may be null)
     * @param user         Basic auth user, none when null
     * @param https        the url is an https url (the connection follows the url's scheme)
     * @param asStream     true: the body is left open as getResponseStream(); false: read into getResponseBody()
     */
    public static URLResponse sendRequest(String url, Map<String, String> queryParams, Map<String, String> headers,
            String body, HttpMethod method, String contentType, String user, String pass, boolean https,
            boolean asStream) throws IOException {
        StringBuilder u = new StringBuilder(url);
        if (queryParams != null) {
            char sep = url.contains("?") ? '&' : '?';
            for (Map.Entry<String, String> e : queryParams.entrySet()) {
                if (e.getValue() == null) continue;
                u.append(sep).append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=')
                        .append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
                sep = '&';
            }
        }
        HttpURLConnection con = (HttpURLConnection) new URL(u.toString()).openConnection();
        con.setRequestMethod(method.name());
        if (headers != null) headers.forEach(con::setRequestProperty);
        if (contentType != null) con.setRequestProperty("Content-Type", contentType);
        if (user != null) {
            String token = user + ":" + (pass == null ? "" : pass);
            con.setRequestProperty("Authorization",
                    "Basic " + Base64.getEncoder().encodeToString(token.getBytes(StandardCharsets.UTF_8)));
        }
        if (body != null || method == HttpMethod.POST || method == HttpMethod.PUT) {
            con.setDoOutput(true);
            try (OutputStream out = con.getOutputStream()) {
                out.write(body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = con.getResponseCode();
        Map<String, List<String>> responseHeaders = new HashMap<>(con.getHeaderFields());
        responseHeaders.remove(null); // the status line
        InputStream in = status >= 400 ? con.getErrorStream() : con.getInputStream();
        if (asStream) {
            return new URLResponse(status, responseHeaders, null, in);
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        if (in != null) {
            try (InputStream i = in) {
                i.transferTo(buf);
            }
        }
        con.disconnect();
        return new URLResponse(status, responseHeaders, buf.toString(StandardCharsets.UTF_8), null);
    }
}
