// Stand-in for the maker's library de.telderel.commons (not available): holds the credentials for later outgoing requests.
package de.telderel.commons.ws.http.auth;

import de.telderel.commons.UserCredentials;

public class HTTPAuthorizationFactory {

    private UserCredentials credentials;

    public void setCredentials(UserCredentials credentials) {
        this.credentials = credentials;
    }

    public UserCredentials getCredentials() {
        return credentials;
    }
}
