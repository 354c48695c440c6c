package de.telderel.georepo.server.noauth;

import de.telderel.commons.dto.User;
import de.telderel.geocore.ws.registration.PasswordForgottenDetails;
import de.telderel.geocore.ws.repository.UserRepository;
import de.telderel.georepo.server.appconfig.AppKey;
import de.telderel.georepo.server.appconfig.AppSettingsService;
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
import javax.ws.rs.ext.Provider;

@Provider
@Path("")
public class PasswordResetController {

  /**
   * Sends a password reset link to the user's email address.
   * The user will be able to enter a new password on georepo-server/registration/password/resetform.
   * @param ctx The ServletContext.
   * @param passwordDetails The PasswordForgottenDetails entity.
   * @return 200 OK if success.
   *         400 BAD REQUEST if an IO error occurs.
   *         404 NOT FOUND if user does not exist.
   *         500 INTERNAL SERVER ERROR if exception.
   */
  @POST
  @Path("/password/reset")
  public static Response sendResetPasswordLink(
    @Context ServletContext ctx,
    @Context HttpServletRequest request,
    PasswordForgottenDetails passwordDetails
  ) {
    // The 404 clause sits before the RuntimeException clause because NotFoundException is a
    // RuntimeException. With the order swapped, the 404 clause would be unreachable and would not
    // compile.
    try {
	  // Reject crawler and register bot requests
	  RegistrationCheck.doCrawlerCheck(request.getHeader("user-agent"));
	    
      // An unknown email address ends here as 404, before any secret is stored or mail is sent.
      Optional<User> user = UserRepository.getUser(passwordDetails.getEmail());
      if(!user.isPresent()) {
        throw new NotFoundException();
      }

      int userId = user.get().getId();
      final AppKey appkeyFromHeader = AppSettingsService.getAppKeyFromHeader(request);
      // Requests without an app key header still get a reset secret, stored with a null alias.
      String appAlias = appkeyFromHeader == null ? null : appkeyFromHeader.getAlias();
      String secret = UserRepository.setPasswordResetSecret(userId, appAlias);

      String georepoPlatform = ctx.getInitParameter("GEOREPO_URL_EXT");
      // Only the email is URL-encoded, so characters such as '+' or '@' reach the form's "m"
      // parameter intact. An UnsupportedEncodingException from this call is an IOException and
      // maps to 400.
      String resetLink = georepoPlatform + "/georepo-server/registration/password/resetform" + "?s=" + secret + "&m=" + URLEncoder.encode(passwordDetails.getEmail(), "UTF-8");

      // The header app key is passed on here, so the mail can differ per app.
      Notifier notifier = Notifier.getInstance(ctx, appkeyFromHeader);
      notifier.notifyUserAboutPasswordResetLink(passwordDetails, appAlias, resetLink, user.get().getLanguage());
    } catch(IOException e) {
      e.printStackTrace();
      return Response.status(Response.Status.BAD_REQUEST).build();
    } catch(NotFoundException | NoSuchElementException e) {
      return Response.status(Response.Status.NOT_FOUND).build();
    } catch(InternalError | RuntimeException e) {
      e.printStackTrace();
      return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
    }
    return Response.ok().build();
  }


  /**
   * Returns the HTML form in which the user can enter a new password.
   * @param ctx The ServletContext.
   * @param secret The user's reset secret.
   * @param email The email address of the user who wants to reset her password.
   * @return 200 OK with the password reset form.
   */
  @GET
  @Path("/password/resetform")
  public static Response getResetPasswordForm(@Context ServletContext ctx, @Context HttpServletRequest request, @QueryParam("s") String secret, @QueryParam("m") String email) {
    // This handler does no user or secret lookup. It only echoes both query values into the form,
    // so any link renders a form.
    try {
    	// Reject crawler and register bot requests
	    RegistrationCheck.doCrawlerCheck(request.getHeader("user-agent"));
    	
      String georepoPlatform = ctx.getInitParameter("GEOREPO_URL_EXT");
      String submitLink = georepoPlatform + "/georepo-server/registration/password";

      // TODO: password reset html doc depends on language!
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
              "</table>" +
              "<br>" +
              "<input type='submit' value='Reset password'>" +
            "</div>" +
          "</form>" +
        "</html>";
	
      return Response.ok().entity(pwResetForm).build();
    } catch(NotFoundException e) {
      return Response.status(Response.Status.NOT_FOUND).build();
    } catch(InternalError | RuntimeException e) {
      e.printStackTrace();
      return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
    }
  }

  /**
   * Resets the user's password if the secret is valid. Used to relay submitted information from the password reset form.
   * @param ctx The ServletContext.
   * @param resetPassword The new password.
   * @param resetPasswordRepeat The repetition of the new password.
   * @param secret The user's reset secret
   * @param email The user's email address.
   * @return
   *   200 OK if success.
   *   400 BAD REQUEST if the passwords differ.
   *   403 FORBIDDEN if the secret is missing.
   *   404 NOT FOUND if user does not exist.
   */
  @POST
  @Path("/password")
  public static Response resetPassword(
    @Context ServletContext ctx,
	@Context HttpServletRequest request,
    @FormParam("resetpw") String resetPassword,
    @FormParam("resetpwrepeat") String resetPasswordRepeat,
    @FormParam("secret") String secret,
    @FormParam("email") String email
  ) {
    try {
    	// Reject crawler and register bot requests
	    RegistrationCheck.doCrawlerCheck(request.getHeader("user-agent"));
 	  
      // The user lookup runs before the secret check, so an unknown email gives 404 even when no
      // secret was sent.
      Optional<User> user = UserRepository.getUser(email);
      if(!user.isPresent()) {
        throw new NotFoundException();
      }

      // The string "null" counts as missing, because the reset form writes that text into the
      // hidden field when the link had no "s" parameter.
      if(secret == null || secret.equals("null")) {
        throw new ForbiddenException();
      }

      if(!resetPassword.equals(resetPasswordRepeat)) {
        System.out.println("Password reset: new passwords do not equal.");
        // Mismatched passwords are signalled as an IOException so that they share the 400 branch
        // below.
        throw new IOException("New passwords must be equal.");
      }

      final String pwResetApp = UserRepository.resetPassword(resetPassword, secret, email);

      System.out.println("pwresetapp: " + pwResetApp);

      // The success mail uses the app key from this request's header, not the one from the
      // original reset request.
      final AppKey appkeyFromHeader = AppSettingsService.getAppKeyFromHeader(request);
      Notifier notifier = Notifier.getInstance(ctx, appkeyFromHeader);
      notifier.notifyUserAboutSuccessfulPasswordReset(email, pwResetApp, user.get().getLanguage());

      // TODO: Send different html depending on language
      String confirmation = "<html><center><div style='color:#224366;margin:40px'>Your password has been succesfully changed.</div></center></html>";
      return Response.ok().entity(confirmation).build();
    } catch(IOException e) {
      e.printStackTrace();
      return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
    } catch(NotFoundException e) {
      return Response.status(Response.Status.NOT_FOUND).build();
    } catch(ForbiddenException e) {
      e.printStackTrace();
      return Response.status(Response.Status.FORBIDDEN).build();
    }
  }

  /**
   * Escapes a value for use inside an HTML attribute.
   */
  private static String escapeHtml(String value) {
    // Returns null for null input, and callers concatenate that as "null". '&' is replaced first
    // so that the entities added afterwards are not escaped again. For example, "a'b" becomes
    // "a&#39;b".
    if(value == null) {
      return null;
    }
    return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
      .replace("'", "&#39;").replace("\"", "&quot;");
  }
}
