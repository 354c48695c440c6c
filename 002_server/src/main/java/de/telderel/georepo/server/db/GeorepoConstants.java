package de.telderel.georepo.server.db;

import java.util.Arrays;
import java.util.List;

/**
 * Shared import names. CSV headers equal to GRPFIDCOLUMN, GFIDCOLUMN or GEOMETRYCOLUMN get an
 * "_original" suffix, so csv2postgis can add these columns itself.
 */
public class GeorepoConstants {
	/**
	 * 	primary key column of every uploaded table
	 */
	public static final String GRPFIDCOLUMN = "grpfid";
	/**
	 * 	feature id column
	 */
	public static final String GFIDCOLUMN = "gfid";
	/**
	 * 	geometry column
	 */
	public static final String GEOMETRYCOLUMN = "the_geom";
	/**
	 * 	status column
	 */
	public static final String GRPSTATUSCOLUMN = "grpstatus";
	/**
	 * 	public schema
	 */
	public static final String DEFAULTSCHEMA = "public";
	/**
	 * 	georepo workspace prefix
	 */
	public static final String WORKSPACEPREFIX = "ws";
	/**
	 * 	allowed update status values
	 */
	public static final List<String> ALLOWEDUPDATESTATI = Arrays.asList("n","m","d");
	/**
	 * 	only 4326 allowed
	 */
	public static final String allowedSRID = "4326";
	/**
	 * 	indicate that table is diffview of source table
	 */
	public static String diffTableSuffix = "_diff";
	/**
	 * 	indicate that table is authorized diffview of source table
	 */
	public static String diffAuthTableSuffix = "_diff_auth";
}
