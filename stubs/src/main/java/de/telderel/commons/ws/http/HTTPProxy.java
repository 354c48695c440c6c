// Stand-in for the maker's library de.telderel.commons (not available): header handling for proxied answers.
package de.telderel.commons.ws.http;

import javax.ws.rs.core.MultivaluedMap;

public class HTTPProxy {

    /** Removes the header (name compared without case) from the given headers. */
    public static void removeHeader(MultivaluedMap<String, ?> headers, String name) {
        headers.keySet().removeIf(k -> k != null && k.equalsIgnoreCase(name));
    }
}
