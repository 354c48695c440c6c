package de.telderel.georepo.server.noauth;

import java.io.IOException;

import javax.ws.rs.NotFoundException;

/**
 * Static request checks shared by the registration and password endpoints.
 */
public class RegistrationCheck {
    /**
     * Checks the user agent
     * @param userAgent
     */
    static void doCrawlerCheck(String userAgent) {
        // block crawlers and bots
        String lowerCaseUserAgent = userAgent.toLowerCase();
        if (lowerCaseUserAgent.contains("bot") || lowerCaseUserAgent.contains("crawl")) {
            throw new NotFoundException();
        }
    }

    /**
     * Checks if given email is valid, throws exception if invalid:
     * e.g. not null, contains @, ., x@x.x
     *
     * @param email
     * @throws IOException
     */
    public static void doEmailCheck(String email) throws IOException {
        // check if email address is acceptable
        if (email == null
                || !(email.contains("@") && email.contains("."))) {
            throw new IOException("Invalid email provided.");
        }
        try {
            // both parts around the @ must exist
            email.split("@")[0].length();
            email.split("@")[1].length();
        } catch (IndexOutOfBoundsException e) {
            throw new IOException("Invalid email provided.");
        }
        int localPartLength = email.split("@")[0].length();
        int domainLength = email.split("@")[1].length();
        if (!(localPartLength >= 1
                && domainLength >= 3)) {
            throw new IOException("Invalid email provided.");
        }
    }

}
