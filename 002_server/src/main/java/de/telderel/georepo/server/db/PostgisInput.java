/*
 * Loads tabular data into PostGIS tables and maintains them by sending SQL text over a JNDI JDBC
 * connection, logging the statements to standard output. For a CSV, csv2postgis reads only the
 * header row itself, normalizes the names, builds a temporary table with createDynamicTable, lets
 * the database function import_csv_file_to_temp_table load the rows, copies them into the target
 * table and then calls prepareGeographicTable to add id and geometry columns. structure2postgis
 * builds the same columns for an empty permanent table. optimize and vacuum work on a table that
 * already exists.
 */
package de.telderel.georepo.server.db;

import com.csvreader.CsvReader;

import de.telderel.commons.jdbc.JDBCConnectionJNDI;
import de.telderel.georepo.server.GeorepoTools;
import de.telderel.georepo.server.layer.GeometryType;
import de.telderel.georepo.server.repository.ParentDatasetRepository;
import de.telderel.georepo.server.tools.QueryCheck;

import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.NotImplementedException;

public class PostgisInput {

	public static void csv2postgis(JDBCConnectionJNDI gsdataConn, String absCsvFileName, String tableName, char delimiter, String geoserverDataDir, int SRID, String[] optColumnTypes, GeometryType geometryType) throws Exception {

		QueryCheck.checkTableName(tableName);

		CsvReader r = null;

		// The staging name is the target name with a prefix, e.g. roads becomes temp_import_roads;
		// createDynamicTable refuses to run if a table of that name is found in the public schema.
		String tmpTableName = "temp_import_" + tableName;

		// Create dynamic table from file headers
		try {
			r = new CsvReader(absCsvFileName, delimiter);

			r.readHeaders();

			// The headers from the file are normalized (see normalizeHeader), and each is checked as
			// a column name in createDynamicTable.
			String[] headers = r.getHeaders();
			for (int i = 0; i < headers.length; i++) {
				headers[i] = normalizeHeader(headers[i]);
			}
			createDynamicTable(gsdataConn, tmpTableName, headers, optColumnTypes, true);
		} finally {
			if (r != null) {
				r.close();
			}
		}

		// The rows are read by the database function, not by the CsvReader, which is already
		// closed here; the function gets only the file's base name, e.g. a.csv for /tmp/up/a.csv,
		// plus the data directory and the delimiter as a one-character string.
		String sql = "SELECT import_csv_file_to_temp_table('" + tmpTableName + "', ?, ?, '" + geoserverDataDir + "');";
		System.out.println(sql);

		try (PreparedStatement ps = gsdataConn.prepareStatement(sql)) {
			ps.setString(1, new File(absCsvFileName).getName());
			ps.setString(2, String.valueOf(delimiter));

			ps.execute();
		}

		// SELECT INTO creates the target table with the staging table's columns and rows; the id
		// and geometry columns are added only afterwards.
		String tsql = "SELECT * INTO " + tableName + " FROM " + tmpTableName + ";";
		System.out.println(tsql);
		gsdataConn.execute(tsql);

		prepareGeographicTable(gsdataConn, tableName, SRID, true, geometryType);
	}

	/**
	 * Builds one CREATE TABLE statement with every header as a quoted column, e.g. headers name,
	 * lon with types null, double precision give ("name" text, "lon" double precision). When
	 * optColumnTypes is given it needs an entry for each header index, and a missing or unlisted
	 * type falls back to text.
	 */
	public static void createDynamicTable(JDBCConnectionJNDI gsdataConn, String tableName, String[] headers,
			String[] optColumnTypes, boolean temporaryTable) throws Exception {

		QueryCheck.checkTableName(tableName);

		// Check whether table name already exists.
		if (ParentDatasetRepository.tableExists(gsdataConn, "public",
				tableName)) {
			throw new IllegalArgumentException("The table name already exists.");
		}

		StringBuilder sb = new StringBuilder();
		sb.append("CREATE " + ((temporaryTable) ? "TEMPORARY" : "") + " TABLE " + tableName + " (");

		for (int i = 0; i < headers.length; i++) {
			if (i > 0) {
				sb.append(", ");
			}
			QueryCheck.checkColumnName(headers[i]);

			String columnTypeValue = ((optColumnTypes != null)
					&& optColumnTypes[i] != null && isAllowedColumnType(optColumnTypes[i])) ? optColumnTypes[i]
					: "text";
			sb.append("\"" + headers[i] + "\" " + columnTypeValue);
		}

		sb.append(");");

		try (PreparedStatement ps = gsdataConn.prepareStatement(sb.toString())) {

			System.out.println(ps);

			ps.execute();
		}
	}

	/**
	 * Import without any data
	 **/
	public static void structure2postgis(JDBCConnectionJNDI gsdataConn,
			String tableName, int SRID, String[] headers,
			String[] optColumnTypes, GeometryType geometryType) throws Exception {

		createDynamicTable(gsdataConn, tableName, headers, optColumnTypes, false);

		prepareGeographicTable(gsdataConn, tableName, SRID, false, geometryType);

	}

	/**
	 * Adds grpfid as a serial primary key and gfid as a serial unique column, which numbers
	 * existing rows from their sequences, then a two-dimensional the_geom column in the given
	 * SRID. A second run on the same table fails because the columns exist. POLYGON and LINESTRING
	 * with data throw only after these three columns were added.
	 */
	private static void prepareGeographicTable(JDBCConnectionJNDI gsdataConn,
			String tableName, int SRID, boolean hasData,
			GeometryType geometryType) throws Exception {

		String tsql = "ALTER TABLE " + tableName + " ADD COLUMN "
				+ "grpfid" + " SERIAL PRIMARY KEY NOT NULL;";
		System.out.println(tsql);
		gsdataConn.execute(tsql);

		String gfidsql = "ALTER TABLE " + tableName + " ADD COLUMN "
				+ "gfid" + " SERIAL UNIQUE NOT NULL;";
		System.out.println(gfidsql);
		gsdataConn.execute(gfidsql);

		// Make table spatial.
		String schema = "public";
		String geoPropName = "the_geom";
		int dimension = 2;
		String geomSql = "SELECT AddGeometryColumn ('" + schema + "','"
				+ tableName + "','" + geoPropName + "',"
				+ String.valueOf(SRID) + ",'" + geometryType + "',"
				+ dimension + ");";
		System.out.println(geomSql);
		gsdataConn.execute(geomSql);

		// Populate geometry.
		if (hasData) {
			String lon = "lon";
			String lat = "lat";

			String updateSql = "";

			// Points come from columns named exactly lon and lat, cast to float, with lon as X;
			// for SRID 4326 the statement ends in ST_MakePoint(cast(lon as float), cast(lat as
			// float)), 4326).
			if (GeometryType.POINT.equals(geometryType)) {
				updateSql = "UPDATE " + tableName + " SET " + geoPropName
						+ " = ST_SetSRID(ST_MakePoint(cast(" + lon
						+ " as float), cast(" + lat + " as float)), " + SRID
						+ ");";
			} else if (GeometryType.POLYGON.equals(geometryType)) {
				throw new NotImplementedException(
						"Adding geometry column for type POLYGON is not yet supported.");
			} else if (GeometryType.LINESTRING.equals(geometryType)) {
				throw new NotImplementedException(
						"Adding geometry column for type LINESTRING is not yet supported.");
			} else {
				throw new IOException("Invalid geometry type.");
			}

			System.out.println(updateSql);

			gsdataConn.execute(updateSql);
		}
	}

	/**
	 * Headers equal to the_geom, grpfid or gfid get the suffix _original so they cannot clash with
	 * the columns prepareGeographicTable adds, e.g. gfid becomes gfid_original. Lowercasing comes
	 * last, so a header Lon ends up as lon, the name the point update reads.
	 */
	private static String normalizeHeader(String header) throws IOException {
		// header field must only contain alphanumeric and underscore characters

		if (header.equals("the_geom") || header.equals("grpfid") || header.equals("gfid")) {
			header = header + "_original";
		}

		if (!GeorepoTools.isAlphaNumeric(header)) {
			header = GeorepoTools.normalize(header);
			System.out
					.println("Header field must only contain alphanumeric and underscore characters. Normalized to "
							+ header);
		}

		return header.toLowerCase();
	}

	/**
	 * A null geometry column defaults to the_geom. The index is named after the table, e.g.
	 * roads_idx, and is dropped first so repeated calls rebuild it; CLUSTER reorders the rows by
	 * that index, so it has to follow the index creation.
	 */
	public static void optimize(JDBCConnectionJNDI gsdataConn, String tableName, String geometryColumnName) throws Exception {
		QueryCheck.checkTableName(tableName);

		if (geometryColumnName == null) {
			geometryColumnName = "the_geom";
		}
		QueryCheck.checkColumnName(geometryColumnName);

		// drop index
		String sql = "DROP INDEX IF EXISTS " + tableName + "_idx;";
		System.out.println(sql);
		gsdataConn.execute(sql);

		// create index
		sql = "CREATE INDEX " + tableName + "_idx ON " + tableName
				+ " USING GIST (" + geometryColumnName + ");";
		System.out.println(sql);

		try (PreparedStatement ps = gsdataConn.prepareStatement(sql)) {
			ps.execute();
		}

		// analyze
		sql = "ANALYZE " + tableName + ";";
		System.out.println(sql);
		gsdataConn.execute(sql);

		// cluster
		sql = "CLUSTER " + tableName + " USING " + tableName + "_idx;";
		System.out.println(sql);
		gsdataConn.execute(sql);
	}

	public static void vacuum(JDBCConnectionJNDI gsdataConn, String tableName) throws Exception {

		QueryCheck.checkTableName(tableName);

		String sql = "VACUUM " + tableName + ";";
		System.out.println(sql);
		gsdataConn.execute(sql);

	}

	/**
	 * Matching is exact and case-sensitive against eight type names, so INTEGER or varchar is
	 * rejected and that column becomes text.
	 */
	private static boolean isAllowedColumnType(String columnType) {

		if (columnType == null) {
			return false;
		}

		Set<String> allowedColumnTypes = new HashSet<String>();
		allowedColumnTypes.add("text");
		allowedColumnTypes.add("real");
		allowedColumnTypes.add("double precision");
		allowedColumnTypes.add("smallint");
		allowedColumnTypes.add("integer");
		allowedColumnTypes.add("bigint");
		allowedColumnTypes.add("boolean");
		allowedColumnTypes.add("timestamp");

		if (allowedColumnTypes.contains(columnType)) {
			return true;
		}
		return false;
	}

}
