package de.telderel.georepo.server.repository;

import de.telderel.commons.jdbc.JDBCConnectionJNDI;
import de.telderel.georepo.server.GeorepoConstants;
import de.telderel.georepo.server.dto.DiffDataset;
import de.telderel.georepo.server.tools.GeometryTools;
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

import org.geotools.feature.FeatureCollection;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.ParseException;
import org.opengis.feature.Property;
import org.opengis.feature.simple.SimpleFeature;

/**
 * Stages inserts, modifications and deletions as changesets in a layer's diff table, with a
 * diff-auth row recording the uploading user. Accepting a changeset merges it into the data table,
 * and declining it discards it.
 */
public class DiffDatasetRepository extends ParentDatasetRepository {

	/**
	 * Inserts a group of new datasets.
	 * 
	 * @param diffTableName
	 *            the diff table to insert into
	 * @param diffAuthTableName
	 *            the diff auth table to register the inserting user in
	 * @param features
	 *            the new features
	 * @param userId
	 *            the inserting user
	 */
	public static void insertDatasets(String diffTableName, String diffAuthTableName, List<SimpleFeature> features,
			long userId) {

		QueryCheck.checkTableName(diffTableName);
		QueryCheck.checkDiffTableName(diffTableName);
		QueryCheck.checkTableName(diffAuthTableName);

		JDBCConnectionJNDI jdbcData = null;
		try {

			jdbcData = new JDBCConnectionJNDI("jdbc/georepoDataResource");

			Map<String, String> columnsAndTypes = getColumnTypes(diffTableName, "public");
			// grpstatus and the_geom are forced into the column list so every row carries a status
			// and a geometry, whatever the table metadata returns. The "geom" marker matches none
			// of the type branches, because the_geom is handled by name.
			columnsAndTypes.put("grpstatus", "text");
			columnsAndTypes.put("the_geom", "geom");

			String insert = createFeatureInsertUpdateString(diffTableName, columnsAndTypes, features, 'n');
			// executeQuery is used because of RETURNING grpfid, which yields one row per inserted
			// feature.
			ResultSet rs = jdbcData.executeQuery(insert);

			// Get the grpfid of the inserted changeset(s)
			List<Integer> insertedGrpfids = new ArrayList<>();
			while (rs.next()) {
				insertedGrpfids.add(rs.getInt("grpfid"));
			}

			// Add authorization parameters for the inserted changeset(s)
			String auth = createDiffAuthTableUpdateString(insertedGrpfids, userId, diffAuthTableName);
			jdbcData.execute(auth);

			// commit explicitly when auto commit is disabled
			if (!jdbcData.getAutoCommit()) {
				jdbcData.commit();
			}

		} catch (SQLException e) {
			e.printStackTrace();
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
	 * Updates a group of datasets in the diff-table.
	 * 
	 * @param diffTableName
	 *            the diff table to insert the modifications into
	 * @param diffAuthTableName
	 *            the diff auth table to register the modifying user in
	 * @param features
	 *            the modified features
	 * @param userId
	 *            the modifying user
	 * @throws IOException
	 */
	public static void updateDatasets(String diffTableName, String diffAuthTableName, List<SimpleFeature> features,
			long userId) throws IOException {
		QueryCheck.checkTableName(diffTableName);
		QueryCheck.checkDiffTableName(diffTableName);
		QueryCheck.checkTableName(diffAuthTableName);

		JDBCConnectionJNDI jdbcData = null;
		try {
			jdbcData = new JDBCConnectionJNDI("jdbc/georepoDataResource");

			Map<String, String> columnsAndTypes = getColumnTypes(diffTableName, "public");
			columnsAndTypes.put("grpstatus", "text");
			columnsAndTypes.put("the_geom", "geom");

			String update = createFeatureInsertUpdateString(diffTableName, columnsAndTypes, features, 'm');
			ResultSet rs = jdbcData.executeQuery(update);

			// Get the grpfid(s) of the inserted changeset(s)
			List<Integer> insertedGrpfids = new ArrayList<>();
			while (rs.next()) {
				insertedGrpfids.add(rs.getInt("grpfid"));
			}

			// Add authorization parameters for the inserted changeset(s)
			String auth = createDiffAuthTableUpdateString(insertedGrpfids, userId, diffAuthTableName);
			jdbcData.execute(auth);

			// commit explicitly when auto commit is disabled
			if (!jdbcData.getAutoCommit()) {
				jdbcData.commit();
			}

		} catch (SQLException e) {
			e.printStackTrace();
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
	 * Registers deletions in the diff table for the given features.
	 * 
	 * @param diffTableName
	 *            the diff table to register the deletions in
	 * @param diffAuthTableName
	 *            the diff auth table to register the deleting user in
	 * @param features
	 *            the features to delete
	 * @param userId
	 *            the deleting user
	 */
	public static void deleteDatasets(String diffTableName, String diffAuthTableName, List<SimpleFeature> features,
			long userId) {
		QueryCheck.checkTableName(diffTableName);
		QueryCheck.checkDiffTableName(diffTableName);
		QueryCheck.checkTableName(diffAuthTableName);

		JDBCConnectionJNDI jdbcData = null;
		try {

			jdbcData = new JDBCConnectionJNDI("jdbc/georepoDataResource");

			Map<String, String> columnsAndTypes = getColumnTypes(diffTableName, "public");
			columnsAndTypes.put("grpstatus", "text");

			String delete = createFeatureDeleteString(diffTableName, features);
			ResultSet rs = jdbcData.executeQuery(delete);

			// Get the grpfid of the inserted changeset(s)
			List<Integer> insertedGrpfids = new ArrayList<>();
			while (rs.next()) {
				insertedGrpfids.add(rs.getInt("grpfid"));
			}

			// Add authorization parameters for the inserted changeset(s)
			String auth = createDiffAuthTableUpdateString(insertedGrpfids, userId, diffAuthTableName);
			jdbcData.execute(auth);

			// commit explicitly when auto commit is disabled
			if (!jdbcData.getAutoCommit()) {
				jdbcData.commit();
			}

		} catch (SQLException e) {
			e.printStackTrace();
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

	public static void acceptDataset(int layerId, int grpfid) throws NotFoundException, IllegalArgumentException{
		JDBCConnectionJNDI jdbcData = null;
		
		try {

			// Connection failures are turned into SQLException so the single outer handler wraps
			// and logs them.
			try {
				jdbcData = new JDBCConnectionJNDI("jdbc/georepoDataResource");
			} catch (Exception e) {
				throw new SQLException(e);
			}

			String dataTable = TableTools.getDataTableName(layerId);
			String diffTable = TableTools.getDiffTableName(layerId);
			String diffAuthTable = TableTools.getDiffAuthTableName(layerId);
			String authTable = TableTools.getAuthTableName(layerId);

			// These tables are referenced by the accept script, so they are created before it
			// runs.
			DatasetRepository.createAuthTable(authTable);
			DatasetRepository.createHistoryTable(layerId);

			Map<String, String> columnsAndTypes = getColumnTypes(diffTable, "public");
			columnsAndTypes.put("the_geom", "geom");
			// A copy is taken because createAcceptFeatureString removes entries from this list.
			// Removing from the key set itself would drop entries from the map.
			List<String> columns = new ArrayList<>(columnsAndTypes.keySet());
			// NotFoundException and IllegalArgumentException from building the statement are
			// thrown outside the SQLException handling, so they reach the caller unwrapped.
			String accept = createAcceptFeatureString(layerId, dataTable, authTable, diffTable, diffAuthTable, grpfid,
					columns);
			System.out.println(accept);
			try {
				jdbcData.execute(accept);
				// commit explicitly when auto commit is disabled
				if (!jdbcData.getAutoCommit()) {
					jdbcData.commit();
				}
			} catch (Exception e) {
				throw new SQLException(e);
			}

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
	 * The NotFoundException for an unknown grpfid is thrown outside the SQLException handling and
	 * reaches the caller unwrapped.
	 */
	public static void declineDataset(String diffTable, String diffAuthTable, int grpfid) throws IOException {
		QueryCheck.checkTableName(diffTable);
		QueryCheck.checkTableName(diffAuthTable);
		QueryCheck.checkDiffTableName(diffTable);

		JDBCConnectionJNDI jdbcData = null;
		try {
			try {
				jdbcData = new JDBCConnectionJNDI("jdbc/georepoDataResource");
			} catch (Exception e) {
				throw new SQLException(e);
			}

			String decline = createDeclineChangesetString(diffTable, diffAuthTable, grpfid);
			System.out.println(decline);

			try {
				jdbcData.execute(decline);
				// commit explicitly when auto commit is disabled
				if (!jdbcData.getAutoCommit()) {
					jdbcData.commit();
				}
			} catch (Exception e) {
				throw new SQLException(e);
			}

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
	 * Creates the insert statement for new or updated datasets in the diff table.<br>
	 * 
	 * @param tableName
	 *            the diff table
	 * @param columnsAndTypes
	 *            the columns to fill and their types
	 * @param features
	 *            the new/updated features
	 * @param status
	 *            the status of the new/updated datasets
	 * @return the insert statement, returning the grpfids of the inserted rows
	 * @throws IOException
	 * @throws ParseException
	 */
	private static String createFeatureInsertUpdateString(String tableName, Map<String, String> columnsAndTypes,
			List<SimpleFeature> features, char status) throws IOException, ParseException {
		QueryCheck.checkTableName(tableName);

		if (!GeorepoConstants.ALLOWEDUPDATESTATI.contains(String.valueOf(status))) {
			throw new IllegalArgumentException("Unknown update status: " + status);
		}

		// Column names and values both iterate over the same unmodified key set, so each value
		// lines up with its column. For example, keys name and grpstatus give "name","grpstatus".
		String columnNames = String.join("\",\"", columnsAndTypes.keySet());
		StringBuilder b = new StringBuilder();
		b.append("INSERT INTO public." + tableName + "(\"" + columnNames + "\") VALUES ");

		// iterate over all features
		int j = 0;
		for (SimpleFeature feature : features) {

			// Modified features must have a valid gfid, new features must not have one.
			if (status == 'm') {
				if (!hasValidGfid(feature)) {
					throw new IllegalArgumentException(
							"At least one modified feature is missing or has invalid required property 'gfid'.");
				}
			} else if (status == 'n') {
				if (!gfidIsNull(feature)) {
					throw new IllegalArgumentException("New features may not specify property 'gfid'.");
				}
			}

			if (j > 0) {
				b.append(",");
			}
			b.append("(");

			// extract properties from Feature and convert in the values String
			int i = 0;
			Geometry geom = (Geometry) feature.getDefaultGeometry();
			for (String column : columnsAndTypes.keySet()) {
				if (i > 0) {
					b.append(",");
				}

				if (column.equals("grpstatus")) {
					// add update status
					b.append("'" + status + "'");
				} else if (column.equals("the_geom") && geom != null) {
					String wkt = GeometryTools.createWKT(geom);
					// The WKT is always tagged with SRID 4326.
					b.append("ST_GeomFromText('" + wkt + "'," + GeorepoConstants.allowedSRID + ")");
				} else {
					Property p = feature.getProperty(column);
					if (p != null && p.getValue() != null) {
						String rawValue = p.getValue().toString();
						// handle data types
						if (columnsAndTypes.get(column).equals("text")
								|| columnsAndTypes.get(column).equals("character varying")) {
							b.append("'" + escapeSingleQuote(rawValue) + "'");
						} else if (columnsAndTypes.get(column).equals("boolean")) {
							b.append(Boolean.valueOf(rawValue));
						} else if (columnsAndTypes.get(column).equals("integer")) {
							b.append(Integer.valueOf(rawValue));
						} else {
							b.append(Double.valueOf(rawValue));
						}
					} else {
						b.append("null");
					}

				}
				i++;
			}
			b.append(")");
			j++;
		}
		b.append(" RETURNING grpfid;");
		System.out.println("Inserting datasets: " + b.toString());
		return b.toString();
	}

	/**
	 * Valid means present, non-null and parseable as an int. For example, "12" is valid, while
	 * "12.0" and values beyond the int range are not.
	 */
	static boolean hasValidGfid(SimpleFeature feature) {
		if (gfidIsNull(feature)) {
			return false;
		}
		try {
			Integer.valueOf(feature.getProperty("gfid").getValue().toString());
			return true;
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * A missing gfid property and a gfid property with a null value both count as null.
	 */
	static boolean gfidIsNull(SimpleFeature feature) {
		if (feature.getProperty("gfid") == null
				|| feature.getProperty("gfid").getValue() == null) {
			return true;
		}
		return false;
	}

	/**
	 * Creates the delete string.
	 * 
	 * @param diffTableName
	 *            the diff table to register the deletions in
	 * @param features
	 *            the features to delete
	 * @return the insert statement, returning the grpfids of the inserted rows
	 * @throws IOException
	 * @throws ParseException
	 */
	private static String createFeatureDeleteString(String diffTableName, List<SimpleFeature> features)
			throws IOException, ParseException {

		// A deletion changeset stores only gfid, status and geometry. Its other columns are left
		// to the table defaults.
		final char status = 'd';
		QueryCheck.checkTableName(diffTableName);
		QueryCheck.checkDiffTableName(diffTableName);

		if (!GeorepoConstants.ALLOWEDUPDATESTATI.contains(String.valueOf(status))) {
			throw new IllegalArgumentException("Unknown update status: " + status);
		}

		StringBuilder b = new StringBuilder();

		// column names to insert
		b.append("INSERT INTO public." + diffTableName + "(" + "gfid" + "," + "grpstatus" + "," + "the_geom"
				+ ") VALUES ");

		// iterate over all features
		int j = 0;
		for (SimpleFeature feature : features) {

			// Delete features must specify the gfid.
			if (!hasValidGfid(feature)) {
				throw new IllegalArgumentException("At least one delete feature is missing required property gfid.");
			}

			if (j > 0) {
				b.append(",");
			}
			b.append("(");

			// insert gfid value and status
			b.append("'" + feature.getProperty("gfid").getValue() + "'");
			b.append(",");
			b.append("'" + status + "'");
			b.append(",");

			// insert geometry
			Geometry geom = (Geometry) feature.getDefaultGeometry();
			if (geom != null) {
				String wkt = GeometryTools.createWKT(geom);
				b.append("ST_GeomFromText('" + wkt + "'," + GeorepoConstants.allowedSRID + ")");
			} else {
				b.append("NULL");
			}

			b.append(")");
			j++;
		}
		b.append(" RETURNING grpfid;");
		return b.toString();
	}

	/**
	 * Inserts the grpfids of the latest diff-table update into the diff_auth table and associates them with the
	 * specified user id.
	 * 
	 * @param grpfids
	 *            the grpfids of the inserted changesets
	 * @param userid
	 *            the inserting user
	 * @param diffAuthTableName
	 *            the diff auth table
	 * @return the insert statement
	 * @throws IOException
	 */
	private static String createDiffAuthTableUpdateString(List<Integer> grpfids, long userid,
			String diffAuthTableName) throws IOException {
		QueryCheck.checkTableName(diffAuthTableName);

		StringBuilder b = new StringBuilder();
		b.append("INSERT INTO public." + diffAuthTableName + " (" + "grpfid" + ", insertedby) VALUES ");

		// iterate over all created grpfids
		int i = 0;
		for (int grpfid : grpfids) {
			if (i > 0) {
				b.append(",");
			}
			b.append("(" + grpfid + "," + userid + ")");
			i++;
		}

		b.append(";");
		System.out.println(b.toString());
		return b.toString();
	}

	/**
	 * Creates the sql command that is required to accept one of the datasets that are currently in the datasets_diff
	 * table.
	 * 
	 * @param layerId
	 * @param dataTable
	 * @param authTable
	 * @param diffTable
	 * @param diffAuthTable
	 * @param grpfid
	 *            the changeset to accept
	 * @param changesetColumns
	 * @return the accept statement
	 * @throws NotFoundException
	 *             The requested changeset could not be found.
	 * @throws IllegalArgumentException
	 *             In the case of an unsupported status or a corrupt changeset.
	 */
	private static String createAcceptFeatureString(int layerId, String dataTable, String authTable, String diffTable,
			String diffAuthTable, int grpfid, List<String> changesetColumns)
					throws NotFoundException, IllegalArgumentException {

		QueryCheck.checkTableName(dataTable);
		QueryCheck.checkTableName(authTable);
		QueryCheck.checkTableName(diffTable);
		QueryCheck.checkTableName(diffAuthTable);
		QueryCheck.checkDiffTableName(diffTable);

		DiffDataset diffDataset = getDiffDatasetProperties(diffTable, grpfid);
		if (diffDataset == null) {
			throw new NotFoundException("No changeset with id " + grpfid + " exists;");
		}
		char status = diffDataset.getGrpstatus().charAt(0);
		Integer gfid = diffDataset.getGfid();
		System.out.println("Changeset to merge: status: " + status + ", gfid: " + gfid);

		// do not insert or update these columns from the diff table
		changesetColumns.remove("grpstatus");
		changesetColumns.remove("grpfid");
		changesetColumns.remove("gfid");

		StringBuilder b = new StringBuilder();

		// Status and gfid must agree: 'm' and 'd' need the target gfid, while 'n' must have none.
		// Any other combination is rejected before any SQL is built.
		if (status == 'm' && gfid != null) {
			// Backup original data + add changes
			b.append(createBackupFeatureString(layerId, gfid, changesetColumns));
			b.append(createAcceptModifiedFeatureString(dataTable, authTable, diffTable, diffAuthTable, grpfid,
					changesetColumns));
		} else if (status == 'n' && gfid == null) {
			b.append(createAcceptNewFeatureString(dataTable, authTable, diffTable, diffAuthTable, grpfid,
					changesetColumns));
		} else if (status == 'd' && gfid != null) {
			b.append(createBackupFeatureString(layerId, gfid, changesetColumns));
			b.append(createAcceptDeleteFeatureString(dataTable, authTable, gfid));
		} else {
			throw new IllegalArgumentException("Unsupported status " + status + " or corrupt changeset.");
		}

		// clean-up datasets_diff table
		String cleanupDiffChangesetSql = " DELETE FROM public." + diffTable + " WHERE " + "grpfid" + "=" + grpfid
				+ ";";
		b.append(cleanupDiffChangesetSql);

		// clean-up diff_auth table
		String cleanupAuthChangesetSql = " DELETE FROM public." + diffAuthTable + " WHERE " + "grpfid" + "=" + grpfid
				+ ";";
		b.append(cleanupAuthChangesetSql);

		// Accepting a deletion also discards every other pending changeset for the same gfid. The
		// auth rows must go first, because they are found by joining on the diff rows that the
		// next statement removes. Reversed, those auth rows could no longer be matched.
		if (status == 'd' && gfid != null) {
			// delete any other changesets related to the deleted feature!
			String cleanupAllRelatedAuthChangesetsSql = " DELETE FROM public." + diffAuthTable + " a USING public."
					+ diffTable + " d WHERE a." + "grpfid" + "=d." + "grpfid" + " AND d." + "gfid" + "=" + gfid
					+ ";";
			b.append(cleanupAllRelatedAuthChangesetsSql);
			String cleanupAllRelatedDiffChangesetsSql = " DELETE FROM public." + diffTable + " WHERE " + "gfid" + "="
					+ gfid + ";";
			b.append(cleanupAllRelatedDiffChangesetsSql);
		}
		return b.toString();
	}

	/**
	 * Creates the sql statement required to decline a dataset (changeset) from the datasets_diff table.<br>
	 * This is done by removing the dataset and the associated user authorization from the diff tables.
	 * 
	 * @param diffTable
	 * @param diffAuthTable
	 * @param grpfid
	 * @return the decline statement
	 * @throws NotFoundException
	 *             The requested changeset could not be found.
	 * @throws IllegalArgumentException
	 */
	private static String createDeclineChangesetString(String diffTable, String diffAuthTable, int grpfid)
			throws NotFoundException, IllegalArgumentException {

		QueryCheck.checkTableName(diffTable);
		QueryCheck.checkTableName(diffAuthTable);
		QueryCheck.checkDiffTableName(diffTable);

		DiffDataset diff = getDiffDatasetProperties(diffTable, grpfid);
		if (diff == null) {
			throw new NotFoundException("No changeset with id " + grpfid + " exists;");
		}

		StringBuilder b = new StringBuilder();
		b.append("DELETE FROM public." + diffTable + " WHERE " + "grpfid" + "=" + grpfid + ";");
		b.append("DELETE FROM public." + diffAuthTable + " WHERE " + "grpfid" + "=" + grpfid + ";");

		return b.toString();
	}

	/**
	 * Overwrites existing columns with filled columns of the new/updated dataset. Ignores empty changeset columns.
	 * Updates the user authorization and modification date on the auth table.
	 * 
	 * @param dataTable
	 * @param authTable
	 * @param diffTable
	 * @param diffAuthTable
	 * @param grpfid
	 * @param changesetColumns
	 * @return the update statement
	 * @throws NotFoundException
	 * @throws IllegalArgumentException
	 */
	private static String createAcceptModifiedFeatureString(String dataTable, String authTable, String diffTable,
			String diffAuthTable, int grpfid, List<String> changesetColumns)
					throws NotFoundException, IllegalArgumentException {

		StringBuilder b = new StringBuilder();

		b.append("UPDATE public." + dataTable + " o SET ");
		int c = 0;
		for (String column : changesetColumns) {
			if (column.equals("grpstatus")
					|| column.equals("grpfid")
					|| column.equals("gfid")) {
				continue;
			}
			if (c > 0) {
				b.append(", ");
			}
			// COALESCE keeps the original value wherever the changeset column is NULL. For
			// example, d.name NULL with o.name 'x' leaves 'x'. A modification therefore cannot
			// clear a column to NULL.
			b.append("\"" + column + "\"=COALESCE(d.\"" + column + "\", o.\"" + column + "\")");
			c++;
		}
		b.append(" FROM " + diffTable + " d WHERE o.gfid=d.gfid");
		b.append(" AND d.grpfid=" + grpfid + "; ");

		// update authorization table
		b.append("INSERT INTO  public." + authTable
				+ "(grpfid, modifiedby, modifiedat, diff_grpfid) (SELECT o.grpfid, da.insertedby, da.insertedat, da.grpfid     FROM "
				+ dataTable + " o, " + diffTable + " d, " + diffAuthTable
				+ " da     WHERE o.gfid=d.gfid AND da.grpfid=d.grpfid AND d.grpfid=" + grpfid
				+ " ) ON CONFLICT (grpfid) DO UPDATE SET modifiedby=EXCLUDED.modifiedby, modifiedat=EXCLUDED.modifiedat, diff_grpfid=EXCLUDED.diff_grpfid;");

		return b.toString();

	}

	/**
	 * Accepts a new (changeset) dataset. Updates the auth table accordingly.
	 * 
	 * @param dataTable
	 * @param authTable
	 * @param diffTable
	 * @param diffAuthTable
	 * @param grpfid
	 * @param changesetColumns
	 * @return the insert statement
	 * @throws NotFoundException
	 * @throws IllegalArgumentException
	 */
	private static String createAcceptNewFeatureString(String dataTable, String authTable, String diffTable,
			String diffAuthTable, int grpfid, List<String> changesetColumns)
					throws NotFoundException, IllegalArgumentException {

		StringBuilder b = new StringBuilder();

		String columnNames = String.join("\",\"", changesetColumns);

		// Create new features and INSERT into authTable
		b.append("WITH ins1 AS ( INSERT INTO public." + dataTable + "(\"" + columnNames + "\") " + " (SELECT \""
				+ columnNames + "\" FROM public." + diffTable + "     WHERE grpfid=" + grpfid
				+ ")     RETURNING grpfid ) INSERT INTO public." + authTable
				+ "(grpfid, modifiedby, modifiedat, diff_grpfid)"
				+ " (SELECT grpfid, 0, '1970-01-01 00:00:01', " + grpfid + " FROM ins1 );");

		// update info of the authTable with the inserting user and date
		b.append("UPDATE public." + authTable + " a SET modifiedby=da.insertedby, modifiedat=da.insertedat  FROM "
				+ diffAuthTable + " da WHERE da.grpfid=a.diff_grpfid and da.grpfid=" + grpfid + ";");

		return b.toString();
	}

	/**
	 * Accepts a new delete dataset from the dataTable. Automatically removes the associated authTable entry (but not
	 * the historyTable entry!).
	 * 
	 * @param dataTable
	 * @param authTable
	 * @param gfid
	 * @return the delete statement
	 * @throws NotFoundException
	 * @throws IllegalArgumentException
	 */
	private static String createAcceptDeleteFeatureString(String dataTable, String authTable, int gfid)
			throws NotFoundException, IllegalArgumentException {

		QueryCheck.checkTableName(dataTable);
		QueryCheck.checkTableName(authTable);
		StringBuilder b = new StringBuilder();

		// The auth row is found through the data row's grpfid, so it has to be deleted before the
		// data row. Swapping the two statements would leave the auth row behind.
		b.append("DELETE FROM public." + authTable + " as b using public." + dataTable + " as a WHERE a." + "grpfid"
				+ "=b." + "grpfid" + " and a." + "gfid" + "=" + gfid + ";");

		// delete from datatable
		b.append("DELETE FROM public." + dataTable + " WHERE " + "gfid" + "=" + gfid + ";");
		// .. the feature in the histTable remains!

		return b.toString();
	}

	/**
	 * Retrieves the properties of the specified dataset (changeset) from the diff table.
	 * 
	 * @param diffTable
	 * @param grpfid
	 * @return the changeset properties or <code>null</code> if the changeset does not exist
	 */
	private static DiffDataset getDiffDatasetProperties(String diffTable, int grpfid) {

		QueryCheck.checkTableName(diffTable);
		QueryCheck.checkDiffTableName(diffTable);
		JDBCConnectionJNDI jdbcData = null;

		try {

			jdbcData = new JDBCConnectionJNDI("jdbc/georepoDataResource");

			String sql = "SELECT * FROM public." + diffTable + " WHERE " + "grpfid" + "=?;";

			PreparedStatement ps = jdbcData.prepareStatement(sql);
			ps.setInt(1, grpfid);
			ResultSet rs = ps.executeQuery();

			// Only the first row is read, since a grpfid identifies a single changeset.
			if (!rs.next()) {
				return null;
			}

			DiffDataset diff = new DiffDataset();
			// wasNull reports on the last column read, so it must be checked directly after this
			// getInt. getInt returns 0 for NULL, and the null gfid of a new changeset is what the
			// 'n' branch of the accept logic requires.
			diff.setGfid(rs.getInt("gfid"));

			// The field is set to 0 if there is no gfid. Set to null.
			if (rs.wasNull()) {
				diff.setGfid(null);
			}

			diff.setGrpfid(rs.getInt("grpfid"));
			diff.setGrpstatus(rs.getString("grpstatus"));

			return diff;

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
	 * Retrieves all changesets from the diff table for the specified user.
	 * 
	 * @param diffTableName
	 * @param diffAuthTableName
	 * @param userId
	 * @param asAdmin
	 *            Whether to show changesets of all users (if <code>true</code>) or only those that were uploaded by the
	 *            specified user (if <code>false</code>).
	 * @return the changesets as features
	 * @throws IOException
	 */
	public static FeatureCollection getModifiedDatasets(String diffTableName, String diffAuthTableName, long userId,
			boolean asAdmin) throws IOException {
		QueryCheck.checkTableName(diffTableName);
		QueryCheck.checkTableName(diffAuthTableName);

		JDBCConnectionJNDI jdbcData = null;
		try {

			jdbcData = new JDBCConnectionJNDI("jdbc/georepoDataResource");

			Map<String, String> columnsAndTypes = getColumnTypes(diffTableName, "public");
			columnsAndTypes.put("grpstatus", "text");
			columnsAndTypes.put("grpfid", "integer");
			// integer maps to Integer and double precision to Double. Every other type, including
			// boolean and geometry, is exposed as String.
			Map<String, Class> propertyTypes = new HashMap<>();
			for (String colName : columnsAndTypes.keySet()) {
				String colType = columnsAndTypes.get(colName);
				if (colType.equals("integer")) {
					propertyTypes.put(colName, Integer.class);
				} else if (colType.equals("double precision")) {
					propertyTypes.put(colName, Double.class);
				} else {
					propertyTypes.put(colName, String.class);
				}
			}
			// extend with insert user/date on diff-auth-table
			columnsAndTypes.put("insertedat", "text");
			columnsAndTypes.put("insertedby", "text");
			propertyTypes.put("insertedat", String.class);
			propertyTypes.put("insertedby", String.class);
			// The inner join returns only changesets that have a diff-auth row. Non-admin callers
			// are further limited to their own uploads.
			String query = "SELECT ST_AsText(the_geom), d.*, a.insertedby, a.insertedat from public." + diffTableName
					+ " d JOIN public." + diffAuthTableName + " a ON d." + "grpfid" + " = a." + "grpfid";
			if (!asAdmin) {
				// filter by user-id
				query += " WHERE a.insertedby=" + userId;
			}

			return createSimpleFeatures(diffTableName, propertyTypes, columnsAndTypes, query, null, true, asAdmin);

		} finally {
			if (jdbcData != null) {
				jdbcData.closeAll();
				jdbcData = null;
			}
		}

	}

	private static String getModifiedDatasetsQuery(String diffTableName, String diffAuthTableName, long userId,
			boolean asAdmin) {
		QueryCheck.checkTableName(diffTableName);
		QueryCheck.checkTableName(diffAuthTableName);

		if (asAdmin) {
			return "SELECT ST_AsText(the_geom), * from public." + diffTableName + ";";
		} else {
			return "SELECT ST_AsText(the_geom), * from public." + diffTableName + " d JOIN public."
					+ diffAuthTableName + " a ON d." + "grpfid" + " = a." + "grpfid" + " WHERE a.insertedby="
					+ userId + ";";
		}

	}

	/**
	 * Escapes the single quote characters by changing ' to ''.
	 * 
	 * @param text
	 * @return the escaped text
	 */
	private static String escapeSingleQuote(String text) {
		// Doubles each quote for use inside an SQL string literal. For example, it's becomes
		// it''s.
		return text.replace("'", "''");
	}

	/**
	 * Backs up the original data from the <code>dataTable</code> to the <code>histTable</code>.<br>
	 * Removes the oldest histTable entry of the dataset once it has more than 5 newer entries.
	 * 
	 * @return the backup statement
	 * @throws NotFoundException
	 * @throws IllegalArgumentException
	 */
	private static String createBackupFeatureString(int layerId, int gfid, List<String> changesetColumns)
			throws NotFoundException, IllegalArgumentException {

		String dataTable = TableTools.getDataTableName(layerId);
		String authTable = TableTools.getAuthTableName(layerId);
		String histTable = TableTools.getHistTableName(layerId);

		StringBuilder b = new StringBuilder();

		String columnNames = String.join("\",\"", changesetColumns);
		// This gives a.-prefixed names once the caller adds the leading a." prefix. For example,
		// [name, kind] becomes a."name",a."kind", matching the plain list "name","kind" built
		// above.
		String qualifiedColumnNames = String.join("\",a.\"", changesetColumns);

		/* write data into the histTable */
		String sql2 = "INSERT INTO public." + histTable + "(\"" + columnNames + "\", " + "gfid" + ", " + "insertedby"
				+ ", " + "insertedat" + ") SELECT a.\"" + qualifiedColumnNames + "\", a." + "gfid"
				+ ", b.modifiedby, COALESCE(b.modifiedat, '1970-01-01 00:00:01') FROM public." + dataTable
				+ " as a LEFT OUTER JOIN public." + authTable + " as b ON a." + "grpfid" + "=b." + "grpfid"
				+ " WHERE a." + "gfid" + "=" + gfid + ";";
		b.append(sql2);

		// clean-up histTable: remove old entries if required.
		String sql3 = "DELETE FROM " + histTable + " WHERE grpfid = "
				+ "( SELECT a.grpfid FROM (  SELECT grpfid, insertedat FROM " + histTable
				+ " WHERE " + "gfid" + " = " + gfid
				+ "  ORDER BY insertedat DESC OFFSET 5) a  ORDER BY a.insertedat ASC LIMIT 1); ";
		b.append(sql3);

		return b.toString();
	}

}
