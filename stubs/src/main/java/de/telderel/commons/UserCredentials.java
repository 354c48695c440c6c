// Stand-in for the maker's library de.telderel.commons (not available): a user name and password pair.
package de.telderel.commons;

public class UserCredentials {

    private String user;
    private String password;

    public void setUserCredentials(String user, String password) {
        this.user = user;
        this.password = password;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }
}
