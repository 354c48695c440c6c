/*
 * Builds and sends notification e-mails about registrations, password resets, account deletions,
 * data-layer changes and invoices. Mail settings are fixed at construction, either from servlet
 * init parameters or from an app key whose password is AES-decrypted, and getInstance chooses
 * between the two. Every message is a translated subject plus a translated body with a translated
 * team signature appended, all produced by the shared Translator and handed to the Mailer with the
 * stored login. The notify methods and sendDeclinedPoiUpdateNotification send on a new thread per
 * call and return at once, so send failures never reach the caller. sendGeorepoInvoice instead
 * sends on the calling thread and throws on missing arguments.
 */
package de.telderel.georepo.server.notification;

import de.telderel.commons.dto.RegistrationLanguage;
import de.telderel.commons.dto.User;
import de.telderel.commons.ws.mail.Mailer;
import de.telderel.geocore.ws.registration.PasswordForgottenDetails;
import de.telderel.geocore.ws.registration.UserRegistrationDetails;
import de.telderel.georepo.server.appconfig.AppKey;
import de.telderel.georepo.server.tools.AESGenerator;
import de.telderel.georepo.server.tools.AdminTools;
import de.telderel.georepo.server.tools.Translator;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.servlet.ServletContext;

public class Notifier {

    /**
     * One Translator serves every subject, body and signature, including calls made from the
     * background threads this object starts.
     */
    private Translator t = new Translator();
    /**
     * The mailer, login, sender and default name are set only in a constructor and only read
     * afterwards, including from the notification threads.
     */
    private Mailer mailer;
    private String mailerUser;
    private String mailerPass;
    /**
     * This is the from address of every mail; with an app key it equals the mailing user.
     */
    private String sender;
    /**
     * This name is the fallback when a caller passes a null or empty app name; some office and
     * owner signatures always use it.
     */
    private String defaultApplication;

    /**
     * Creates a notifier from the mail settings in the servlet context's init
     * parameters.
     */
    public Notifier(ServletContext ctx) {
        String mailHost = ctx.getInitParameter("info_mail_host");
        // Integer.valueOf throws NumberFormatException when the port parameter is missing or not
        // numeric, so construction fails rather than creating a mailer without a port.
        Integer mailPort = Integer.valueOf(ctx.getInitParameter("info_mail_port"));
        String mailProtocol = ctx.getInitParameter("info_mail_protocol");
        this.mailer = new Mailer(mailHost, mailPort, mailProtocol);

        this.mailerUser = ctx.getInitParameter("info_mail_user");
        this.mailerPass = ctx.getInitParameter("info_mail_pw");
        this.sender = ctx.getInitParameter("info_mail_sender");
        this.defaultApplication = ctx.getInitParameter("info_mail_default_application_name");
    }

    /**
     * Builds a notifier that uses an app key's own mail account. The password arrives
     * AES-encrypted and is decrypted once here with a generator built from the servlet context,
     * while the default application name still comes from the context's init parameters.
     */
    public Notifier(ServletContext ctx, Mailer mailer, String mailingUser, String aesEncryptedMailingPass) {
        this.mailer = mailer;
        this.mailerUser = mailingUser;
        try {
            this.mailerPass = new AESGenerator(ctx).decrypt(aesEncryptedMailingPass);
        } catch (InvalidKeyException | NoSuchAlgorithmException | InvalidKeySpecException | NoSuchPaddingException | InvalidAlgorithmParameterException | BadPaddingException | IllegalBlockSizeException e) {
            // Any checked crypto failure becomes an unchecked RuntimeException, so constructing
            // through getInstance declares no checked exceptions.
            throw new RuntimeException("AES decrypt error.");
        }
        // The mailing user doubles as the from address, so mails go out under the app key's
        // account.
        this.sender = mailingUser;
        this.defaultApplication = ctx.getInitParameter("info_mail_default_application_name");
    }

    /**
     * Uses the app key's account only when the key and its host, user and password are all
     * non-null; otherwise it falls back to the context settings. Example: a key with host and user
     * but a null password yields the context-configured notifier.
     */
    public static Notifier getInstance(ServletContext ctx, AppKey appkey) {
        if (appkey != null && (appkey.getMailingHost() != null && appkey.getMailingUser() != null && appkey.getMailingPw() != null)) {
            // Only the host comes from the app key; port and protocol are passed as null.
            Mailer mailer = new Mailer(appkey.getMailingHost(), null, null);
            return new Notifier(ctx, mailer, appkey.getMailingUser(), appkey.getMailingPw());
        }
        return new Notifier(ctx);
    }

    /**
     * Notify workspace admins about data changes.
     */
    public void notifyWorkspaceAdminsAboutPOIChanges(final String workspace, final String appName, final String dataLayerName) {

        // The admin lookup runs on this thread as well, so the caller returns before any admin is
        // fetched.
        Thread thread = new Thread("notifyAdminsAboutPOIChanges") {

            @Override
            public void run() {
                // The thread sends one mail per admin, each in that admin's own language. An
                // exception for one admin ends the loop and skips the remaining admins.
                List<User> admins = AdminTools.getAdminUsers(workspace);
                for (User admin : admins) {
                    sendPoiUpdateAdminNotification(dataLayerName, admin.getEmail(), appName, admin.getLanguage());
                }
            }
        };
        thread.start();
    }

    public void notifyWorkspaceAdminsAboutRegistration(final String workspace, final String appName, final String userEmail) {

        Thread thread = new Thread("notifyAdminsAboutRegistration") {

            @Override
            public void run() {
                List<User> admins = AdminTools.getAdminUsers(workspace);
                for (User admin : admins) {
                    // Each admin gets a mail in their own language naming the newly registered
                    // user's address.
                    notifyRecipientAboutWorkspaceRegistration(workspace, userEmail, admin.getEmail(), appName, admin.getLanguage());
                }
            }
        };
        thread.start();
    }

    public void notifyUserAboutRegistrationConfirmationLink(final UserRegistrationDetails registrationDetails, final String appName, final String registrationLink, final RegistrationLanguage language) {

        Thread thread = new Thread("notifyRegistration") {

            @Override
            public void run() {

                // Null and empty names both fall back to the default. Example: appName "" gives
                // defaultApplication, while "Maps" stays "Maps".
                String resolvedAppName = appName == null ? defaultApplication : (appName.isEmpty() ? defaultApplication : appName);

                String subject = t.translate("TRANSLATION_NEW_USER_REGISTRATION_SUBJECT", language, resolvedAppName);
                // The confirmation link is the only body argument; the signature names the
                // resolved app.
                String msgBody = t.translate("TRANSLATION_NEW_USER_REGISTRATION", language, registrationLink);
                String msgTeam = t.translate("TRANSLATION_TEAM_SIGNATURE", language, resolvedAppName);
                // Signature text is appended straight after the body with no separator added here.
                mailer.sendMail(sender, registrationDetails.getEmail(), subject, msgBody + msgTeam, mailerUser, mailerPass);
            }
        };
        thread.start();
    }

    public void notifyTelderelAboutRegistration(final UserRegistrationDetails registrationDetails, final String appName, final RegistrationLanguage language) {

        Thread thread = new Thread("notifyRecipientAboutRegistration") {

            @Override
            public void run() {

                String resolvedAppName = appName == null ? defaultApplication : (appName.isEmpty() ? defaultApplication : appName);

                // This mail goes to the fixed office address, and its body carries the new user's
                // e-mail.
                String subject = t.translate("TRANSLATION_NEW_USER_REGISTRATION_TELDEREL_SUBJECT", language, resolvedAppName);
                String msgBody = t.translate("TRANSLATION_NEW_USER_REGISTRATION_TELDEREL", language, registrationDetails.getEmail());
                // Unlike the subject, this signature always uses defaultApplication instead of the
                // resolved name.
                String msgTeam = t.translate("TRANSLATION_TEAM_SIGNATURE", language, defaultApplication);
                mailer.sendMail(sender, "office@mailhost.example", subject, msgBody + msgTeam, mailerUser, mailerPass);
            }
        };
        thread.start();
    }

    public void notifyAppOwnerAboutUserRegistration(final UserRegistrationDetails registrationDetails, final String appName, final String ownerEmail, final RegistrationLanguage language) {

        // Without an owner address, no thread is started and only a console line is printed;
        // nothing is thrown.
        if (ownerEmail != null) {

            Thread thread = new Thread("notifyRecipientAboutRegistration") {

                @Override
                public void run() {

                    String resolvedAppName = appName == null ? defaultApplication : (appName.isEmpty() ? defaultApplication : appName);

                    String subject = t.translate("TRANSLATION_NEW_USER_REGISTRATION_OWNER_SUBJECT", language, resolvedAppName);
                    String msgBody = t.translate("TRANSLATION_NEW_USER_REGISTRATION_OWNER", language, registrationDetails.getEmail());
                    // As in the office mail, the signature uses defaultApplication even when a
                    // custom app name resolved above.
                    String msgTeam = t.translate("TRANSLATION_TEAM_SIGNATURE", language, defaultApplication);
                    mailer.sendMail(sender, ownerEmail, subject, msgBody + msgTeam, mailerUser, mailerPass);
                }
            };
            thread.start();
        } else {
            System.out.println("Could not send notification to \'" + appName + "\'owner, because ownerEmail is null.");
        }
    }

    /**
     * This runs on the admin-registration thread rather than on its own thread. Reassigning
     * appName only changes the local copy.
     */
    private void notifyRecipientAboutWorkspaceRegistration(String workspace, String registeredUserEmail, String recipientEmail, String appName, RegistrationLanguage language) {

        appName = appName == null ? defaultApplication : (appName.isEmpty() ? defaultApplication : appName);
        // The subject receives only the language, so it contains no app name.
        String subject = t.translate("TRANSLATION_NEW_USER_WORKSPACE_REGISTRATION_SUBJECT", language);
        // The body arguments are the recipient's own address first, then the registered user's
        // address.
        String msgBody = t.translate("TRANSLATION_NEW_USER_WORKSPACE_REGISTRATION", language, recipientEmail, registeredUserEmail);
        String msgTeam = t.translate("TRANSLATION_TEAM_SIGNATURE", language, appName);
        mailer.sendMail(sender, recipientEmail, subject, msgBody + msgTeam, mailerUser, mailerPass);
    }

    public void notifyUserAboutPasswordResetLink(final PasswordForgottenDetails passwordDetails, final String appName, final String resetLink, final RegistrationLanguage language) {

        Thread thread = new Thread("notifyPasswordForgotten") {

            @Override
            public void run() {

                String resolvedAppName = appName == null ? defaultApplication : (appName.isEmpty() ? defaultApplication : appName);

                String subject = t.translate("TRANSLATION_PASSWORD_RESET_REQUEST_SUBJECT", language, resolvedAppName);
                // The reset link is the only body argument.
                String msgBody = t.translate("TRANSLATION_PASSWORD_RESET_REQUEST", language, resetLink);
                String msgTeam = t.translate("TRANSLATION_TEAM_SIGNATURE", language, resolvedAppName);
                // The mail goes to the address from the password-forgotten details.
                mailer.sendMail(sender, passwordDetails.getEmail(), subject, msgBody + msgTeam, mailerUser, mailerPass);
            }
        };
        thread.start();
    }

    public void notifyUserAboutSuccessfulPasswordReset(final String recipientMail, final String appName, final RegistrationLanguage language) {

        Thread thread = new Thread("notifyPasswordResetSuccessful") {
            @Override
            public void run() {
                String resolvedAppName = appName == null ? defaultApplication : (appName.isEmpty() ? defaultApplication : appName);

                String subject = t.translate("TRANSLATION_PASSWORD_RESET_SUBJECT", language, resolvedAppName);
                // The confirmation body takes no arguments beyond the language.
                String msgBody = t.translate("TRANSLATION_PASSWORD_RESET", language);
                String msgTeam = t.translate("TRANSLATION_TEAM_SIGNATURE", language, resolvedAppName);
                mailer.sendMail(sender, recipientMail, subject, msgBody + msgTeam, mailerUser, mailerPass);
            }
        };
        thread.start();
    }

    public void notifyUserAboutAccountDeletion(final String recipientMail, final String appName, final RegistrationLanguage language) {
        Thread thread = new Thread("notifyAccountDeleteConfirmation") {
            @Override
            public void run() {
                String resolvedAppName = appName == null ? defaultApplication : (appName.isEmpty() ? defaultApplication : appName);

                // The subject carries the resolved app name; the body has no arguments beyond the
                // language.
                String subject = t.translate("TRANSLATION_ACCOUNT_DELETION_USER_HEADER", language, resolvedAppName);
                String msgBody = t.translate("TRANSLATION_ACCOUNT_DELETION_USER", language);
                String msgTeam = t.translate("TRANSLATION_TEAM_SIGNATURE", language, resolvedAppName);
                mailer.sendMail(sender, recipientMail, subject, msgBody + msgTeam, mailerUser, mailerPass);
            }
        };
        thread.start();
    }

    public void notifyTelderelAboutAccountRemoval(final String userAccountMail, final String appName, final RegistrationLanguage language) {
        Thread thread = new Thread("notifyTelderelAboutAccountDeletion") {
            @Override
            public void run() {
                String resolvedAppName = appName == null ? defaultApplication : (appName.isEmpty() ? defaultApplication : appName);

                String subject = t.translate("TRANSLATION_ACCOUNT_DELETION_HEADER", language, resolvedAppName);
                // The mail goes to the fixed office address, and the removed account's address
                // fills the body.
                String msgBody = t.translate("TRANSLATION_ACCOUNT_DELETION", language, userAccountMail);
                String msgTeam = t.translate("TRANSLATION_TEAM_SIGNATURE", language, resolvedAppName);
                mailer.sendMail(sender, "office@mailhost.example", subject, msgBody + msgTeam, mailerUser, mailerPass);
            }
        };
        thread.start();
    }

    public void notifyTelderelAboutFailedAccountRemoval(final String userAccountMail, final String appName, final RegistrationLanguage language) {
        // This uses the same thread name as the successful-removal notice but the failed-deletion
        // translation keys.
        Thread thread = new Thread("notifyTelderelAboutAccountDeletion") {
            @Override
            public void run() {
                String resolvedAppName = appName == null ? defaultApplication : (appName.isEmpty() ? defaultApplication : appName);

                String subject = t.translate("TRANSLATION_FAILED_ACCOUNT_DELETION_HEADER", language, resolvedAppName);
                String msgBody = t.translate("TRANSLATION_FAILED_ACCOUNT_DELETION", language, userAccountMail);
                String msgTeam = t.translate("TRANSLATION_TEAM_SIGNATURE", language, resolvedAppName);
                mailer.sendMail(sender, "office@mailhost.example", subject, msgBody + msgTeam, mailerUser, mailerPass);
            }
        };
        thread.start();
    }

    /**
     * Called from the POI-change thread once per admin. The appName reassignment only affects this
     * call.
     */
    private void sendPoiUpdateAdminNotification(String dataLayerName, String recipient, String appName, RegistrationLanguage language) {

        appName = appName == null ? defaultApplication : (appName.isEmpty() ? defaultApplication : appName);

        String subject = t.translate("TRANSLATION_SUGGESTED_DATASET_UPDATE_HEADER", language, appName);
        // The data-layer name is the only body argument.
        String msgBody = t.translate("TRANSLATION_SUGGESTED_DATASET_UPDATE", language, dataLayerName);
        String msgTeam = t.translate("TRANSLATION_TEAM_SIGNATURE", language, appName);
        mailer.sendMail(sender, recipient, subject, msgBody + msgTeam, mailerUser, mailerPass);
    }

    /**
     * This works like the admin POI notice but sends to one given recipient on its own thread,
     * using the declined-update keys.
     */
    public void sendDeclinedPoiUpdateNotification(final String dataLayerName, final String recipient, final String appName, final RegistrationLanguage language) {

        Thread thread = new Thread("updateDeclined") {

            @Override
            public void run() {

                String resolvedAppName = appName == null ? defaultApplication : (appName.isEmpty() ? defaultApplication : appName);

                String subject = t.translate("TRANSLATION_DATASET_UPDATE_DECLINED_HEADER", language, resolvedAppName);
                String msgBody = t.translate("TRANSLATION_DATASET_UPDATE_DECLINED", language, dataLayerName);
                String msgTeam = t.translate("TRANSLATION_TEAM_SIGNATURE", language, resolvedAppName);
                mailer.sendMail(sender, recipient, subject, msgBody + msgTeam, mailerUser, mailerPass);
            }
        };
        thread.start();
    }

    /**
     *
     * @param customerAppAlias The alias of the customer's app.
     * @param providerAppAlias The alias of the provider's app.
     * @param language The language might be different from the provider's or
     * customer's app language.
     */
    public void sendGeorepoInvoice(String recipient, String customerAppAlias, String providerAppAlias, RegistrationLanguage language, String invoiceName, String customerName, String attachmentPath) {

        // Every string argument except language is checked before any translation. A bad call
        // fails with IllegalArgumentException on the caller's thread and sends no mail.
        if (recipient == null) {
            throw new IllegalArgumentException("Recipient may not be null.");
        }
        if (customerAppAlias == null) {
            throw new IllegalArgumentException("Customer app alias may not be null.");
        }
        if (providerAppAlias == null) {
            throw new IllegalArgumentException("Provider app alias may not be null.");
        }
        if (customerName == null) {
            throw new IllegalArgumentException("Customer name may not be null.");
        }
        if (invoiceName == null) {
            throw new IllegalArgumentException("Invoice name may not be null.");
        }
        if (attachmentPath == null) {
            throw new IllegalArgumentException("Attachment path may not be null.");
        }

        // The subject combines the customer app alias and the invoice name.
        String subject = t.translate("TRANSLATION_NEW_INVOICE_SUBJECT", language, customerAppAlias, invoiceName);
        String msgBody = t.translate("TRANSLATION_NEW_INVOICE", language, customerName, customerAppAlias);
        // The signature names the provider app alias, while the subject and body name the
        // customer.
        String msgTeam = t.translate("TRANSLATION_TEAM_SIGNATURE", language, providerAppAlias);
        // The send runs synchronously with the file at attachmentPath attached, so mailer
        // exceptions propagate to the caller.
        mailer.sendMailWithAttachment(sender, recipient, subject, msgBody + msgTeam, mailerUser, mailerPass, attachmentPath);
    }

    public static void main(String[] args) throws IOException, InvalidKeyException, NoSuchPaddingException, InvalidAlgorithmParameterException, BadPaddingException, IllegalBlockSizeException, NoSuchAlgorithmException, InvalidKeySpecException {
    }
}
