/*
 * JAX-RS endpoints that read and add observations for one feature, identified by workspace, layer
 * name and gfid. Both endpoints resolve the layer name to a numeric id through DatasetRepository
 * and then call the ObservationsService held in a field. Reading chooses either a time-range query
 * or a by-years query. Adding first looks up the calling user and checks admin permission on the
 * workspace.
 */
package de.telderel.georepo.server.api;

import de.telderel.commons.dto.User;
import de.telderel.geocore.ws.repository.UserRepository;
import de.telderel.georepo.server.api.observations.Observation;
import de.telderel.georepo.server.api.observations.ObservationsService;
import de.telderel.georepo.server.repository.DatasetRepository;
import de.telderel.georepo.server.tools.AdminTools;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.ext.Provider;

@Provider
@Path("/workspaces/{workspace}/layers/{layername}/features/{gfid}/observations")
@Tag(name = "Observations")
public class ObservationsController {
	
	ObservationsService observationsService = new ObservationsService();

	@GET
	@Path("/")
	@Produces({"application/json"})
	@Operation(summary = "Retrieve observations")
	public Response getObservations(@Context SecurityContext sec,
									@PathParam("workspace") String workspace,
									@PathParam("layername") String dataLayerName,
									@PathParam("gfid") Integer gfid,
                                    @QueryParam("fromDate") String fromDate,
                                    @QueryParam("toDate") String toDate ) {
	
		try {
			
			// Only the length is checked, so an 8-character value such as yyyy-m-d is refused,
			// while any value of 10 or more characters reaches the service unparsed.
			if (fromDate != null) {
				if (fromDate.length() < 10) {
					// This IllegalArgumentException is not caught by the SQLException handler
					// below, so it leaves the method.
					throw new IllegalArgumentException("fromDate format must have format yyyy-mm-dd or yyyy-mm-dd hh:mm:ss");
				}
			} 
			if (toDate != null) {
				if (toDate.length() < 10) {
					throw new IllegalArgumentException("toDate format must have format yyyy-mm-dd or yyyy-mm-dd hh:mm:ss");
				}
			}
			
    		int layerId = DatasetRepository.getLayerId(workspace, dataLayerName);
    		
    		List<Observation> observations = new ArrayList<>();
    		
    		// The range query needs both bounds; when only one is given, it is ignored and the
    		// by-years query is used instead.
    		if (fromDate != null && toDate != null) {
    			 observations = observationsService.getObservationsByTimeRange(layerId, gfid, fromDate, toDate);
    		} else {
    			 observations = observationsService.getObservationsByYears(layerId, gfid);
    		}
			
    		return Response.ok().entity(observations).build();

		} catch (SQLException e) {
			e.printStackTrace();
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
    	}
	}
	
	@POST
	@Path("/")
	@Consumes({MediaType.APPLICATION_JSON})
	@Operation(summary = "Add a new observation")
	public Response addObservation(@Context SecurityContext sec,
			@Context ServletContext ctx,
            @PathParam("workspace") String workspace,
            @PathParam("layername") String dataLayerName,
            @PathParam("gfid") Integer gfid,
            Observation observation) throws IOException, SQLException {
		
		try {
			
			// The caller is identified by the principal name from the security context, and the
			// stored User is passed on to the service.
			User user = UserRepository.getUser(sec.getUserPrincipal().getName()).get();
			
			// The permission check runs before the layer lookup and the insert, so nothing is
			// written unless it returns normally.
			AdminTools.checkAdminPermission(user.getId(), workspace);
			
            int layerId = DatasetRepository.getLayerId(workspace, dataLayerName);
            
            observationsService.addObservation(layerId, user, observation);
            
		} catch (SQLException e) {
			e.printStackTrace();
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
    	}
		
		// 201 is returned only when no exception was thrown; the SQLException path has already
		// returned 500.
		return Response.status(Response.Status.CREATED).build();
		
	}

}
