package de.telderel.georepo.client.filter;

import de.telderel.commons.UserCredentials;
import de.telderel.commons.ws.http.auth.HTTPAuthorizationFactory;
import de.telderel.geocore.ws.auth.filter.BasicAuthenticationFilter;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.AccessDeniedException;
import java.util.Enumeration;

import javax.annotation.Priority;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.ext.Provider;
import javax.xml.bind.DatatypeConverter;

@Provider
@Priority(1000)
public class LocalhostAccessFilter extends BasicAuthenticationFilter {

    /**
     * Injected by JAX-RS; its init parameters hold the update user and password compared in
     * authenticateBasic.
     */
    @Context
    private ServletContext ctx;

    /**
     * Username and password checks always fail here, so a header only grants access through the
     * exact comparison in authenticateBasic.
     */
    @Override
    public void authenticate(String username, String password) throws Exception {
        throw new AccessDeniedException("Access denied for non-local connection.");
    }

    @Override
    public void authenticateBasic(ContainerRequestContext crc, UserCredentials credentials) throws Exception {

        System.out.println("Trying to authorize user...");
        if (crc.getHeaderString("authorization") != null) {
            String updateUser = ctx.getInitParameter("georepoUpdateUser");
            String updatePass = ctx.getInitParameter("georepoUpdatePass");
            // With user "u" and password "p", "u:p" becomes "Basic dTpw"; the comparison below is
            // exact and case-sensitive, so "basic dTpw" is refused.
            String expectedAuthorization = "Basic " + DatatypeConverter.printBase64Binary((updateUser + ":" + updatePass).getBytes());
            if (crc.getHeaderString("authorization").equals(expectedAuthorization)) {
                UserCredentials uc = new UserCredentials();
                uc.setUserCredentials(updateUser, updatePass);
                HTTPAuthorizationFactory authFactory = new HTTPAuthorizationFactory();
                if (credentials != null) authFactory.setCredentials(uc);
                crc.setProperty("authFactory", authFactory);
                return;
            }
        }
        throw new AccessDeniedException("Access denied for non-local connection.");
    }

    @Override
    public UserCredentials handleNoAuthenticationHeader(ContainerRequestContext crc, HttpServletRequest httpRequest)
            throws NotFoundException {

        String requestedHost = "";
        // Header names are matched ignoring case; if several match, the last one read wins.
        Enumeration<String> e = httpRequest.getHeaderNames();
        while (e.hasMoreElements()) {
            String elem = e.nextElement();
            if (elem.equalsIgnoreCase("x-forwarded-host"))
                requestedHost = httpRequest.getHeader(elem);
        }
        // A proxy chain such as "a.org, localhost:8080" is reduced to "localhost:8080".
        if (requestedHost != null && requestedHost.contains(",")) {
            // the last entry is the one set by the nearest proxy
            requestedHost = requestedHost.substring(requestedHost.lastIndexOf(",") + 1).trim();
        }
        // getHeader can return null, which would otherwise break the equals and replaceFirst calls
        // below.
        if (requestedHost == null) {
            requestedHost = "";
        }
        if (requestedHost.equals("")) {
            String baseUri = crc.getUriInfo().getBaseUri().toString();
            if (baseUri.startsWith("http://")) {
                int beginIndex = "http://".length();
                requestedHost = baseUri.substring(beginIndex, baseUri.indexOf("/", beginIndex));
            } else if (baseUri.startsWith("https://")) {
                int beginIndex = "https://".length();
                requestedHost = baseUri.substring(beginIndex, baseUri.indexOf("/", beginIndex));
            }
        }
        System.out.println("requestedHOST: " + requestedHost);

        // the whole host counts, with or without port: "localhost.example.org" is not local
        String requestedHostName = requestedHost.replaceFirst(":\\d*$", "");
        if (isLoopbackRequest(httpRequest)
                && (requestedHostName.equals("localhost") || requestedHostName.equals("127.0.0.1"))) {
            UserCredentials uc = new UserCredentials();
            uc.setUserCredentials("localfakeuser", "localfakeuser");
            return uc;
        } else { // external
            // this handle is used by the clients via navigation links without additional credentials in the header.
            System.out.println("Requested application path: " + httpRequest.getPathInfo());
            if (httpRequest.getPathInfo() != null && httpRequest.getPathInfo().startsWith("/opendata/list")) {
                UserCredentials uc = new UserCredentials();
                uc.setUserCredentials("localfakeuser", "localfakeuser");
                return uc;
            }

            // everything else is forbidden for external requests without authentication header.
            try {
                // The exception is thrown and caught only to print its stack trace, then wrapped
                // so the client receives not found instead of access denied.
                throw new AccessDeniedException("Access denied for non-local connection.");
            } catch (AccessDeniedException ae) {
                ae.printStackTrace();
                throw new NotFoundException(ae);
            }
        }
    }

    private static boolean isLoopbackRequest(HttpServletRequest httpRequest) {
        String remoteAddr = httpRequest.getRemoteAddr();
        if (remoteAddr == null) return false;
        try {
            // A textual IP address is parsed without a lookup; both 127.x.x.x and ::1 count as
            // loopback.
            return InetAddress.getByName(remoteAddr).isLoopbackAddress();
        } catch (UnknownHostException e) {
            return false;
        }
    }

    public static void main(String[] args) {
    }

}
