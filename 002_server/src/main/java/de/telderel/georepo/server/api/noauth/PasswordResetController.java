/*
 * Runs a three-step password reset over HTTP without login. A POST with an email stores a reset
 * secret for that user and mails a link to the form route. A GET on that link returns an HTML form
 * that carries the secret and email as hidden fields. That form posts to the final route, which
 * checks the inputs, sets the new password and sends a confirmation mail. Each route first runs
 * the crawler check on the user-agent header and turns failures into plain HTTP status responses
 * instead of throwing.
 */
package de.telderel.georepo.server.api.noauth;

import de.telderel.commons.dto.User;
import de.telderel.geocore.ws.registration.PasswordForgottenDetails;
import de.telderel.geocore.ws.repository.UserRepository;
import de.telderel.georepo.server.notification.Notifier;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.NoSuchElementException;
import java.util.Optional;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.ForbiddenException;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.ext.Provider;

@Path("")
@Provider
public class PasswordResetController {

	@POST
	@Path("/password/reset")
	public static Response sendResetPasswordLink(@Context ServletContext ctx, @Context HttpServletRequest request, PasswordForgottenDetails passwordDetails) {
		// Any exception thrown by the crawler check, the lookup, the secret storage or the mail
		// step ends in one of the status responses below, so this method itself never throws.
		try {
			// Check for robot access
			RegistrationCheck.doCrawlerCheck(request.getHeader("user-agent"));
			
			Optional<User> user = UserRepository.getUser(passwordDetails.getEmail());
			if (!user.isPresent()) { throw new NotFoundException(); }
			
			// user we want to reset password for (= calling user)
			int userId = user.get().getId();
			
			// set up user entry with secret and return it
			String secret = UserRepository.setPasswordResetSecret(userId);
			
			// create url to send secret to user			
			String georepoPlatform = ctx.getInitParameter("GEOREPO_URL_EXT");

			// The email is URL-encoded so characters such as '+' and '@' survive the query string.
			// For example "a+b@x" becomes "a%2Bb%40x". The link path ends in the same
			// /password/resetform route served by getResetPasswordForm.
			String resetLink = georepoPlatform + "/georepo-server/registration/password/resetform?s=" + secret + "&m=" + URLEncoder.encode(passwordDetails.getEmail(), "UTF-8");
			
			// Notify user via mail
			new Notifier(ctx).notifyUserAboutPasswordResetLink(passwordDetails, resetLink, user.get().getLanguage());
		} catch (IOException e) {
			e.printStackTrace();
			// An IOException here can come from URLEncoder.encode (UnsupportedEncodingException)
			// or from the notifier, and both are reported as 400.
			return Response.status(Status.BAD_REQUEST).build();
		} catch (NotFoundException | NoSuchElementException e) {
			return Response.status(Status.NOT_FOUND).build();
		} catch (InternalError | RuntimeException e) {
			e.printStackTrace();
			return Response.status(Status.INTERNAL_SERVER_ERROR).build();
		}
		
		return Response.ok().build();
	}
	
	@GET
	@Path("/password/resetform")
	public static Response getResetPasswordForm(@Context ServletContext ctx, @Context HttpServletRequest request, @QueryParam("s") String secret, @QueryParam("m") String email) {
		try {
			// Check for robot access
			RegistrationCheck.doCrawlerCheck(request.getHeader("user-agent"));

			String georepoPlatform = ctx.getInitParameter("GEOREPO_URL_EXT");
			// The form posts back to the route handled by resetPassword, built from the same
			// GEOREPO_URL_EXT base as the mailed link.
			String submitLink = georepoPlatform + "/georepo-server/registration/password";
			
			// The secret and email from the query string go through escapeHtml before being placed
			// in attribute values.
			String pwResetForm = 
					"<html>" +
					"<form action='" + submitLink + "' method='post'>" +
					"<div align='center'>" +
					"<p id='resetpwusername'>Change your password</p><br>" +
					"<table class='logintable'>" +
					"    <tr><td><input name='resetpw' type='password'  placeholder='New password'/></td></tr>" +
					"    <tr><td><input name='resetpwrepeat' type='password'  placeholder='Repeat new password'/></td></tr>" +
					"    <tr><td><input name='secret' type='hidden' value='" + escapeHtml(secret) + "'/></td></tr>" +
					"    <tr><td><input name='email' type='hidden' value='" + escapeHtml(email) + "'/></td></tr>" +
					"</table><br>" +
					"<input type='submit' value='Reset password'>" +
					"</div>" +
					"</form>" +
					"</html>";
			
			return Response.ok().entity(pwResetForm).build();	
		} catch (NotFoundException e) {
			return Response.status(Status.NOT_FOUND).build();		
		} catch (InternalError | RuntimeException e) {
			e.printStackTrace();
			return Response.status(Status.INTERNAL_SERVER_ERROR).build();
		}
	}

	@POST
	@Path("/password")
	public static Response resetPassword(@Context ServletContext ctx, @Context HttpServletRequest request, @FormParam("resetpw") String resetPassword, @FormParam("resetpwrepeat") String resetPasswordRepeat, @FormParam("secret") String secret, @FormParam("email") String email) {
		try {
			// Check for robot access
			RegistrationCheck.doCrawlerCheck(request.getHeader("user-agent"));

			// The user is looked up before the secret is checked, so an unknown email gives 404
			// even when the secret is missing.
			Optional<User> user = UserRepository.getUser(email);
			if (!user.isPresent()) { throw new NotFoundException(); }
						
			// The literal string "null" is rejected because escapeHtml writes "null" into the
			// hidden field when the form was opened without an s parameter.
			if (secret == null || secret.equals("null")) throw new ForbiddenException();
			
			if (!resetPassword.equals(resetPasswordRepeat)) {
				System.out.println("Password reset: new passwords do not equal.");
				// Mismatched passwords are reported through the IOException catch, which returns
				// 400 with this message as the body.
				throw new IOException("New passwords must be equal.");
			}
			
			UserRepository.resetPassword(resetPassword, secret, email);
			
			new Notifier(ctx).notifyUserAboutSuccessfulPasswordReset(email, user.get().getLanguage());
			
			String confirmation = "<html><center><div style='color:#224366;margin:40px'>Your password has been succesfully changed.</div></center></html>";
			return Response.ok().entity(confirmation).build();
		} catch (IOException e) {
			e.printStackTrace();
			return Response.status(Status.BAD_REQUEST).entity(e.getMessage()).build();
		} catch (NotFoundException e) {
			return Response.status(Status.NOT_FOUND).build();		
		} catch (ForbiddenException e) {
			e.printStackTrace();
			return Response.status(Status.FORBIDDEN).build();
		}
	}

	// Escapes request values before they are written into the HTML form
	private static String escapeHtml(String value) {
		// Returning the text "null" instead of null keeps the string concatenation in the form
		// working, and resetPassword rejects that value.
		if (value == null) return "null";
		// "&" is replaced first so the ampersands added by the later replacements are not escaped
		// a second time. For example "<a'" becomes "&lt;a&#39;".
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}

}
