// Stand-in for the maker's library de.telderel.geocore (not available): the users of georepo_auth (table users).
package de.telderel.geocore.ws.repository;

import de.telderel.commons.dto.RegistrationLanguage;
import de.telderel.commons.dto.User;
import de.telderel.commons.jdbc.JDBCConnectionJNDI;

import java.security.SecureRandom;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.Optional;

import javax.ws.rs.ForbiddenException;

/** Database failures are thrown as RuntimeException. Users are returned as de.telderel.commons.dto.geometa.User. */
public class UserRepository {

    private static final String AUTH_DS = "jdbc/georepoAuthDatasource";
    private static final String COLUMNS = "SELECT id, name, email, language FROM users ";

    private interface Work<T> {
        T run(JDBCConnectionJNDI jdbc) throws SQLException;
    }

    private static <T> T withAuthDb(Work<T> work) {
        JDBCConnectionJNDI jdbc = null;
        try {
            jdbc = new JDBCConnectionJNDI(AUTH_DS);
            return work.run(jdbc);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            if (jdbc != null) jdbc.closeAll();
        }
    }

    private static List<User> readUsers(ResultSet rs) throws SQLException {
        List<User> users = new ArrayList<>();
        while (rs.next()) {
            User u = new de.telderel.commons.dto.geometa.User();
            u.setId(rs.getInt("id"));
            u.setName(rs.getString("name"));
            u.setEmail(rs.getString("email"));
            u.setLanguage(RegistrationLanguage.getRegistrationLanguage(rs.getString("language")));
            users.add(u);
        }
        return users;
    }

    /** The user with this name, else the one with this email address; empty if there is none. */
    public static Optional<User> getUser(String nameOrEmail) {
        return withAuthDb(jdbc -> {
            PreparedStatement ps = jdbc.prepareStatement(COLUMNS + "WHERE name = ? OR email = ? ORDER BY (name = ?) DESC LIMIT 1");
            ps.setString(1, nameOrEmail);
            ps.setString(2, nameOrEmail);
            ps.setString(3, nameOrEmail);
            return readUsers(jdbc.executePreparedQuery(ps)).stream().findFirst();
        });
    }

    /** The id of the user with this name, null if there is none. */
    public static Integer getUserId(String name) {
        return withAuthDb(jdbc -> {
            PreparedStatement ps = jdbc.prepareStatement("SELECT id FROM users WHERE name = ?");
            ps.setString(1, name);
            ResultSet rs = jdbc.executePreparedQuery(ps);
            return rs.next() ? rs.getInt(1) : null;
        });
    }

    /** The users with these ids (unknown ids are left out, each user once). */
    public static List<User> getUsersById(List<Integer> ids) {
        Integer[] idArray = ids.stream().filter(i -> i != null).toArray(Integer[]::new);
        if (idArray.length == 0) return Collections.emptyList();
        return withAuthDb(jdbc -> {
            PreparedStatement ps = jdbc.prepareStatement(COLUMNS + "WHERE id = ANY (?)");
            ps.setArray(1, ps.getConnection().createArrayOf("integer", idArray));
            return readUsers(jdbc.executePreparedQuery(ps));
        });
    }

    public static void incrementAllowedWorkspaceCount(User user) {
        withAuthDb(jdbc -> {
            PreparedStatement ps = jdbc.prepareStatement("UPDATE users SET allowedworkspacecount = allowedworkspacecount + 1 WHERE id = ?");
            ps.setInt(1, user.getId());
            return jdbc.executePreparedUpdate(ps);
        });
    }

    /**
     * Stores a new random reset secret for the user and returns it. The app alias is kept with it
     * (column resetsecret holds "secret" or "secret:alias") and given back by resetPassword.
     */
    public static String setPasswordResetSecret(int userId, String appAlias) {
        byte[] bytes = new byte[24];
        new SecureRandom().nextBytes(bytes);
        String secret = HexFormat.of().formatHex(bytes);
        withAuthDb(jdbc -> {
            PreparedStatement ps = jdbc.prepareStatement("UPDATE users SET resetsecret = ? WHERE id = ?");
            ps.setString(1, appAlias == null ? secret : secret + ":" + appAlias);
            ps.setInt(2, userId);
            return jdbc.executePreparedUpdate(ps);
        });
        return secret;
    }

    /**
     * Sets the new password (stored as lower-case hex SHA-256) of the user with this email when the secret
     * matches the stored reset secret, which is then cleared. Returns the app alias stored with the secret
     * (null if none). Throws ForbiddenException when there is no such user or the secret does not match.
     */
    public static String resetPassword(String newPassword, String secret, String email) {
        return withAuthDb(jdbc -> {
            PreparedStatement ps = jdbc.prepareStatement("SELECT id, resetsecret FROM users WHERE email = ?");
            ps.setString(1, email);
            ResultSet rs = jdbc.executePreparedQuery(ps);
            while (rs.next()) {
                String stored = rs.getString("resetsecret");
                if (stored == null || secret == null || secret.isEmpty()) continue;
                int colon = stored.indexOf(':');
                if (!(colon < 0 ? stored : stored.substring(0, colon)).equals(secret)) continue;
                PreparedStatement up = jdbc.prepareStatement(
                        "UPDATE users SET password = encode(sha256(convert_to(?, 'UTF8')), 'hex'), resetsecret = NULL WHERE id = ?");
                up.setString(1, newPassword);
                up.setInt(2, rs.getInt("id"));
                jdbc.executePreparedUpdate(up);
                return colon < 0 ? null : stored.substring(colon + 1);
            }
            throw new ForbiddenException("Invalid password reset secret.");
        });
    }
}
