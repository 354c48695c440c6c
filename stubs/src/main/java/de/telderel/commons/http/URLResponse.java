// Stand-in for the maker's library de.telderel.commons (not available): status, headers and body (or stream) of an HTTP answer.
package de.telderel.commons.http;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

public class URLResponse {

    private final int statusCode;
    private final Map<String, List<String>> headers;
    private final String responseBody;
    private final InputStream responseStream;

    public URLResponse(int statusCode, Map<String, List<String>> headers, String responseBody, InputStream responseStream) {
        this.statusCode = statusCode;
        this.headers = headers;
        this.responseBody = responseBody;
        this.responseStream = responseStream;
    }

    public int getStatusCode() { return statusCode; }

    public Map<String, List<String>> getHeaders() { return headers; }

    /** The body as text; null when the answer was requested as a stream. */
    public String getResponseBody() { return responseBody; }

    /** The open body stream (the caller closes it); null unless requested as a stream. */
    public InputStream getResponseStream() { return responseStream; }
}
