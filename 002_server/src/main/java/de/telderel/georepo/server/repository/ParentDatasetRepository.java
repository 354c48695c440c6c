package de.telderel.georepo.server.repository;

import de.telderel.commons.dto.User;
import de.telderel.commons.jdbc.JDBCConnectionJNDI;
import de.telderel.geocore.ws.repository.UserRepository;
import de.telderel.georepo.server.appconfig.GeorepoConfigFeaturePropertyStore;
import de.telderel.georepo.server.layer.ColumnProperties;
import de.telderel.georepo.server.layer.FeatureBuilder;
import de.telderel.georepo.server.layer.GeometryType;
import de.telderel.georepo.server.tools.GeometryTools;
import de.telderel.georepo.server.tools.QueryCheck;
import de.telderel.georepo.server.tools.TableTools;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.geotools.feature.FeatureCollection;
import org.locationtech.jts.geom.Geometry;
import org.opengis.feature.simple.SimpleFeature;

/**
 * A collection of methods that are used by all repositories.
 */
public class ParentDatasetRepository {

    /**
     * Checks if a table exists in the database.
     * 
     * @param jdbc
     * @param schemaName
     * @param tableName
     * @return true if table exists, false otherwise
     * @throws SQLException if something goes wrong
     */
    public static boolean tableExists(JDBCConnectionJNDI jdbc, String schemaName, String tableName)
            throws SQLException {
        // The catalog query wraps its lookup in EXISTS, so it always yields exactly one boolean
        // row, also when nothing matches. It does not filter on relkind, so any relation with that
        // name counts, such as a view, index or sequence.
        String sql = "SELECT EXISTS ("
                + "     SELECT FROM pg_catalog.pg_class c" + "     JOIN   pg_catalog.pg_namespace n ON n.oid = c.relnamespace"
                + "     WHERE  n.nspname = ?" + "     AND    c.relname = ?" + ");";
        PreparedStatement ps = jdbc.prepareStatement(sql);
        ps.setString(1, schemaName);
        ps.setString(2, tableName);
        ResultSet rs = jdbc.executePreparedQuery(ps);
        // EXISTS always returns one row, so the result of next() is not checked.
        rs.next();
        // "exists" is the column label PostgreSQL gives an unaliased EXISTS expression.
        if (rs.getBoolean("exists") == Boolean.FALSE) {
            System.out.println("TABLE DOES NOT EXIST");
            return false;
        }
        System.out.println("TABLE EXISTS");
        return true;
    }

    /**
     * Returns a map with the names and data types of the columns
     * of a table, leaving out the reserved columns.
     * 
     * @param tableName
     * @param schemaName
     * @return a map, or null on error
     */
    public static Map<String, String> getColumnTypes(String tableName, String schemaName) {

        // Each call opens its own connection and closes it in finally, including on the return
        // paths.
        JDBCConnectionJNDI jdbcData = null;
        try {

            jdbcData = new JDBCConnectionJNDI("jdbc/georepoDataResource");

            // read column names and types
            String sql = "SELECT column_name, data_type FROM information_schema.columns WHERE table_schema = ? AND table_name = ?;";
            PreparedStatement ps = jdbcData.prepareStatement(sql);
            ps.setString(1, schemaName);
            ps.setString(2, tableName);

            // These columns are left out of the attribute list. The geometry and feature id are
            // handled on their own. The names are compared exactly and case-sensitively.
            List<String> reservedColumnNames = new ArrayList<String>();
            reservedColumnNames.add("grpfid");
            reservedColumnNames.add("the_geom");
            reservedColumnNames.add("grpstatus");

            // The result is unordered. It is empty when the table does not exist or has only
            // reserved columns.
            Map<String, String> columnNames = new HashMap<String, String>();

            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                String columnName = rs.getString("column_name");
                if (!reservedColumnNames.contains(columnName)) {
                    columnNames.put(columnName, rs.getString("data_type"));
                }
            }
            return columnNames;

        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including a failed connection, returns null rather than an empty map,
            // so callers must tell the two apart.
            return null;
        } finally {
            if (jdbcData != null) {
                jdbcData.closeAll();
                jdbcData = null;
            }
        }
    }

    /**
     * Same lookup as getColumnTypes, but returns a list of ColumnProperties. The query has no
     * ORDER BY, so the column order is whatever the catalog returns. Returns null on any failure.
     */
    public static List<ColumnProperties> getColumnFeatureTypes(String tableName, String schemaName) {
        JDBCConnectionJNDI jdbcData = null;
        try {

            jdbcData = new JDBCConnectionJNDI("jdbc/georepoDataResource");

            // read column names and types
            String sql = "SELECT column_name, data_type FROM information_schema.columns WHERE table_schema = ? AND table_name   = ?;";
            PreparedStatement ps = jdbcData.prepareStatement(sql);
            ps.setString(1, schemaName);
            ps.setString(2, tableName);

            List<String> reservedColumnNames = new ArrayList<String>();
            reservedColumnNames.add("grpfid");
            reservedColumnNames.add("the_geom");
            reservedColumnNames.add("grpstatus");

            List<ColumnProperties> featureType = new ArrayList<ColumnProperties>();

            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                String columnName = rs.getString("column_name");
                if (!reservedColumnNames.contains(columnName)) {

                    ColumnProperties columnProperties = new ColumnProperties();
                    columnProperties.setName(rs.getString("column_name"));
                    columnProperties.setType(rs.getString("data_type"));

                    featureType.add(columnProperties);
                }
            }
            return featureType;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (jdbcData != null) {
                jdbcData.closeAll();
                jdbcData = null;
            }
        }
    }

    /**
     * Reads data from a data table and a tag table that was queried
     * and builds up a feature lists that is stored as a collection
     * which will be returned. Additional information about the user who
     * performed the last modifications will be added.
     * 
     * @param dataTableName
     * @param propertyTypes
     * @param columnsAndTypes
     *                             a map with column names and types to query
     * @param query                the query to get the data for the features
     * @param tags                 a map giving all possible tags for each feature
     * @param addUserInformation   if true, user information will be added
     * @param asWorkspaceAdmin     true if the current user is the admin of this
     *                             workspace
     * @return a feature collection
     */
    public static FeatureCollection createSimpleFeatures(
            String dataTableName, Map<String, Class> propertyTypes,
            Map<String, String> columnsAndTypes,
            String query, Map<Integer, List<String>> tags,
            boolean addUserInformation, boolean asWorkspaceAdmin) {

        JDBCConnectionJNDI jdbcData = null;
        try {

            jdbcData = new JDBCConnectionJNDI("jdbc/georepoDataResource");

            // Null when the table has no non-null geometry or its type is not point, line or
            // polygon. The value is passed to FeatureBuilder as it is.
            GeometryType geometryType = detectGeometryType(dataTableName);
            if (geometryType == null) {
                System.out.println("Detected geometry type is: " + geometryType);
            }

            List<SimpleFeature> simpleFeatures = new ArrayList<SimpleFeature>();
            List<Integer> modificatorIds = new ArrayList<Integer>();
            List<GeorepoConfigFeaturePropertyStore> propertyStore = new ArrayList<GeorepoConfigFeaturePropertyStore>();

            // The user column is picked by searching the query text. "modifiedby" wins over
            // "insertedby" when both occur, and a match anywhere in the text counts. The chosen
            // column must be in the result set, or getInt below fails the whole call.
            String userSelectorColumn = null;
            if (query.contains("modifiedby")) {
                userSelectorColumn = "modifiedby";
            } else if (query.contains("insertedby")) {
                userSelectorColumn = "insertedby";
            }
            System.out.println(query);

            // get data
            ResultSet rs = jdbcData.executeQuery(query);

            // The query must return "gfid", "st_astext" (the label of an unaliased ST_AsText) and
            // every key of columnsAndTypes.
            while (rs.next()) {

                int gfid = rs.getInt("gfid");
                String wkt = rs.getString("st_astext");
                Geometry geometry = null;
                // A null WKT gives a feature with a null geometry.
                if (wkt != null) {
                    geometry = GeometryTools.createGeometry(wkt);
                }

                Map<String, Object> properties = new HashMap<String, Object>();

                // add all other attributes
                for (String colName : columnsAndTypes.keySet()) {
                    // When a tag map is given, the "tags" attribute comes from the map and not the
                    // result set. Features without tags get no "tags" entry at all.
                    if (colName.equals("tags") && tags != null) {
                        if (tags.get(gfid) != null && tags.get(gfid).size() > 0) {
                            properties.put(colName, tags.get(gfid));
                        }
                    } else {
                        // Every other value is read as a string, whatever its declared type.
                        properties.put(colName, rs.getString(colName));
                    }
                }

                // save that modification user for later retrieval
                if (userSelectorColumn != null) {
                    // One id is collected per row, so the list can hold duplicates. SQL NULL reads
                    // as 0.
                    modificatorIds.add(rs.getInt(userSelectorColumn));
                }
                GeorepoConfigFeaturePropertyStore featureStore = new GeorepoConfigFeaturePropertyStore();
                featureStore.setGeometry(geometry);
                featureStore.setProperties(properties);
                propertyStore.add(featureStore);
            }

            // add user information if requested
            if (addUserInformation && userSelectorColumn != null) {
                List<User> modificators = UserRepository.getUsersById(modificatorIds);
                Map<Integer, User> modificatorMap = new HashMap<Integer, User>();
                for (User modificator : modificators) {
                    modificatorMap.put(modificator.getId(), modificator);
                }

                for (GeorepoConfigFeaturePropertyStore featureStore : propertyStore) {
                    try {
                        // The id is read back from the properties, so the user column must also be
                        // a key of columnsAndTypes. Otherwise the value is null and the feature
                        // gets no creator.
                        Object modifyingUser = featureStore.getProperties().get(userSelectorColumn);
                        if (modifyingUser != null) {

                            // The value is a String because every attribute was stored with
                            // getString, e.g. "42" becomes 42. Values that cannot be parsed are
                            // caught below.
                            Integer userid = Integer.valueOf((String) modifyingUser);
                            if (userid != null) {
                                User featureModificator = modificatorMap.get(userid);
                                // Ids with no matching user get these placeholder values.
                                String featureModificatorMail = "deleted-user@unknown";
                                String featureModificatorName = "deleted-user";
                                if (featureModificator != null) {
                                    featureModificatorMail = featureModificator.getEmail();
                                    // get username from mail address
                                    featureModificatorName = getCreatorName(featureModificatorMail);
                                }
                                featureStore.getProperties().put("creator", featureModificatorName);
                                if (asWorkspaceAdmin) {
                                    // The mail address is exposed only to workspace admins.
                                    featureStore.getProperties().put("creatormail", featureModificatorMail);
                                }
                            }
                            // clear the original modifying user id
                            // in the map
                            featureStore.getProperties().put(userSelectorColumn, null);
                        }
                    } catch (NumberFormatException | ClassCastException e) {
                        // On a parse or cast failure, the feature keeps its raw value and gets no
                        // creator.
                        System.out.println(
                                "Error on reading inserting/ modifying user. Setting null.");
                    }

                    // add new attribute to feature map
                    propertyTypes.put("creator", String.class);
                    if (asWorkspaceAdmin) {
                        propertyTypes.put("creatormail", String.class);
                    }
                }
            }

            // Must come after the creator attributes are added, because the schema is taken from
            // propertyTypes here.
            FeatureBuilder fb = new FeatureBuilder(geometryType, propertyTypes);

            // build the simple features
            for (GeorepoConfigFeaturePropertyStore featureStore : propertyStore) {
                SimpleFeature simpleFeature = fb.createSimpleFeature(
                        featureStore.getGeometry(), featureStore.getProperties());
                simpleFeatures.add(simpleFeature);
            }

            return fb.createFeatureCollection(simpleFeatures);

        } catch (SQLException e) {
            e.printStackTrace();
            // Checked and unchecked failures alike leave as RuntimeException.
            throw new RuntimeException(e);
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
     * Helper method that detects the geometry type of the
     * passed data table name.
     * 
     * @param dataTableName
     * @return a geometry type or null
     */
    public static GeometryType detectGeometryType(String dataTableName) {

        // check table name
        QueryCheck.checkTableName(dataTableName);

        JDBCConnectionJNDI jdbcData = null;
        try {

            jdbcData = new JDBCConnectionJNDI("jdbc/georepoDataResource");

            // Only the first non-null geometry found is sampled, with no ORDER BY. A table with
            // mixed geometry types is typed by whichever row comes back first. The table is always
            // looked up in the public schema.
            String s = "SELECT ST_GeometryType(ST_AsText(the_geom)) "
                    + "from public." + dataTableName + " "
                    + "WHERE the_geom IS NOT NULL limit 1;";
            System.out.println(s);
            ResultSet rs = jdbcData.executeQuery(s);
            if (rs.next()) {
                // "st_geometrytype" is the default label of the unaliased function call.
                String geomType = rs.getString("st_geometrytype");

                // detect geometry type
                if (geomType == null) {
                    return null;
                } else if (geomType.equals("ST_Point")) {
                    return GeometryType.POINT;
                } else if (geomType.equals("ST_LineString")) {
                    return GeometryType.LINESTRING;
                } else if (geomType.equals("ST_Polygon")) {
                    return GeometryType.POLYGON;
                }
            }
            return null;
        } catch (Exception e) {
            // Failures are wrapped unchecked and are not printed here.
            throw new RuntimeException(e);
        } finally {
            if (jdbcData != null) {
                jdbcData.closeAll();
                jdbcData = null;
            }
        }
    }

    public static String getCreatorName(String creatorMail) {

        if (creatorMail.indexOf('@') == -1) {
            System.out.println(
                    "WARNING: Invalid mail to determine creator from: " + creatorMail);
            return null;
        }

        return creatorMail.substring(0, creatorMail.indexOf('@'));
    }

    /**
     * A checker if the history table of a layer exists.
     * 
     * @param layerId
     * @return true if the history table exists
     */
    public static boolean checkHistoryTableExists(int layerId) throws SQLException {

        // get the history table name
        JDBCConnectionJNDI jdbcData = null;
        // The history table is looked up in the public schema only.
        String histTable = TableTools.getHistTableName(layerId);

        try {
            jdbcData = new JDBCConnectionJNDI("jdbc/georepoDataResource");
            if (ParentDatasetRepository.tableExists(jdbcData, "public", histTable)) {
                // table exists
                return true;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure is rethrown as SQLException.
            throw new SQLException(e);
        } finally {
            if (jdbcData != null) {
                jdbcData.closeAll();
                jdbcData = null;
            }
        }
    }
}
