// Stand-in for the maker's library de.telderel.geocore (not available): the details a user registers with.
package de.telderel.geocore.ws.registration;

public class UserRegistrationDetails {

    private String email;

    public String getEmail() { return email; }

    public void setEmail(String email) { this.email = email; }
}
