/*
 * Records each matched request as one row in the owsaccesslog table, writing it from a separate
 * thread. The filter gathers everything from the request and security context while it is still on
 * the request thread. That covers client IP, user agent, the service, request, width and height
 * query parameters, the full request URI, the workspace path parameter and a user name. Those
 * values are copied into final locals, and an anonymous Runnable inserts them over a
 * JNDI-looked-up connection. The request continues without waiting for the insert, and insert
 * failures never reach the caller.
 */
package de.telderel.georepo.server.filter;

import de.telderel.commons.dto.geometa.User;
import de.telderel.commons.jdbc.JDBCConnectionJNDI;
import de.telderel.geocore.ws.repository.UserRepository;

import java.io.IOException;
import java.sql.PreparedStatement;

import javax.annotation.Priority;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Priorities;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.UriInfo;
import javax.ws.rs.ext.Provider;

/**
 * The Class OWSAccessLoggingFilter.
 */
@Provider
@Priority(Priorities.USER)
public class OWSAccessLoggingFilter implements ContainerRequestFilter{
	
	/** The http servlet request. */
	@Context
    private HttpServletRequest httpServletRequest;
	
	/** The security context. */
	@Context
	private SecurityContext securityContext;
	
	/** The uri info. */
	@Context
    private UriInfo uriInfo;	    
	
	/* (non-Javadoc)
	 * @see javax.ws.rs.container.ContainerRequestFilter#filter(javax.ws.rs.container.ContainerRequestContext)
	 */
	@Override
	public void filter(ContainerRequestContext crc) throws IOException {
                        
		String clientIp = httpServletRequest.getRemoteAddr();
        
        // If the header is absent, forwardedFor is null and split throws, which the empty catch
        // swallows, so clientIp keeps the remote address.
        try{
            String forwardedFor = httpServletRequest.getHeader("X-Forwarded-For");                                                
            // Keeps only the first comma-separated entry, so a header value "a, b" yields "a".
            clientIp = forwardedFor.split(",")[0];

        }catch(Exception e){
        }
        if(clientIp == null){
            clientIp = httpServletRequest.getRemoteAddr();
        }
        
        final String ip = clientIp;
        final String userAgent = httpServletRequest.getHeader("user-agent");
        // Only the exact spellings "SERVICE" and "service" are matched; a parameter sent as
        // "Service" yields null. The same holds for REQUEST, WIDTH and HEIGHT.
        String serviceTypeUpper = uriInfo.getQueryParameters().getFirst("SERVICE");
        final String serviceType = (serviceTypeUpper == null) ? (uriInfo.getQueryParameters().getFirst("service")) : serviceTypeUpper;
        
        String requestUpper = uriInfo.getQueryParameters().getFirst("REQUEST");
        final String request = (requestUpper == null) ? (uriInfo.getQueryParameters().getFirst("request")) : requestUpper;
        
        String widthUpper = uriInfo.getQueryParameters().getFirst("WIDTH");
        final String pxWidth = (widthUpper == null) ? (uriInfo.getQueryParameters().getFirst("width")) : widthUpper;
        
        String heightUpper = uriInfo.getQueryParameters().getFirst("HEIGHT");
        final String pxHeight = (heightUpper == null) ? (uriInfo.getQueryParameters().getFirst("height")) : heightUpper;
        
        final String params = uriInfo.getRequestUri().toString();
        
        String requestedUrl = httpServletRequest.getRequestURL().toString();
        final String workspace = uriInfo.getPathParameters().getFirst("workspace");
        
        String userName = "?";
        // OPTIONS requests carrying the principal "dummyOptionsUser" are logged under that name
        // directly. Every other request logs the name of the User looked up from UserRepository by
        // the principal name.
        if("dummyOptionsUser".equals(securityContext.getUserPrincipal().getName()) && "OPTIONS".equals(httpServletRequest.getMethod())){
        	userName = securityContext.getUserPrincipal().getName();
        }else{
        	userName = ((User) UserRepository.getUser(securityContext.getUserPrincipal().getName()).get()).getName();
        }
        
        final String user = userName;
        
        // The Runnable reads only the final locals captured above, because the request objects may
        // no longer be usable once the thread runs.
        Runnable r = new Runnable() { 
	    	public void run() { 
	    		JDBCConnectionJNDI jdbcData = null;
	    		try {
	    			jdbcData = new JDBCConnectionJNDI("jdbc/georepoMetaResource");	                
	                
	    			// The nine placeholders are bound in column order. Width and height are stored
	    			// as the raw strings received, which may be null.
	    			String query = ("INSERT INTO owsaccesslog (ip, username, workspace, servicetype, request, pxwidth, pxheight, params, useragent) "
	                		+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?);");
	                PreparedStatement ps = jdbcData.prepareStatement(query);
	                ps.setString(1, ip);
	                ps.setString(2, user);
	                ps.setString(3, workspace);
	                ps.setString(4, serviceType);
	                ps.setString(5, request);
	                ps.setString(6, pxWidth);
	                ps.setString(7, pxHeight);
	                ps.setString(8, params);
	                ps.setString(9, userAgent);                                                            
	                ps.execute();
	                
	    		} catch(Exception e){
	    			e.printStackTrace();
	    		} finally {
	    			// The null check covers a failure inside the JDBCConnectionJNDI constructor,
	    			// where there is nothing to close.
	    			if(jdbcData != null){
	    				jdbcData.closeAll();
	    			}
	    		}
	    	}
	    }; 
	    // Starts one new thread per request; filter returns immediately.
	    new Thread(r).start();  
	}
}
