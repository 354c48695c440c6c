/*
 * Empty JAX-RS class mapped to the root path and annotated as a provider.
 */
package de.telderel.georepo.server.api.internal;

import javax.ws.rs.Path;
import javax.ws.rs.ext.Provider;

@Provider
@Path("")
public class GeorepoInternalAPI {
}
