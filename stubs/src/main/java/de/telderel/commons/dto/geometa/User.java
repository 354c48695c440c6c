// Stand-in for the maker's library de.telderel.commons (not available): the user as read from georepo_auth (UserRepository returns these).
package de.telderel.commons.dto.geometa;

public class User extends de.telderel.commons.dto.User {
}
