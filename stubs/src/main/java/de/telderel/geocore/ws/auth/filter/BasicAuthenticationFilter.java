// Stand-in for the maker's library de.telderel.geocore (not available): sign-in by HTTP Basic against georepo_auth.users.
package de.telderel.geocore.ws.auth.filter;

import de.telderel.commons.UserCredentials;
import de.telderel.commons.jdbc.JDBCConnectionJNDI;

import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.sql.PreparedStatement;
import java.util.Base64;

import javax.annotation.Priority;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.NotAuthorizedException;
import javax.ws.rs.Priorities;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

/**
 * No Authorization header: handleNoAuthenticationHeader decides. Basic header: authenticateBasic decides.
 * A request that passes gets a SecurityContext whose principal's name is the credentials' user name;
 * anything else is answered 401 (WebApplicationExceptions thrown by the hooks keep their status).
 */
@Priority(Priorities.AUTHENTICATION)
public class BasicAuthenticationFilter implements ContainerRequestFilter {

    private static final String CHALLENGE = "Basic realm=\"georepo\"";

    @Context
    private HttpServletRequest httpRequest;

    @Override
    public void filter(ContainerRequestContext crc) {
        String header = crc.getHeaderString(HttpHeaders.AUTHORIZATION);
        UserCredentials credentials;
        try {
            if (header == null) {
                credentials = handleNoAuthenticationHeader(crc, httpRequest);
            } else {
                credentials = parseBasic(header);
                authenticateBasic(crc, credentials);
            }
        } catch (WebApplicationException e) {
            throw e;
        } catch (Exception e) {
            crc.abortWith(Response.status(Response.Status.UNAUTHORIZED)
                    .header(HttpHeaders.WWW_AUTHENTICATE, CHALLENGE).build());
            return;
        }
        if (credentials == null || credentials.getUser() == null) return;
        String name = credentials.getUser();
        boolean secure = crc.getSecurityContext().isSecure();
        crc.setSecurityContext(new SecurityContext() {
            public Principal getUserPrincipal() { return () -> name; }
            public boolean isUserInRole(String role) { return false; }
            public boolean isSecure() { return secure; }
            public String getAuthenticationScheme() { return SecurityContext.BASIC_AUTH; }
        });
    }

    private static UserCredentials parseBasic(String header) {
        if (!header.regionMatches(true, 0, "Basic ", 0, 6)) throw new NotAuthorizedException(CHALLENGE);
        String decoded;
        try {
            decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new NotAuthorizedException(CHALLENGE);
        }
        int colon = decoded.indexOf(':');
        if (colon < 0) throw new NotAuthorizedException(CHALLENGE);
        UserCredentials uc = new UserCredentials();
        uc.setUserCredentials(decoded.substring(0, colon), decoded.substring(colon + 1));
        return uc;
    }

    /** Without credentials only CORS preflights (OPTIONS) pass, as user "dummyOptionsUser"; all else gets 401. */
    public UserCredentials handleNoAuthenticationHeader(ContainerRequestContext crc, HttpServletRequest httpRequest)
            throws Exception {
        if ("OPTIONS".equals(crc.getMethod())) {
            UserCredentials uc = new UserCredentials();
            uc.setUserCredentials("dummyOptionsUser", null);
            return uc;
        }
        throw new NotAuthorizedException(CHALLENGE);
    }

    public void authenticateBasic(ContainerRequestContext crc, UserCredentials credentials) throws Exception {
        authenticate(credentials.getUser(), credentials.getPassword());
    }

    /** Passes when georepo_auth.users has this enabled user with this password (lower-case hex SHA-256). */
    public void authenticate(String username, String password) throws Exception {
        JDBCConnectionJNDI jdbc = new JDBCConnectionJNDI("jdbc/georepoAuthDatasource");
        try {
            PreparedStatement ps = jdbc.prepareStatement("SELECT 1 FROM users WHERE name = ? AND enabled"
                    + " AND password = encode(sha256(convert_to(?, 'UTF8')), 'hex')");
            ps.setString(1, username);
            ps.setString(2, password);
            if (!jdbc.executePreparedQuery(ps).next()) throw new NotAuthorizedException(CHALLENGE);
        } finally {
            jdbc.closeAll();
        }
    }
}
