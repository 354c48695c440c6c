/*
 * Reads and prepares the per-layer PostgreSQL tables of the geo repository: the data, auth and
 * history tables, whose names TableTools derives from a layer id, plus the datasets metadata
 * table. Most methods open their own JNDI connection, to either the meta or the data resource, and
 * close it in finally even when they return early. getFeatures and getDatasetHistory do not query
 * directly: they build a column-to-Java-type map and a SQL string, then hand both to the inherited
 * createSimpleFeatures to produce a FeatureCollection. getFeatures adds tag and auth-table
 * properties only when checkAuthTableExists and the tag repository find those tables.
 */
package de.telderel.georepo.server.repository;

import de.telderel.commons.jdbc.JDBCConnectionJNDI;
import de.telderel.georepo.server.dto.FeatureType;
import de.telderel.georepo.server.layer.GeometryType;
import de.telderel.georepo.server.tools.QueryCheck;
import de.telderel.georepo.server.tools.TableTools;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.NotFoundException;

import org.geotools.feature.FeatureCollection;

/**
 * Static helpers such as getColumnTypes, tableExists and createSimpleFeatures come from
 * ParentDatasetRepository and are called unqualified in some places.
 */
public class DatasetRepository extends ParentDatasetRepository {

	/**
	 * Select all features of given project as geoJSON
	 * 
	 * @param layerId
	 * @param gfid
	 *            if provided, only one specific feature is returned
	 * @param asAdmin
	 *            if true, returns modifiedat,modifiedby additionally for each
	 *            feature
	 * @return
	 * @throws SQLException
	 */
	static public FeatureCollection getFeatures(int layerId, Integer gfid, boolean asAdmin) throws SQLException {

		// Both table names go through QueryCheck.checkTableName because they are concatenated into
		// the query text below rather than bound as parameters.
		String dataTableName = TableTools.getDataTableName(layerId);
		QueryCheck.checkTableName(dataTableName);
		String authTableName = TableTools.getAuthTableName(layerId);
		QueryCheck.checkTableName(authTableName);

		// /////// get all columns as list ////////
		Map<String, String> columnsAndTypes = ParentDatasetRepository.getColumnTypes(dataTableName, "public");

		// Maps PostgreSQL type names to property classes: integer becomes Integer, double
		// precision becomes Double, and anything else, including geometry and timestamps, becomes
		// String. For example, {gfid: integer, name: text} yields {gfid: Integer.class, name:
		// String.class}.
		Map<String, Class> propertyTypes = new HashMap<String, Class>();
		for (String colName : columnsAndTypes.keySet()) {
			String colType = columnsAndTypes.get(colName);
			if (colType.equals("integer")) {
				propertyTypes.put(colName, Integer.class);
				continue;
			}
			if (colType.equals("double precision")) {
				propertyTypes.put(colName, Double.class);
				continue;
			}
			propertyTypes.put(colName, String.class);
		}

		// Stays null unless a tag table exists and the data table has no own tags column;
		// createSimpleFeatures receives this value as is.
		Map<Integer, List<String>> tags = null;
		if (TagRepository.checkTagTableExists(layerId)) {
			if (propertyTypes.containsKey("tags")) {
				System.out
						.println("Warning: Data table already contains a property 'tags'. Cannot match tags from tags table to the dataset.");
			} else {
				// create tags property
				columnsAndTypes.put("tags", "text");
				// The tags property is recorded as text in columnsAndTypes but typed as String[]
				// for the feature, since a feature can carry several tags.
				propertyTypes.put("tags", String[].class);
				tags = TagRepository.getTagsWithGfid(layerId);
			}
		}

		// /////// generate query //////
		String query = "SELECT ST_AsText(the_geom), * from public." + dataTableName + ";";
		// gfid is an Integer, so the appended text is a number such as "WHERE gfid = 42".
		if (gfid != null) {
			query = "SELECT ST_AsText(the_geom), * from public." + dataTableName + " WHERE gfid = " + gfid + ";";
		}

		// An admin request only gets modification columns when the auth table exists; otherwise
		// admins receive the same query as everyone else. The LEFT JOIN keeps features without an
		// auth row, leaving modifiedby and modifiedat null for them.
		if (asAdmin && checkAuthTableExists(layerId)) { // add properties modifiedat and modifiedby
			columnsAndTypes.put("modifiedat", "text");
			columnsAndTypes.put("modifiedby", "text");
			propertyTypes.put("modifiedat", String.class);
			propertyTypes.put("modifiedby", String.class);
			query = "SELECT ST_AsText(o.the_geom), o.*, a.modifiedby, a.modifiedat from public." + dataTableName
					+ " AS o LEFT JOIN public." + authTableName + " AS a  ON o.grpfid = a.grpfid";
			if (gfid != null) {
				query = "SELECT ST_AsText(o.the_geom), o.*, a.modifiedby, a.modifiedat from public." + dataTableName
						+ " AS o LEFT JOIN public." + authTableName + " AS a  ON o.grpfid = a.grpfid WHERE o.gfid = "
						+ gfid;
			}
		}

		return createSimpleFeatures(dataTableName, propertyTypes, columnsAndTypes, query, tags, asAdmin, asAdmin);
	}

	/**
	 * Retrieves the layer id for the given workspace and featuretype name
	 * 
	 * @param workspace
	 * @param featureType
	 * @return
	 */
	public static int getLayerId(String workspace, String featureType) {
		JDBCConnectionJNDI jdbcMeta = null;
		// Kept as Integer so that "no matching row" (null) can be told apart from a real id of 0.
		Integer id = null; // check for uniqueness
		int count = 0;
		try {
			jdbcMeta = new JDBCConnectionJNDI("jdbc/georepoMetaResource");

			String sql = "SELECT id from public.datasets WHERE workspace = ? AND featuretype = ?;";
			System.out.println(sql);
			PreparedStatement ps = jdbcMeta.prepareStatement(sql);
			ps.setString(1, workspace);
			ps.setString(2, featureType);

			/* Execute query. */
			ResultSet rs = ps.executeQuery();
			// Reads every row instead of stopping at the first, so duplicates can be counted; id
			// ends up holding the last row's value.
			while (rs.next()) {
				id = rs.getInt("id");
				count++;
			}
		} catch (Exception e) {
			// A failed lookup is no missing layer: the caller gets the database error.
			e.printStackTrace();
			// Lookup failures are wrapped in RuntimeException here, so they are not reported as a
			// NotFoundException.
			throw new RuntimeException("Could not look up the layer id.", e);
		} finally {
			if (jdbcMeta != null) {
				jdbcMeta.closeAll();
				jdbcMeta = null;
			}
		}

		// check for uniqueness
		if (count > 1) {
			// Ambiguity is reported with the same NotFoundException type as an absent layer, so
			// callers cannot tell the two cases apart by exception type.
			throw new NotFoundException("Could not determine distinct layer id. Please review datasets table consistency for workspace " + workspace
					+ " and feature type " + featureType + "!");
		}
		if (id == null) {
			throw new NotFoundException("Could not determine layer id for workspace " + workspace + " and feature type " + featureType + "!");
		}

		// Unboxing here cannot hit null because the null case has already thrown.
		return id;
	}

	/** Helper method checking for existence of given gfid */
	public static boolean doesFeatureExist(int layerId, int gfid) throws SQLException {
		JDBCConnectionJNDI jdbcData = null;
		String dataTable = TableTools.getDataTableName(layerId);
		try {
			jdbcData = new JDBCConnectionJNDI("jdbc/georepoDataResource");

			// PostgreSQL labels an unaliased count(*) column "count", which the getInt("count")
			// call below relies on.
			String sql = "SELECT count(*) FROM " + dataTable + " WHERE gfid = ?;";
			System.out.println(sql);
			PreparedStatement ps = jdbcData.prepareStatement(sql);
			ps.setInt(1, gfid);

			/* Execute query. */
			ResultSet rs = ps.executeQuery();
			// An aggregate without GROUP BY always returns exactly one row, so next() is not
			// checked.
			rs.next();
			int count = rs.getInt("count");
			if (count > 0) {
				// Returning from inside try still runs the finally block, so the connection is
				// closed on every path.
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
		return false;
	}

	/**
	 * Select all distinct categories as list
	 * 
	 * @param layerId
	 * @return
	 * @throws SQLException
	 */
	static public List<String> getCategories(int layerId, String optCategoryColumn) throws SQLException {
		JDBCConnectionJNDI jdbcData = null;

		String dataTable = TableTools.getDataTableName(layerId);
		List<String> categories = new ArrayList<String>();

		// check input column name to avoid SQL injection
		String categoryColumn = "category";
		// Only names made entirely of letters are accepted; anything else silently falls back to
		// "category". For example, "landuse" is used, but "land_use" gives "category".
		if (optCategoryColumn != null && optCategoryColumn.chars().allMatch(Character::isLetter)) {
			categoryColumn = optCategoryColumn; // valid custom category name
		}

		try {
			jdbcData = new JDBCConnectionJNDI("jdbc/georepoDataResource");

			// determine if category column exists
			String sql0 = "SELECT column_name FROM information_schema.columns WHERE table_name=? and column_name=?;";
			PreparedStatement ps0 = jdbcData.prepareStatement(sql0);
			ps0.setString(1, dataTable);
			ps0.setString(2, categoryColumn);
			ResultSet rs0 = ps0.executeQuery();
			if (!rs0.next()) { // column does not exist
				return new ArrayList<String>();
			}

			String sql = "SELECT DISTINCT " + categoryColumn + " FROM " + dataTable;
			System.out.println(sql);
			PreparedStatement ps = jdbcData.prepareStatement(sql);

			/* Execute query. */
			ResultSet rs = ps.executeQuery();
			// Null category values are skipped, so a column holding only nulls also yields an
			// empty list.
			while (rs.next()) {
				String category = rs.getString(1);
				if (category != null) {
					categories.add(rs.getString(1));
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
		return categories;
	}

	/**
	 * Opens a separate data connection on each call; it returns false only when tableExists
	 * reports the table missing, while connection errors surface as SQLException.
	 */
	static public boolean checkAuthTableExists(int layerId) throws SQLException {
		JDBCConnectionJNDI jdbcData = null;

		String authTable = TableTools.getAuthTableName(layerId);
		try {
			jdbcData = new JDBCConnectionJNDI("jdbc/georepoDataResource");

			// check if auth table exists
			if (ParentDatasetRepository.tableExists(jdbcData, "public", authTable)) {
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
		return false;
	}

	/**
	 * Returns all history entries of used dataset in chronological ascending order with NULL state as first with grpfid and insertedby of user
	 * 
	 * @param layerId
	 * @param userId
	 * @param gfid
	 * @return
	 * @throws SQLException
	 */
	public static FeatureCollection getDatasetHistory(int layerId, long userId, int gfid) throws SQLException {
		// check if hist table exists
		if (!checkHistoryTableExists(layerId)) {
			// Returns null rather than an empty collection, so callers must handle a layer that
			// has no history.
			return null; // no history table exists
		}

		// get dataset from hist table
		String histTableName = TableTools.getHistTableName(layerId);
		QueryCheck.checkTableName(histTableName);
		Map<String, String> columnsAndTypes = ParentDatasetRepository.getColumnTypes(histTableName, "public");

		Map<String, Class> propertyTypes = new HashMap<String, Class>();
		for (String colName : columnsAndTypes.keySet()) {
			String colType = columnsAndTypes.get(colName);
			if (colType.equals("integer")) {
				propertyTypes.put(colName, Integer.class);
				continue;
			}
			if (colType.equals("double precision")) {
				propertyTypes.put(colName, Double.class);
				continue;
			}
			propertyTypes.put(colName, String.class);
		}

		// generate query
		String query = "SELECT ST_AsText(the_geom), *, insertedby as insertedbyuser from public." + histTableName
				+ " WHERE gfid = " + gfid + " ORDER BY insertedat asc NULLS FIRST;";
		System.out.println(query);
		return createSimpleFeatures(histTableName, propertyTypes, columnsAndTypes, query, null, true, true);
	}

	/**
	 * Unlike the other create and check methods, this one takes the finished table name rather
	 * than a layer id. It is idempotent twice over: through the tableExists check and through IF
	 * NOT EXISTS.
	 */
	public static void createAuthTable(String authTableName) throws SQLException {
		JDBCConnectionJNDI jdbcData = null;

		QueryCheck.checkTableName(authTableName);
		try {
			jdbcData = new JDBCConnectionJNDI("jdbc/georepoDataResource");

			// check if auth table exists
			if (ParentDatasetRepository.tableExists(jdbcData, "public", authTableName)) {
				return; // auth table already exists -> abort
			}

			// create table
			String sql = "CREATE TABLE IF NOT EXISTS public." + authTableName + "(id SERIAL PRIMARY KEY NOT NULL,grpfid"
					+ " integer UNIQUE NOT NULL,diff_grpfid integer UNIQUE,modifiedby integer NOT NULL,"
					+ "modifiedat timestamp without time zone default '1970-01-01 00:00:01' NOT NULL);";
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

	public static void createHistoryTable(int layerId) throws SQLException {
		JDBCConnectionJNDI jdbcData = null;

		String dataTable = TableTools.getDataTableName(layerId);
		String histTable = TableTools.getHistTableName(layerId);
		try {
			jdbcData = new JDBCConnectionJNDI("jdbc/georepoDataResource");

			// check if history table exists
			if (tableExists(jdbcData, "public", histTable)) {
				return; // history table already exists -> abort
			}

			// copy the data table layout, then replace grpfid and gfid and add insert tracking columns
			String sql = "CREATE TABLE public." + histTable + " (LIKE " + dataTable + " INCLUDING DEFAULTS); ALTER TABLE " + histTable
					+ " DROP COLUMN grpfid, DROP COLUMN gfid, ADD COLUMN grpfid SERIAL PRIMARY KEY, ADD COLUMN gfid"
					+ " integer NOT NULL, ADD COLUMN IF NOT EXISTS insertedat timestamp without time zone DEFAULT '1970-01-01 00:00:01',"
					+ " ADD COLUMN IF NOT EXISTS insertedby integer; ";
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

	public static List<FeatureType> getLayerTitles(String dataWorkspace, List<String> featureTypeNames) throws SQLException {
		List<FeatureType> layers = new ArrayList<FeatureType>();

		// Returns early because an empty list would produce "IN ()", which is not valid SQL.
		if (featureTypeNames.size() == 0) {
			return layers;
		}

		// get layers from database public.datasets
		JDBCConnectionJNDI jdbcData = null;
		try {
			jdbcData = new JDBCConnectionJNDI("jdbc/georepoMetaResource");

			String sql = "SELECT workspace, layer, featuretype, geometrytype FROM datasets WHERE workspace = ? AND "
					+ "featuretype IN (";
			// Builds one placeholder per name; for example, three names give "IN (?,?,?)".
			// Parameter 1 is the workspace, so the names are bound from index 2 onward.
			for (int i = 0; i < featureTypeNames.size(); i++) {
				if (i > 0) {
					sql += ",";
				}
				sql += "?";
			}
			sql += ");";

			PreparedStatement ps = jdbcData.prepareStatement(sql);
			ps.setString(1, dataWorkspace);
			int k = 2;
			for (String featureType : featureTypeNames) {
				ps.setString(k++, featureType);
			}
			System.out.println(ps);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				String featuretype = rs.getString("featuretype");
				String layertitle = rs.getString("layer");
				String geometrytype = rs.getString("geometrytype");
				FeatureType featureType = new FeatureType();
				featureType.setName(featuretype);
				featureType.setTitle(layertitle);
				// Rows whose geometry type is null, or that GeometryType.valueOf rejects, are left
				// out of the result. The returned list can therefore be shorter than the input,
				// and it follows the database row order.
				if (geometrytype != null) {
					try {
						GeometryType gt = GeometryType.valueOf(geometrytype);
						featureType.setGeometryType(gt.name());
						layers.add(featureType);
					} catch (Exception e) {
						// geometry type unknown -> exclude from tile layer
					}
				}
			}

		} finally {
			// There is no catch here, so SQLException reaches the caller, but the connection is
			// still closed.
			if (jdbcData != null) {
				jdbcData.closeAll();
				jdbcData = null;
			}
		}
		return layers;
	}

	/**
	 * Selects all columns of given feature as string
	 * 
	 * @param layerId
	 * @param gfid
	 * @return
	 * @throws SQLException
	 */
	public static Map<String, String> getFeatureValues(String dataWorkspace, int layerId, int gfid) throws SQLException {
		Map<String, String> featureValues = new HashMap<String, String>();

		JDBCConnectionJNDI jdbcData = null;
		try {
			jdbcData = new JDBCConnectionJNDI("jdbc/georepoDataResource");

			String dataTableName = TableTools.getDataTableName(layerId);
			QueryCheck.checkTableName(dataTableName);
			Map<String, String> columnsAndTypes = ParentDatasetRepository.getColumnTypes(dataTableName, "public");

			String query = "SELECT ST_X(the_geom) as lonreal, ST_Y(the_geom) as latreal, * from public." + dataTableName + " WHERE gfid"
					+ " = " + gfid + ";";

			PreparedStatement ps = jdbcData.prepareStatement(query);
			System.out.println(ps);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				for (String colName : columnsAndTypes.keySet()) {
					if (colName.equals("lon") || colName.equals("lat")) {
						// lon and lat are overwritten below
					}
					// Every column is read as text through getString, whatever its database type.
					featureValues.put(colName, rs.getString(colName));
				}
				// overwrite lon and lat with real values from geometry
				String lon = String.format("%.8f", rs.getDouble("lonreal"));
				featureValues.put("lon", lon);
				String lat = String.format("%.8f", rs.getDouble("latreal"));
				featureValues.put("lat", lat);
			}

			// A gfid with no matching row returns null rather than an empty map.
			if (featureValues.size() == 0) {
				return null;
			}
		} finally {
			if (jdbcData != null) {
				jdbcData.closeAll();
				jdbcData = null;
			}
		}
		return featureValues;
	}

	public static void main(String[] args) {
		String geometrytype = "pointx";
		GeometryType.valueOf(geometrytype);
	}
}
