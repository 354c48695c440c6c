/*
 * REST endpoints under /apps that create, activate and configure app keys, passing each request to
 * AppSettingsService, AppSettingsRepository and UserRepository. Read endpoints mostly take only a
 * key. Write endpoints first resolve the caller from the SecurityContext principal and check
 * isAppOwner, then save. Activation is the longest flow: ownership and state checks, owner and
 * provider lookups, email checks, invoice creation with activation, then three invoice mails. Each
 * handler catches selected exceptions and turns them into status codes itself. Exceptions it does
 * not catch propagate to the JAX-RS runtime.
 */
package de.telderel.georepo.server.api;

import de.telderel.commons.dto.RegistrationLanguage;
import de.telderel.commons.dto.User;
import de.telderel.geocore.ws.repository.UserRepository;
import de.telderel.georepo.server.api.app.AppManifestConfiguration;
import de.telderel.georepo.server.appconfig.AppConfiguration;
import de.telderel.georepo.server.appconfig.AppKey;
import de.telderel.georepo.server.appconfig.AppLayersConfiguration;
import de.telderel.georepo.server.appconfig.AppSettingsService;
import de.telderel.georepo.server.appconfig.ExtendedAppKey;
import de.telderel.georepo.server.noauth.RegistrationCheck;
import de.telderel.georepo.server.notification.Notifier;
import de.telderel.georepo.server.providers.InvoiceGenerator;
import de.telderel.georepo.server.repository.AppSettingsRepository;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.ForbiddenException;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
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
@Path("/apps")
@Tag(name = "AppSettings")
public class AppController {
	
	/**
	 * Every handler except the icon upload uses this one instance.
	 */
	AppSettingsService settingsService = new AppSettingsService();

	/**
	 * With an appkey query parameter, returns one ExtendedAppKey resolved for the caller. Without
	 * one, returns the caller's own key list. NotFoundException gives 404 and any other exception
	 * gives 400.
	 */
	@GET
	@Path("/")
	@Produces({MediaType.APPLICATION_JSON})
	@Operation(summary = "Get appkeys activation information")
	public Response getAppKeys(@Context SecurityContext sec, @QueryParam("appkey") String appkey) {
		// The principal and user lookup run before the try, so if they fail (a null principal, or
		// Optional.get on an empty result) the handlers below do not turn that into 404 or 400.
		String username = sec.getUserPrincipal().getName();
		User user = UserRepository.getUser(username).get();
		try {
			if (appkey != null) {
				ExtendedAppKey foundAppKey = settingsService.getPublicAppKeyInformation(appkey, user);
				return Response.ok().entity(foundAppKey).build();
			} else {
				List<AppKey> appkeys = settingsService.getMyAppKeys(user);
				return Response.ok().entity(appkeys).build();
			}
		} catch (NotFoundException e) {
			e.printStackTrace();
			return Response.status(Response.Status.NOT_FOUND).build();
		} catch (Exception e) {
			e.printStackTrace();
			return Response.status(Response.Status.BAD_REQUEST).build();
		}
	}
	
	/**
	 * Returns only the inner details list, not the wrapper with its key. A new app gets an empty
	 * list, seeded by createAppKey.
	 */
	@GET
	@Path("/{appkey}/details")
	@Produces({MediaType.APPLICATION_JSON})
	@Operation(summary = "Get appdetails")
	public Response getAppDetails(@PathParam("appkey") String appkey) {
		try {
			AppDetailsConfiguration appdetails = settingsService.getAppDetailsConfiguration(appkey);
			return Response.ok().entity(appdetails.getAppDetails()).build();
		} catch (NotFoundException e) {
			e.printStackTrace();
			return Response.status(Response.Status.NOT_FOUND).build();
		} catch (Exception e) {
			e.printStackTrace();
			return Response.status(Response.Status.BAD_REQUEST).build();
		}
	}
	
	/**
	 * Every exception, NotFoundException included, becomes 400 here, unlike the details and base
	 * layer reads, which answer NotFoundException with 404.
	 */
	@GET
	@Path("/config")
	@Produces({MediaType.APPLICATION_JSON})
	@Operation(summary = "Get an app configuration")
	public Response getAppConfiguration(@QueryParam("appkey") String appkey) {
		try {
			AppConfiguration appConfiguration = settingsService.getAppConfiguration(appkey);
			return Response.ok().entity(appConfiguration).build();
		} catch (Exception e) {
			e.printStackTrace();
			return Response.status(Response.Status.BAD_REQUEST).build();
		}
	}
	
	/**
	 * Uses the same mapping as getAppConfiguration: any failure is a 400.
	 */
	@GET
	@Path("/layers")
	@Produces({MediaType.APPLICATION_JSON})
	@Operation(summary = "Get the app layer configuration")
	public Response getAppLayersConfiguration(@QueryParam("appkey") String appkey) {
		try {
			AppLayersConfiguration appLayersConfiguration = settingsService.getAppLayersConfiguration(appkey);
			return Response.ok().entity(appLayersConfiguration).build();
		} catch (Exception e) {
			e.printStackTrace();
			return Response.status(Response.Status.BAD_REQUEST).build();
		}
	}
	
	/**
	 * Matches getAppDetails: NotFoundException gives 404 and anything else gives 400.
	 */
	@GET
	@Path("/baselayers")
	@Produces({MediaType.APPLICATION_JSON})
	@Operation(summary = "Get the app base layer configuration")
	public Response getAppBaseLayersConfiguration(@QueryParam("appkey") String appkey) {
		try {
			AppBaseLayersConfiguration appbaseLayersConfiguration = settingsService.getAppBaseLayersConfiguration(appkey);
			return Response.ok().entity(appbaseLayersConfiguration).build();
		} catch (NotFoundException e) {
			e.printStackTrace();
			return Response.status(Response.Status.NOT_FOUND).build();
		} catch (Exception e) {
			e.printStackTrace();
			return Response.status(Response.Status.BAD_REQUEST).build();
		}
	}
	
	/**
	 * The query parameter named appkey is bound to templateKey and passed on as a template key.
	 * The resulting AppKey list is serialized as a JSON array.
	 */
	@GET
	@Path("/overview")
	@Produces({MediaType.APPLICATION_JSON})
	@Operation(summary = "Get all activated apps by template app")
	public Response getAppsOverview(@QueryParam("appkey") String templateKey) {
		try {
			List<AppKey> appkeys = settingsService.getAppKeysByTemplateKey(templateKey);
			return Response.ok().entity(appkeys).build();
		} catch (NotFoundException e) {
			e.printStackTrace();
			return Response.status(Response.Status.NOT_FOUND).build();
		} catch (Exception e) {
			e.printStackTrace();
			return Response.status(Response.Status.BAD_REQUEST).build();
		}
	}
	
	/**
	 * The steps run in order: the service creates the key for the caller from the posted AppKey,
	 * an empty details record is saved, then default icons are copied. Nothing here undoes an
	 * earlier step if a later one fails.
	 */
	@POST
	@Path("/")
	@Consumes({ MediaType.APPLICATION_JSON })
	@Produces({MediaType.APPLICATION_JSON})
	@Operation(summary = "Create a new appkey")
	public Response createAppKey(@Context ServletContext ctx, @Context SecurityContext sec, AppKey appkey) {
		String username = sec.getUserPrincipal().getName();
		User user = UserRepository.getUser(username).get();
		try {
			String key = settingsService.createAppKey(user, appkey);
			// InternalError is an Error, so none of the catch clauses below handle it, and it
			// propagates to the container.
			if (key == null) {
				throw new InternalError("Error creating new appkey");
			}

			/**
			* Init and save default app descriptions
			*/
			AppDetailsConfiguration appDetails = new AppDetailsConfiguration();
			// Seeds an empty details list, so a new app has a stored details record from the
			// start.
			appDetails.setAppKey(key);
			appDetails.setAppDetails(new ArrayList<>());
			settingsService.saveAppDetailsConfiguration(appDetails);
			
			/**
			 * Copy default app icons into icon directory of app
			 */
			settingsService.createDefaultAppIcons(ctx, key);
			
			// A fresh AppKey holding just the new key string is returned, so the other request
			// fields are not echoed back.
			AppKey createdAppKey = new AppKey();
			createdAppKey.setAppKey(key);
			return Response.ok().entity(createdAppKey).build();
		} catch(IllegalStateException ise) {
			// Any IllegalStateException from the try becomes 409 with the icon message, whichever
			// step raised it.
			ise.printStackTrace();
			return Response.status(Response.Status.CONFLICT).entity("App already contains icons.").type(MediaType.TEXT_PLAIN).build();
		} catch (NotFoundException e) {
			// NotFoundException is read as a bad template key and answered with 400, not 404.
			e.printStackTrace();
			return Response.status(Response.Status.BAD_REQUEST).entity("Template key is invalid.").type(MediaType.TEXT_PLAIN).build();
		} catch (SQLException | IOException e) {
			e.printStackTrace();
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
		}
	}
	
	/**
	 * Activation needs a non-null key owned by the caller and not yet active. If any check or the
	 * invoice step throws, the handler that catches it decides both the status and whether
	 * deactivateAppkey is called.
	 */
	@POST
	@Path("/activate")
	@Produces({MediaType.APPLICATION_JSON})
	@Operation(summary = "Activate an appkey")
	public Response activateAppKey(@Context SecurityContext sec, @Context ServletContext ctx, @Context HttpServletRequest request, @QueryParam("appkey") String appkey) {
		String username = sec.getUserPrincipal().getName();
		User user = UserRepository.getUser(username).get();
		try {
			// A null key is raised as IllegalArgumentException so that it lands in the 400
			// handler.
			if (appkey == null) {
				throw new IllegalArgumentException();
			}
			// The ownership check runs before the activation-state check, so a non-owner gets 403
			// even for a key that is already active.
			if (!settingsService.isAppOwner(appkey, user)) {
				throw new ForbiddenException();
			}
			/*
			 * Throw exception if the provided appkey is already activated
			 */
			if(AppSettingsRepository.isAppkeyActivated(appkey, user)) {
				throw new IllegalStateException(("The provided appkey is already activated."));
			}
			String appAlias = null;
			String appOwnerEmail = null;
			RegistrationLanguage appOwnerLanguage = null;
			// Determine the email address of the app owner
			AppKey appKey = AppSettingsRepository.getAppKey(appkey);
			appKey.setAppKey(appkey);
			if (appkey != null) {
				appAlias = appKey.getAlias();
				User appOwner = UserRepository.getUsersById(Arrays.asList(appKey.getCreatedBy())).get(0);
				if (appOwner != null) {
					appOwnerEmail = appOwner.getEmail();
					appOwnerLanguage = appOwner.getLanguage(); 
				}
			}
			// doEmailCheck runs on the owner's address and then the provider's before
			// createInvoiceAndActivateAppkey. If either check throws, no invoice is generated.
			RegistrationCheck.doEmailCheck(appOwnerEmail);
			// Determine the email address of the app provider
			int providerUserId = AppSettingsRepository.getAppProvider(appKey.getAppKey(), user);
			User appProviderUser = UserRepository.getUsersById(Arrays.asList(providerUserId)).get(0);
			RegistrationCheck.doEmailCheck(appProviderUser.getEmail());
			// Send the invoice to app owner, app provider and the service operator
			Notifier notifier = Notifier.getInstance(ctx, appKey);
			InvoiceGenerator invoicer = settingsService.createInvoiceAndActivateAppkey(ctx, appkey, user);
			notifier.sendGeorepoInvoice(appOwnerEmail, appAlias, invoicer.getAppProvider().getAlias(), appOwnerLanguage, invoicer.getInvoiceName(), invoicer.getSubstitutionMap().get("customername"), invoicer.getInvoicePath());
			notifier.sendGeorepoInvoice(appProviderUser.getEmail(), appAlias, invoicer.getAppProvider().getAlias(), appProviderUser.getLanguage(), invoicer.getInvoiceName(), invoicer.getSubstitutionMap().get("customername"), invoicer.getInvoicePath());
			// The third copy goes to a fixed address with no language passed.
			notifier.sendGeorepoInvoice("info@company.example", appAlias, invoicer.getAppProvider().getAlias(), null, invoicer.getInvoiceName(), invoicer.getSubstitutionMap().get("customername"), invoicer.getInvoicePath());
			// After activation the key's information is read again, giving the same shape as GET
			// /apps?appkey=.
			ExtendedAppKey foundAppKey = settingsService.getPublicAppKeyInformation(appkey, user);
			return Response.ok().entity(foundAppKey).build();
		} catch (IllegalArgumentException | IOException e) {
			// IllegalArgumentException (a null key or any subclass raised inside) and IOException
			// both call deactivateAppkey with the same key and user, then return 400.
			e.printStackTrace();
			AppSettingsRepository.deactivateAppkey(appkey, user);
			return Response.status(Response.Status.BAD_REQUEST).entity("Appkey is invalid.").type(MediaType.TEXT_PLAIN).build();
		} catch (ForbiddenException e) {
			// ForbiddenException extends RuntimeException, so it must be caught before the generic
			// RuntimeException handler. It still calls deactivateAppkey before returning 403.
			e.printStackTrace();
			AppSettingsRepository.deactivateAppkey(appkey, user);
			return Response.status(Response.Status.FORBIDDEN).entity("You don't have permissions to activate this appkey or this appkey does not exist.").type(MediaType.TEXT_PLAIN).build();
		} catch(IllegalStateException e) {
			// Only a 409 is returned here; the activation state is left as the repository reports
			// it.
			e.printStackTrace();
			return Response.status(Response.Status.CONFLICT).entity("The provided appkey is already activated.").type(MediaType.TEXT_PLAIN).build();
		} catch (RuntimeException e) {
			// Every other runtime failure calls deactivateAppkey and returns 500. That includes
			// NotFoundException, or an IndexOutOfBoundsException from get(0) on an empty user
			// lookup.
			e.printStackTrace();
			AppSettingsRepository.deactivateAppkey(appkey, user);
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
		}
	}
	
	/**
	 * A missing key is raised as NotFoundException and mapped to 400. ForbiddenException is not
	 * caught here, so the JAX-RS runtime answers it as a 403.
	 */
	@PUT
	@Path("/config")
	@Consumes({ MediaType.APPLICATION_JSON })
	@Produces({MediaType.APPLICATION_JSON})
	@Operation(summary = "Save app configuration")
	public Response saveAppConfiguration(@Context SecurityContext sec, AppConfiguration appConfiguration) {
		try {
			String username = sec.getUserPrincipal().getName();
			User user = UserRepository.getUser(username).get();
			if (appConfiguration.getAppKey() == null) {
				throw new NotFoundException("Missing appkey in request.");
			}
			if (!settingsService.isAppOwner(appConfiguration.getAppKey(), user)) {
				throw new ForbiddenException("You don't have permissions to save these app settings.");
			}
			settingsService.saveAppConfiguration(appConfiguration);
			return Response.ok().build();
		} catch (NotFoundException e) {
			e.printStackTrace();
			return Response.status(Response.Status.BAD_REQUEST).build();
		} catch (SQLException e) {
			e.printStackTrace();
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
		}
	}
	
	
	/**
	 * NotFoundException and IllegalArgumentException both give 400. ForbiddenException escapes to
	 * the JAX-RS runtime as a 403, and SQLException gives 500.
	 */
	@PUT
	@Path("/details")
	@Consumes({ MediaType.APPLICATION_JSON })
	@Produces({MediaType.APPLICATION_JSON})
	@Operation(summary = "Save app description")
	public Response saveAppDetails(@Context SecurityContext sec, AppDetailsConfiguration appDetails) {
		try {
			String username = sec.getUserPrincipal().getName();
			User user = UserRepository.getUser(username).get();
			if (!settingsService.isAppOwner(appDetails.getAppKey(), user)) {
				throw new ForbiddenException("You don't have permissions to save these app settings.");
			}
			settingsService.saveAppDetailsConfiguration(appDetails);
			
			return Response.ok().build();
		} catch (NotFoundException | IllegalArgumentException e) {
			e.printStackTrace();
			return Response.status(Response.Status.BAD_REQUEST).build();
		} catch (SQLException e) {
			e.printStackTrace();
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
		}
	}
	
	@PUT
	@Path("/layers")
	@Consumes({ MediaType.APPLICATION_JSON })
	@Produces({MediaType.APPLICATION_JSON})
	@Operation(summary = "Save app layer configuration")
	public Response saveAppLayersConfiguration(@Context SecurityContext sec, AppLayersConfiguration appLayersConfiguration) {
		try {
			String username = sec.getUserPrincipal().getName();
			User user = UserRepository.getUser(username).get();
			// A body that binds to null and a body without a key both take the NotFoundException
			// path to 400, before any ownership lookup.
			if ((appLayersConfiguration == null) || (appLayersConfiguration.getAppKey() == null)) {
				throw new NotFoundException("Missing appkey in request.");
			}	
			if(!settingsService.isAppOwner(appLayersConfiguration.getAppKey(), user)) {
				throw new ForbiddenException("You don't have permissions to save these app settings.");
			}	
			settingsService.saveAppLayersConfiguration(appLayersConfiguration);
			return Response.ok().build();
		} catch (NotFoundException e) {
			e.printStackTrace();
			return Response.status(Response.Status.BAD_REQUEST).build();
		} catch (SQLException e) {
			e.printStackTrace();
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
		}
	}
	
	@PUT
	@Path("/baselayers")
	@Consumes({ MediaType.APPLICATION_JSON })
	@Produces({MediaType.APPLICATION_JSON})
	@Operation(summary = "Save app base layer configuration")
	public Response saveAppBaseLayersConfiguration(@Context SecurityContext sec, AppBaseLayersConfiguration appBaseLayersConfiguration) {
		try {
			String username = sec.getUserPrincipal().getName();
			User user = UserRepository.getUser(username).get();
			// Uses the same checks and mapping as the layer save: missing payload or key gives
			// 400, a non-owner gets the runtime's 403, and a database error gives 500.
			if ((appBaseLayersConfiguration == null) || (appBaseLayersConfiguration.getAppKey() == null)) {
				throw new NotFoundException("Missing appkey or payload in request.");
			}
			if (!settingsService.isAppOwner(appBaseLayersConfiguration.getAppKey(), user)) {
				throw new ForbiddenException("You don't have permissions to save these app settings.");
			}
			settingsService.saveAppBaseLayersConfiguration(appBaseLayersConfiguration);
			return Response.ok().build();
		} catch (NotFoundException e) {
			e.printStackTrace();
			return Response.status(Response.Status.BAD_REQUEST).build();
		} catch (SQLException e) {
			e.printStackTrace();
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
		}
	}
	
	/**
	 * Stores the raw PNG body under the given icon name for the app. The steps are owner check,
	 * name check, then write, and success answers 202.
	 */
	@PUT
	@Path("/icons/{iconname}")
	@Consumes({ "image/png"})
	@Operation(summary = "Save app icons")
    public Response addAppIcons(@Context SecurityContext sec,
    		@Context ServletContext ctx,
            @PathParam("iconname") String iconName,
            @QueryParam("appkey") String appkey,
            InputStream uploadedInputStream) {
    	try {
    		String username = sec.getUserPrincipal().getName();
			User user = UserRepository.getUser(username).get();
    		if (!settingsService.isAppOwner(appkey, user)) {
    			throw new ForbiddenException("You don't have permissions to save these app settings.");
    		}
    		// The name check runs after the ownership check, so a non-owner with a bad name still
    		// gets 403 rather than 400.
    		if (!isPlainFileName(iconName)) {
    			return Response.status(Response.Status.BAD_REQUEST).build();
    		}
    		// This call uses a new AppSettingsService instance instead of the shared field.
    		AppSettingsService appSettingsService = new AppSettingsService();
    		appSettingsService.addAppIcons(ctx, uploadedInputStream, appkey, iconName);
    		return Response.status(Response.Status.ACCEPTED).build();
    	} catch (NotFoundException e) {
    		e.printStackTrace();
    		return Response.status(Response.Status.BAD_REQUEST).build();
    	} finally {
    		if (uploadedInputStream != null) {
    			 try {
    				 uploadedInputStream.close();
    			 } catch (IOException e) {}
    		}
    	}
    }

	/**
	 * Accepts a single path segment only. For example "logo.png" passes, while "", ".", "..",
	 * "../x.png", "a\\b.png" and any name containing a NUL character are rejected.
	 */
	private static boolean isPlainFileName(String name) {
		return name != null && !name.isEmpty() && !name.equals(".") && !name.equals("..")
				&& name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf('\0') < 0;
	}
	
	/**
	 * Ownership is checked against the key inside the payload. ForbiddenException is caught
	 * explicitly for 403, and everything else becomes 400, including a missing payload or key and
	 * any error raised by saveAppManifest.
	 */
	@PUT
	@Path("/{appkey}/manifest")
	@Consumes({ MediaType.APPLICATION_JSON })
	@Operation(summary = "Update the manifest of an app")
	public Response addAppManifest(@Context SecurityContext sec, @PathParam("appkey") String appKey, AppManifestConfiguration appManifestConfiguration) {
		try {
			String username = sec.getUserPrincipal().getName();
			User user = UserRepository.getUser(username).get();
			if ((appManifestConfiguration == null) || (appManifestConfiguration.getAppKey() == null)) {
				throw new NotFoundException("Missing appkey or payload in request.");
			}
			if (!settingsService.isAppOwner(appManifestConfiguration.getAppKey(), user)) {
				throw new ForbiddenException("You don't have permissions to save these app settings.");
			}
			settingsService.saveAppManifest(appManifestConfiguration);
			return Response.ok().build();
		} catch (ForbiddenException e) {
			e.printStackTrace();
			return Response.status(Response.Status.FORBIDDEN).build();
		} catch (Exception e) {
			e.printStackTrace();
			return Response.status(Response.Status.BAD_REQUEST).build();
		}
	}
}
