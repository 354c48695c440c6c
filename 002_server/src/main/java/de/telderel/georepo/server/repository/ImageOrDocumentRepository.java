/*
 * Stores and tracks the images and documents attached to features of one layer, using two tables
 * per layer: a main table of accepted entries and a diff table of pending uploads marked with
 * grpstatus 'n'. An upload goes into the diff table through insertUnreviewedImage. Accepting it
 * copies the row into the main table and deletes it from the diff table; declining it only deletes
 * the row. The listing methods read either table and then pass their results through
 * addCreatorInfo to replace creator ids with names. Every method opens its own connection to the
 * "jdbc/georepoDataResource" JNDI resource and closes it in a finally block, so calls share no
 * state.
 */
package de.telderel.georepo.server.repository;

import de.telderel.commons.dto.User;
import de.telderel.commons.jdbc.JDBCConnectionJNDI;
import de.telderel.geocore.ws.repository.UserRepository;
import de.telderel.georepo.server.api.documents.DocumentType;
import de.telderel.georepo.server.api.documents.FeatureDocument;
import de.telderel.georepo.server.api.workspaces.Workspace;
import de.telderel.georepo.server.tools.AdminTools;
import de.telderel.georepo.server.tools.QueryCheck;
import de.telderel.georepo.server.tools.TableTools;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.NotFoundException;

/**
 * All members are static, and the class keeps no fields, so concurrent calls only share the
 * database.
 */
public class ImageOrDocumentRepository {

    /**
     * Safe to call more than once: when the table is already there it returns without changes. Any
     * failure is printed and rethrown wrapped in an SQLException.
     */
    public static void createImageTable(int layerId) throws SQLException, IOException {
        JDBCConnectionJNDI jdbcData = null;
        String imgDataTable = TableTools.getImageTableName(layerId);

        try {
            jdbcData = new JDBCConnectionJNDI("jdbc/georepoDataResource");
            // The early return still passes through the finally block, so the connection is closed
            // on this path too.
            if (ParentDatasetRepository.tableExists(jdbcData, "public", imgDataTable)) {
                return;
            }

            System.out.println("Image table does not yet exist for layer " + layerId + ". Creating it...");

            // filename is UNIQUE, so the main table can hold a given generated filename only once.
            // insertedat defaults to the current UTC time, so inserts that omit it still get a
            // timestamp.
            String sql = "CREATE TABLE public." + imgDataTable +
                    // Contents
                    "(id SERIAL PRIMARY KEY NOT NULL," +
                    "gfid integer NOT NULL," +
                    "filename text UNIQUE NOT NULL," +
                    "description text," +
                    "type text NOT NULL," +
                    "insertedby integer NOT NULL," +
                    "insertedat timestamp without time zone DEFAULT timezone('utc'::text, now()) NOT NULL" +
                    ");";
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
     * The diff table copies its columns from the image table through LIKE, so createImageTable
     * must already have run for the same layerId. Otherwise the CREATE fails and surfaces here as
     * an SQLException.
     */
    public static void createImageDiffTable(int layerId) throws SQLException, IOException {
        JDBCConnectionJNDI jdbcData = null;
        String imgDataTable = TableTools.getImageTableName(layerId);
        String imgDiffTable = TableTools.getImageDiffTableName(layerId);

        try {
            jdbcData = new JDBCConnectionJNDI("jdbc/georepoDataResource");
            if (ParentDatasetRepository.tableExists(jdbcData, "public", imgDiffTable)) {
                return;
            }

            System.out.println("Diff table does not yet exist for layer " + layerId + ". Creating it...");

            // Two statements are sent in one execute call. In PostgreSQL, LIKE ... INCLUDING
            // DEFAULTS copies NOT NULL and defaults but not the primary key or the UNIQUE filename
            // constraint. Dropping and re-adding id as SERIAL gives the diff table its own
            // sequence instead of the copied default of the main table's id. grpstatus holds a
            // single character, and inserts here use 'n'.
            String sql = "CREATE TABLE public." + imgDiffTable +
                    " (LIKE " + imgDataTable + " INCLUDING DEFAULTS)" +
                    "; ALTER TABLE " + imgDiffTable +
                    // Modify ID type to serial
                    " DROP COLUMN id," +
                    " ADD COLUMN id SERIAL PRIMARY KEY NOT NULL," +
                    // Grpstatus
                    " ADD COLUMN grpstatus character varying(1) NOT NULL" +
                    ";";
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
     * Returns whatever tableExists reports for the main image table. Lookup errors become an
     * SQLException.
     */
    public static boolean checkImageTableExists(int layerId) throws SQLException, IOException {
        JDBCConnectionJNDI jdbcData = null;
        String imgTable = TableTools.getImageTableName(layerId);

        try {
            jdbcData = new JDBCConnectionJNDI("jdbc/georepoDataResource");

            if (ParentDatasetRepository.tableExists(jdbcData, "public", imgTable)) {
                return true;
            } else {
                return false;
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
    }

    /**
     * Same check as checkImageTableExists, but for the diff table of the layer.
     */
    public static boolean checkImageDiffTableExists(int layerId) throws SQLException, IOException {
        JDBCConnectionJNDI jdbcData = null;
        String imgDiffTable = TableTools.getImageDiffTableName(layerId);

        try {
            jdbcData = new JDBCConnectionJNDI("jdbc/georepoDataResource");

            if (ParentDatasetRepository.tableExists(jdbcData, "public", imgDiffTable)) {
                return true;
            } else {
                return false;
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
    }

    /**
     * Returns the generated id of the new diff row. A null userId is rejected before any
     * connection is opened, with an unchecked exception that is not wrapped, because the check
     * sits outside the try block.
     */
    public static int insertUnreviewedImage(
            int layerId, Integer userId, int gfid, String generatedFilename, DocumentType documentType,
            String description) throws SQLException, IOException {
        if (userId == null) {
            throw new RuntimeException();
        }

        JDBCConnectionJNDI jdbcData = null;
        String imgDiffTable = TableTools.getImageDiffTableName(layerId);

        try {
            jdbcData = new JDBCConnectionJNDI("jdbc/georepoDataResource");

            // grpstatus 'n' is the value that acceptNewImageOrDocument and
            // declineNewImageOrDocument filter on. insertedat is omitted, so the column default
            // supplies the time.
            String sql = "INSERT INTO " + imgDiffTable +
                       " (gfid, filename, type, insertedby, " +
                       "grpstatus," +
                       " description) VALUES (?, ?, ?, ?, ?, ?) RETURNING id;";
            System.out.println(sql);
            final PreparedStatement ps = jdbcData.prepareStatement(sql);
            ps.setInt(1, gfid);
            ps.setString(2, generatedFilename);
            // The type is stored via toString(), while accept and decline match on name(). A
            // pending row is found there only when both give the same text.
            ps.setString(3, documentType.toString());
            ps.setInt(4, userId);
            ps.setString(5, "n");
            ps.setString(6, description);
            // executeQuery is used instead of execute because RETURNING id yields a result row.
            ResultSet rs =  ps.executeQuery();
            if (rs.next()) {
                return rs.getInt("id");
            } else {
                // This exception is caught by the block below and rethrown wrapped in an
                // SQLException.
                throw new RuntimeException("Could not insert image.");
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
    }

    /**
     * Reads only accepted rows of type 'IMAGE' for one feature. It returns their filenames, or an
     * empty list when the feature has none. There is no ORDER BY, so the order of the list is not
     * fixed.
     */
    public static List<String> getFeatureImages(int layerId, int gfid) throws SQLException, IOException {
        JDBCConnectionJNDI jdbcData = null;
        String imgTable = TableTools.getImageTableName(layerId);
        List<String> imageOrDocumentNames = new ArrayList<>();

        try {
            jdbcData = new JDBCConnectionJNDI("jdbc/georepoDataResource");

            final String sql = "SELECT filename FROM " + imgTable + " WHERE gfid = ? AND type = 'IMAGE';";
            System.out.println(sql);

            PreparedStatement ps = jdbcData.prepareStatement(sql);
            ps.setInt(1, gfid);
            ResultSet rs = ps.executeQuery();

            while (rs.next()) {
                String filename = rs.getString("filename");
                // InternalError is an Error, not an Exception, so the catch below does not wrap
                // it. It reaches the caller unchanged, after the finally block closes the
                // connection.
                if (filename == null) {
                    throw new InternalError("Invalid file entry for layer=" + layerId + " and gfid=" + gfid + ".");
                }
                imageOrDocumentNames.add(filename);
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

        return imageOrDocumentNames;
    }

    /**
     * Lists accepted entries of one type for a feature. Each creator is first stored as the
     * numeric insertedby id, and addCreatorInfo later swaps it for a display name.
     */
    public static List<FeatureDocument> getFeatureImagesOrDocuments(User requestingUser, String workspace,
                                                                    int layerId, int gfid, DocumentType documentType)
    			throws SQLException {
        JDBCConnectionJNDI jdbcData = null;
        String imageOrDocumentsTable = TableTools.getImageTableName(layerId);
        
        try {
            jdbcData = new JDBCConnectionJNDI("jdbc/georepoDataResource");
            
            String sql = "SELECT filename, description, insertedat, insertedby "
                    + "FROM " + imageOrDocumentsTable + " WHERE gfid = ? AND type = '" + documentType.toString() + "';";
            System.out.println(sql);

            PreparedStatement ps = jdbcData.prepareStatement(sql);
            ps.setInt(1, gfid);
            ResultSet rs = ps.executeQuery();
            
            List<FeatureDocument> documents = new ArrayList<>();
            List<Integer> creatorIds = new ArrayList<>();
            
            while (rs.next()) {
                String filename = rs.getString("filename");
                String insertedat = rs.getString("insertedat");
                String description = rs.getString("description");
                int insertedby = rs.getInt("insertedby");
                FeatureDocument document = new FeatureDocument();
                document.setName(filename);
                document.setCreatedat(insertedat);
                document.setDescription(description);
                // This is a temporary value: addCreatorInfo parses the id back out of this string
                // before replacing it.
                document.setCreator(String.valueOf(insertedby));
                creatorIds.add(insertedby);
                documents.add(document);
            }
            // Whether the requester is an admin of the workspace decides if the creators' mail
            // addresses are included.
            addCreatorInfo(documents, creatorIds,
                    AdminTools.isWorkspaceAdmin(requestingUser.getId(), new Workspace(workspace)));
            return documents;
        } catch(Exception e) {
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
     * The table names are checked before any connection opens. The method returns the given
     * filename whether or not a pending row matched; with no match, the INSERT and the DELETE
     * simply affect zero rows. NotFoundException passes through unchanged, and any other failure
     * is wrapped in an unchecked RuntimeException.
     */
    public static String acceptNewImageOrDocument(
            String imagesTable, String diffImagesTable, int gfid, String diffDocumentFilename,
            DocumentType documentType) throws IOException {

        QueryCheck.checkTableName(imagesTable);
        QueryCheck.checkDiffTableName(diffImagesTable);

        JDBCConnectionJNDI jdbcData = null;

        try {
            jdbcData = new JDBCConnectionJNDI("jdbc/georepoDataResource");

            // insertedat is copied from the diff row, so the accepted entry keeps its upload time
            // instead of taking the column default. id is not copied, so the main table's serial
            // assigns a new id.
            String accept = "INSERT INTO " + imagesTable +
                    " (filename,type,gfid,insertedby,insertedat,description)" +
                    " SELECT filename,type,gfid,insertedby,insertedat,description from " + diffImagesTable +
                    " WHERE gfid = " + gfid + " AND filename = ? AND grpstatus = 'n' AND type=?;";
            // The DELETE is appended after the INSERT in the same statement text, which moves the
            // row. The four parameters bind in order: filename, type, filename, type.
            accept += "DELETE FROM " + diffImagesTable + " WHERE gfid = " + gfid +
                    " AND filename = ? AND grpstatus = 'n' AND type=?;";
            System.out.println(accept);
            PreparedStatement ps1 = jdbcData.prepareStatement(accept);
            ps1.setString(1, diffDocumentFilename);
            ps1.setString(2, documentType.name());
            ps1.setString(3, diffDocumentFilename);
            ps1.setString(4, documentType.name());
            ps1.execute();

            return diffDocumentFilename;
        } catch(NotFoundException e) {
        	throw e;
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
     * Removes only the pending diff row matching gfid, filename and type; the main table is left
     * untouched. It returns the filename even when nothing matched, and wraps exceptions the same
     * way as acceptNewImageOrDocument.
     */
    public static String declineNewImageOrDocument(String imagesTable, String diffImagesTable, int gfid,
                                                   String diffDocumentFilename, DocumentType documentType) throws IOException {

        QueryCheck.checkTableName(imagesTable);
        QueryCheck.checkDiffTableName(diffImagesTable);

        JDBCConnectionJNDI jdbcData = null;

        try {
            jdbcData = new JDBCConnectionJNDI("jdbc/georepoDataResource");

            String decline = "DELETE FROM " + diffImagesTable + " WHERE gfid = " + gfid +
                    " AND filename = ? AND grpstatus = 'n' AND type=?;";
            System.out.println(decline);
            PreparedStatement ps1 = jdbcData.prepareStatement(decline);
            ps1.setString(1, diffDocumentFilename);
            ps1.setString(2, documentType.name());
            ps1.execute();

            return diffDocumentFilename;

        } catch(NotFoundException e) {
        	throw e;
        }catch (Exception e) {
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
     * Picks the diff table when diffFeature is true, and the main table otherwise. It returns true
     * only when exactly one row matches: a count of 0 or of 2 or more both give false.
     */
    public static boolean isImageFromFeature(int layerId, int gfid, String filename, boolean diffFeature)
            throws SQLException, IOException {
        JDBCConnectionJNDI jdbcData = null;
        String imgTable = TableTools.getImageTableName(layerId);

        if (diffFeature) {
            imgTable = TableTools.getImageDiffTableName(layerId);
        }

        try {
            jdbcData = new JDBCConnectionJNDI("jdbc/georepoDataResource");

            String sql = "SELECT count(*) FROM " + imgTable + " WHERE gfid = ? AND filename = ?;";
            System.out.println(sql);
            PreparedStatement ps = jdbcData.prepareStatement(sql);
            ps.setInt(1, gfid);
            ps.setString(2, filename);
            ResultSet rs = ps.executeQuery();
            
            // count(*) always yields exactly one row, but next() is still needed to move the
            // cursor onto it. "count" is the default column name PostgreSQL gives to count(*).
            rs.next();
            int count = rs.getInt("count");
            
            if (count != 1) {
                return false;
            } else {
                return true;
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
    }

    /**
     * Lists pending entries of one type across all features of the layer. Workspace admins see
     * every entry, while other users see only the ones they inserted themselves.
     */
    public static List<FeatureDocument> getUnreviewedImagesOrDocuments(User requestingUser, String workspace,
                                                                       int layerId, DocumentType documentType)
            throws SQLException {
        JDBCConnectionJNDI jdbcData = null;
        String diffImageOrDocumentsTable = TableTools.getImageDiffTableName(layerId);

        try {
            jdbcData = new JDBCConnectionJNDI("jdbc/georepoDataResource");
            
            boolean isWorkspaceAdmin = AdminTools.isWorkspaceAdmin(requestingUser.getId(), new Workspace(workspace));
            
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT filename, gfid, description, insertedat, insertedby FROM "
                    + diffImageOrDocumentsTable + " WHERE type = '" + documentType.toString() + "'");
            if (!isWorkspaceAdmin) {
                // only return diff images / documents inserted by the current user
                sb.append(" AND insertedby = " + requestingUser.getId());
            }
            sb.append(";");
            System.out.println(sb.toString());
            
            // There are no placeholders here: the type and the numeric user id are already part of
            // the statement text.
            PreparedStatement ps = jdbcData.prepareStatement(sb.toString());

            ResultSet rs = ps.executeQuery();

            List<FeatureDocument> images = new ArrayList<>();
            List<Integer> creators = new ArrayList<>();

            while (rs.next()) {
                int insertedby = rs.getInt("insertedby");
                FeatureDocument image = new FeatureDocument();
                image.setName(rs.getString("filename"));
                image.setGfid(rs.getInt("gfid"));
                image.setCreatedat(rs.getString("insertedat"));
                image.setDescription(rs.getString("description"));
                image.setCreator(String.valueOf(insertedby));
                creators.add(insertedby);
                images.add(image);
            }
            addCreatorInfo(images, creators, isWorkspaceAdmin);
            return images;
        } catch(Exception e) {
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
     * Fills in creator display names in place and returns the same list. It loads all users with
     * one call; creatorIds may repeat, but the map keeps one entry per id. Example: ids [7, 7, 9]
     * where user 9 no longer exists gives two documents named from user 7's mail and one named
     * "deleted-user". Mail addresses are set only for admins; otherwise creatormail stays unset.
     */
    private static List<FeatureDocument> addCreatorInfo(
            final List<FeatureDocument> imagesOrDocuments, final List<Integer> creatorIds, boolean asWorkspaceAdmin) {
        List<User> creators = UserRepository.getUsersById(creatorIds);
        Map<Integer, User> creatorMap = new HashMap<>();
        for (User creator : creators) {
            creatorMap.put(creator.getId(), creator);
        }
        
        for (FeatureDocument document : imagesOrDocuments) {
            // Relies on the caller having set creator to the numeric insertedby id. Any other text
            // would throw a NumberFormatException here.
            int userid = Integer.valueOf(document.getCreator());
            User documentCreator = creatorMap.get(userid);
            String documentCreatorMail = "deleted-user@unknown";
            String documentCreatorName = "deleted-user";
            if (documentCreator != null) {
                documentCreatorMail = documentCreator.getEmail();
                // The display name is derived from the creator's mail address, not read from a
                // separate name field.
                documentCreatorName = ParentDatasetRepository.getCreatorName(documentCreatorMail);
            }
            document.setCreator(documentCreatorName);
            if (asWorkspaceAdmin) {
                document.setCreatormail(documentCreatorMail);
            }
        }
        return imagesOrDocuments;
    }
    
}
