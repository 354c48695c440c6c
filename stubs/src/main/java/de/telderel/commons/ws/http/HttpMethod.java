// Stand-in for the maker's library de.telderel.commons (not available): the HTTP methods HttpURLClient sends.
package de.telderel.commons.ws.http;

import java.util.Locale;

public enum HttpMethod {
    GET, POST, PUT, DELETE, HEAD, OPTIONS;

    public static HttpMethod getHttpMethod(String method) {
        return valueOf(method.trim().toUpperCase(Locale.ROOT));
    }
}
