// Stand-in for the maker's library de.telderel.commons (not available): a georepo user as a Jackson bean.
package de.telderel.commons.dto;

public class User {

    private Integer id;
    private String name;
    private String email;
    private RegistrationLanguage language;

    public Integer getId() { return id; }

    public void setId(Integer id) { this.id = id; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public String getEmail() { return email; }

    public void setEmail(String email) { this.email = email; }

    public RegistrationLanguage getLanguage() { return language; }

    public void setLanguage(RegistrationLanguage language) { this.language = language; }
}
