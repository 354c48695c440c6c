package de.telderel.georepo.server.repository;

import de.telderel.commons.dto.User;
import de.telderel.commons.jdbc.JDBCConnectionJNDI;
import de.telderel.geocore.ws.repository.UserRepository;
import de.telderel.georepo.server.api.tags.GeorepoTag;
import de.telderel.georepo.server.api.workspaces.Workspace;
import de.telderel.georepo.server.tools.AdminTools;
import de.telderel.georepo.server.tools.QueryCheck;
import de.telderel.georepo.server.tools.TableTools;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each layer has its own tag table. A null grpstatus marks an accepted tag, 'n' a suggested
 * addition and 'd' a suggested deletion. Only the tag and history tables are created or queried
 * per layer id here.
 */
public class TagRepository extends ParentDatasetRepository {

    /**
     * Gets all distinct tags of all features in a
     * given layer.
     * 
     * @return a list of tags (can also be an empty list)
     * @throws SQLException if something goes wrong
     */
    public static List<String> getTags(int layerId) throws SQLException {
        // get the tag table name
        JDBCConnectionJNDI jdbcData = null;
        String tagTable = TableTools.getTagTableName(layerId);

        List<String> tags = new ArrayList<String>();
        try {
            jdbcData = new JDBCConnectionJNDI("jdbc/georepoDataResource");

            // Only accepted tags (grpstatus null) are returned. Pending suggestions are left out.
            String sql = "SELECT DISTINCT tag FROM " + tagTable + " WHERE grpstatus is null;";
            System.out.println(sql);
            PreparedStatement ps = jdbcData.prepareStatement(sql);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                String tag = rs.getString("tag");
                if (tag != null) {
                    tags.add(tag);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new SQLException(e);
        } finally {
            if (jdbcData != null) {
                jdbcData.closeAll();
                jdbcData = null;
            }
        }

        return tags;
    }

    /**
     * Gets all tags that have been suggested in a
     * given layer
     * and that have not yet reviewed. If the requesting
     * user is a workspace admin, all tags will be returned.
     * Otherwise, the returned tags will only belong to this user.
     * The tag is stored in the tag property of the tag object.
     * 
     * @return a list of tags (can also be an empty list)
     * @throws SQLException if something goes wrong
     */
    public static List<GeorepoTag> getUnreviewedTags(int layerId, String workspace, User requestingUser) throws SQLException {
        // get the tag table name
        JDBCConnectionJNDI jdbcData = null;
        String tagTable = TableTools.getTagTableName(layerId);

        List<GeorepoTag> tags = new ArrayList<GeorepoTag>();
        try {
            jdbcData = new JDBCConnectionJNDI("jdbc/georepoDataResource");

            // check if requesting user is workspace admin
            boolean isWorkspaceAdmin = AdminTools.isWorkspaceAdmin(requestingUser.getId(),
                    new Workspace(workspace));

            StringBuilder sb = new StringBuilder();
            // Unreviewed means any non-null grpstatus, so both 'n' and 'd' suggestions are
            // included.
            sb.append("SELECT DISTINCT id, gfid, tag, grpstatus, insertedby, insertedat FROM " + tagTable + " "
                    + "WHERE grpstatus is not null ");
            if (!isWorkspaceAdmin) {
                // Non-admins only see the suggestions they inserted themselves.
                sb.append(" AND insertedby = " + requestingUser.getId());
            }
            // Sorting by id first keeps the rows in id order.
            sb.append(" ORDER BY id, gfid, tag, grpstatus, insertedby, insertedat;");

            System.out.println(sb.toString());
            PreparedStatement ps = jdbcData.prepareStatement(sb.toString());
            ResultSet rs = ps.executeQuery();

            List<Integer> creators = new ArrayList<Integer>();
            while (rs.next()) {
                GeorepoTag tag = new GeorepoTag();
                tag.setId(rs.getInt("id"));
                tag.setGfid(rs.getInt("gfid"));
                tag.setTag(rs.getString("tag"));
                tag.setGrpstatus(rs.getString("grpstatus"));
                tag.setCreatedat(rs.getString("insertedat"));
                int insertedby = rs.getInt("insertedby");
                // The creator field holds the numeric user id as text until addCreatorInfo
                // replaces it with a name. A NULL insertedby reads as 0.
                tag.setCreator(String.valueOf(insertedby));

                creators.add(insertedby);

                tags.add(tag);
            }
            // Runs after the loop so that all creator ids are resolved in one lookup.
            addCreatorInfo(tags, creators, isWorkspaceAdmin);
        } catch (Exception e) {
            e.printStackTrace();
            throw new SQLException(e);
        } finally {
            if (jdbcData != null) {
                jdbcData.closeAll();
                jdbcData = null;
            }
        }

        return tags;
    }

    /**
     * Gets all distinct tags of all features in a
     * given layer and maps them to the id of the features.
     * 
     * @return a map of tags and feature ids (can also be an empty map)
     * @throws SQLException if something goes wrong
     */
    public static Map<Integer, List<String>> getTagsWithGfid(int layerId) throws SQLException {
        // get the tag table name
        JDBCConnectionJNDI jdbcData = null;
        String tagTable = TableTools.getTagTableName(layerId);

        Map<Integer, List<String>> tags = new HashMap<Integer, List<String>>();
        try {
            jdbcData = new JDBCConnectionJNDI("jdbc/georepoDataResource");

            // Only accepted tags are included. The ordering gives each feature's list in tag
            // order.
            String sql = "SELECT DISTINCT gfid, tag FROM " + tagTable + " WHERE grpstatus is null"
                    + " ORDER BY gfid, tag;";
            System.out.println(sql);
            PreparedStatement ps = jdbcData.prepareStatement(sql);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                String tag = rs.getString("tag");
                if (tag != null) {
                    int gfid = rs.getInt("gfid");
                    // Rows with gfid 0, or a NULL gfid (which reads as 0), are skipped.
                    if (gfid != 0) {
                        List<String> tagList = tags.get(gfid);
                        if (tagList == null) {
                            tagList = new ArrayList<String>();
                        }
                        tagList.add(tag);
                        tags.put(gfid, tagList);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new SQLException(e);
        } finally {
            if (jdbcData != null) {
                jdbcData.closeAll();
                jdbcData = null;
            }
        }

        return tags;
    }

    /**
     * A checker if the tag table of a layer exists.
     * 
     * @param layerId
     * @return true if the tag table exists
     */
    public static boolean checkTagTableExists(int layerId) throws SQLException {

        // get the tag table name
        JDBCConnectionJNDI jdbcData = null;
        String tagTable = TableTools.getTagTableName(layerId);

        try {
            jdbcData = new JDBCConnectionJNDI("jdbc/georepoDataResource");
            if (ParentDatasetRepository.tableExists(jdbcData, "public", tagTable)) {
                // table exists
                return true;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            throw new SQLException(e);
        } finally {
            if (jdbcData != null) {
                jdbcData.closeAll();
                jdbcData = null;
            }
        }
    }

    /**
     * A method to add a list of tags for a new feature, thus for suggested
     * tags a group status should be set. On adding them from the accept
     * or decline operations, they should not get a grpstatus value.
     * 
     * @param layerId
     * @param userId
     * @param gfid
     * @param tags
     * @return the added tags
     * @throws SQLException if something goes wrong
     */
    public static List<String> addNewTagsSuggestion(int layerId, int userId, int gfid, List<String> tags) throws SQLException {

        // An empty list is rejected because an INSERT with no VALUES tuples is not valid SQL.
        if (tags == null || tags.isEmpty()) {
            throw new IllegalArgumentException("Tags may not be empty.");
        }

        // get the tag table name
        JDBCConnectionJNDI jdbcData = null;
        String tagTable = TableTools.getTagTableName(layerId);

        try {

            jdbcData = new JDBCConnectionJNDI("jdbc/georepoDataResource");

            // write suggested tags into database
            StringBuilder sql = new StringBuilder();

            // All tags go in one multi-row INSERT, so either all rows are written or none.
            sql.append("INSERT INTO " + tagTable + "(gfid, tag, grpstatus, insertedby) VALUES");

            for (int cnt = 0; cnt < tags.size(); cnt++) {
                if (cnt > 0) {
                    sql.append(",");
                }
                // gfid is an int and is concatenated. The tag and user are bound, and 'n' marks a
                // suggested addition.
                sql.append("(" + gfid + ",?,'n',?)");
            }
            sql.append(";");
            System.out.println(sql);
            PreparedStatement ps = jdbcData.prepareStatement(sql.toString());
            int cnt = 1;
            for (String tag : tags) {
                // Tuple k uses placeholders 2k-1 (tag) and 2k (user). For example, with 3 tags the
                // second tag binds to 3 and its user to 4.
                ps.setString(cnt * 2 - 1, tag);
                ps.setInt(cnt * 2, userId);
                cnt++;
            }
            ps.executeUpdate();

        } catch (Exception e) {
            e.printStackTrace();
            throw new SQLException(e);
        } finally {
            if (jdbcData != null) {
                jdbcData.closeAll();
                jdbcData = null;
            }
        }

        // The input list is returned unchanged. Duplicates are inserted as separate rows.
        return tags;
    }

    /**
     * A method to add suggestions to delete a list of tags of a feature.
     * The suggestions get the group status 'd'.
     * 
     * @param layerId
     * @param userId
     * @param gfid
     * @param tags
     * @return the tags suggested for deletion
     * @throws SQLException if something goes wrong
     */
    public static List<String> addDeleteTagsSuggestion(int layerId, int userId, int gfid, List<String> tags) throws SQLException {

        if (tags == null || tags.isEmpty()) {
            throw new IllegalArgumentException("Tags may not be empty.");
        }

        // get the tag table name
        JDBCConnectionJNDI jdbcData = null;
        String tagTable = TableTools.getTagTableName(layerId);

        try {

            jdbcData = new JDBCConnectionJNDI("jdbc/georepoDataResource");

            // write suggested tags into database
            StringBuilder sql = new StringBuilder();

            sql.append("INSERT INTO " + tagTable + "(gfid, tag, grpstatus, insertedby) VALUES");

            for (int cnt = 0; cnt < tags.size(); cnt++) {
                if (cnt > 0) {
                    sql.append(",");
                }
                // 'd' marks a suggestion to remove the tag from the feature.
                sql.append("(" + gfid + ",?,'d',?)");
            }
            sql.append(";");
            System.out.println(sql);
            PreparedStatement ps = jdbcData.prepareStatement(sql.toString());
            int cnt = 1;
            for (String tag : tags) {
                ps.setString(cnt * 2 - 1, tag);
                ps.setInt(cnt * 2, userId);
                cnt++;
            }
            ps.executeUpdate();

        } catch (Exception e) {
            e.printStackTrace();
            throw new SQLException(e);
        } finally {
            if (jdbcData != null) {
                jdbcData.closeAll();
                jdbcData = null;
            }
        }

        return tags;
    }

    /**
     * Creates a tag table for a layer.
     * 
     * @param layerId
     * @throws SQLException if something goes wrong
     */
    public static void createTagTable(int layerId) throws SQLException {

        // get the tag table name
        JDBCConnectionJNDI jdbcData = null;
        String tagTable = TableTools.getTagTableName(layerId);

        try {
            jdbcData = new JDBCConnectionJNDI("jdbc/georepoDataResource");

            // Returns early when the table exists, so the column layout of an existing table is
            // never checked.
            if (ParentDatasetRepository.tableExists(jdbcData, "public", tagTable)) {
                // table already exists
                return;
            }

            // write into database
            String sql = "CREATE TABLE IF NOT EXISTS public." + tagTable + "("
                    + "id SERIAL PRIMARY KEY NOT NULL,"
                    + "gfid integer NOT NULL,"
                    + "tag text NOT NULL,"
                    + "grpstatus text,"
                    + "insertedby integer,"
                    + "insertedat timestamp without time zone DEFAULT timezone('utc'::text, now()) NOT NULL);";
            System.out.println(sql);
            jdbcData.execute(sql);
        } catch (Exception e) {
            e.printStackTrace();
            throw new SQLException(e);
        } finally {
            if (jdbcData != null) {
                jdbcData.closeAll();
                jdbcData = null;
            }
        }
    }

    /**
     * Accepts a tag suggestion. A suggested new tag is kept and other
     * entries of the same tag are removed. A suggested deletion removes
     * the tag from the feature.
     * 
     * @param tagTable
     * @param gfid
     * @param tagId
     */
    public static void acceptTag(String tagTable, int gfid, int tagId) {
        // The table name is checked because it is concatenated into the SQL. gfid and tagId are
        // ints.
        QueryCheck.checkTableName(tagTable);

        JDBCConnectionJNDI jdbcData = null;
        try {

            jdbcData = new JDBCConnectionJNDI("jdbc/georepoDataResource");

            // first get the name of the tag
            String sql = "SELECT tag, grpstatus FROM public." + tagTable
                    + " WHERE gfid=" + gfid + " AND id=" + tagId;
            System.out.println(sql);
            ResultSet rs = jdbcData.executeQuery(sql);
            // should hold only one result element
            if (!rs.next()) {
                throw new IllegalArgumentException(
                        "No tag suggestion to process with the given id.");
            }

            String tagname = rs.getString("tag");
            // Only the first character is checked. An already accepted row has a null grpstatus,
            // so accepting it again fails here.
            char grpstatus = rs.getString("grpstatus").charAt(0);

            String accept;
            if (grpstatus == 'd') {
                // if it is an entry suggesting to delete a tag, simply remove
                // it from the table
                accept = "DELETE FROM public." + tagTable + " WHERE gfid=" + gfid + " AND tag=?";

            } else if (grpstatus == 'n') {
                // if a tag is to be added, its an update; delete double
                // entries
                accept = "DELETE FROM public." + tagTable + " WHERE gfid=" + gfid
                        + " AND tag=? AND id != " + tagId + ";"
                        + "UPDATE public." + tagTable + " SET grpstatus=null WHERE gfid="
                        + gfid + " AND id=" + tagId + ";";
            } else {
                // Any status other than 'd' or 'n' is rejected.
                throw new RuntimeException("Expression " + grpstatus
                        + " not allowed for tag update suggestion.");
            }
            System.out.println(accept);
            PreparedStatement ps = jdbcData.prepareStatement(accept);
            ps.setString(1, tagname);
            ps.executeUpdate();
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            if (jdbcData != null) {
                jdbcData.closeAll();
                jdbcData = null;
            }
        }
    }

    /**
     * Declines a tag suggestion. The thereby declined element will get
     * removed.
     * 
     * @param tagTable
     * @param gfid
     * @param tagId
     */
    public static void declineTag(String tagTable, int gfid, int tagId) {
        QueryCheck.checkTableName(tagTable);

        JDBCConnectionJNDI jdbcData = null;

        try {
            jdbcData = new JDBCConnectionJNDI("jdbc/georepoDataResource");
            // Removes only the one suggestion row. When nothing matches, the call silently changes
            // nothing.
            String decline = "DELETE FROM " + tagTable + " WHERE gfid=" + gfid + " AND id=" + tagId + ";";
            jdbcData.execute(decline);
        } catch (SQLException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            if (jdbcData != null) {
                jdbcData.closeAll();
                jdbcData = null;
            }
        }
    }

    /**
     * Replaces each tag's numeric creator id with a name, and with a mail address for admins only.
     * Ids with no matching user get placeholders. The given list is changed in place and returned.
     */
    private static List<GeorepoTag> addCreatorInfo(List<GeorepoTag> tags, List<Integer> creatorIds,
            boolean asWorkspaceAdmin) {

        List<User> creators = UserRepository.getUsersById(creatorIds);

        Map<Integer, User> creatorMap = new HashMap<Integer, User>();
        for (User creator : creators) {
            creatorMap.put(creator.getId(), creator);
        }

        for (GeorepoTag tag : tags) {
            // The creator field must still hold the numeric id set in getUnreviewedTags.
            int userid = Integer.valueOf(tag.getCreator());
            User documentCreator = creatorMap.get(userid);
            String documentCreatorMail = "deleted-user@unknown";
            String documentCreatorName = "deleted-user";
            if (documentCreator != null) {
                documentCreatorMail = documentCreator.getEmail();
                // get username from mail address
                documentCreatorName = ParentDatasetRepository.getCreatorName(documentCreatorMail);
            }
            tag.setCreator(documentCreatorName);
            if (asWorkspaceAdmin) {
                tag.setCreatormail(documentCreatorMail);
            }
        }

        return tags;
    }
}
