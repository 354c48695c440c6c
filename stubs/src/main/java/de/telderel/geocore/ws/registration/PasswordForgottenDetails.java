// Stand-in for the maker's library de.telderel.geocore (not available): the body of a password reset request.
package de.telderel.geocore.ws.registration;

public class PasswordForgottenDetails {

    private String email;

    public String getEmail() { return email; }

    public void setEmail(String email) { this.email = email; }
}
