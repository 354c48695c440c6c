/*
 * Builds the database table names. Each per-layer name starts from the datasource prefix followed
 * by the layer id, and the other layer tables append a suffix to that base. The app tables have
 * fixed names that take no argument.
 */
package de.telderel.georepo.server.tools;

import de.telderel.georepo.server.GeorepoConstants;
import de.telderel.georepo.server.GeorepoDatasource;

/** Table names of the layers and of the app settings. */
public class TableTools {

	public static String getDataTableName(int layerId) {
		return GeorepoDatasource.georepoDatasourcePrefix + layerId;
	}

	public static String getAuthTableName(int layerId) {
		// For layer 5 this is the prefix, then "5", then the auth suffix constant.
		return getDataTableName(layerId) + GeorepoConstants.authTableSuffix;
	}

	public static String getDiffTableName(int layerId) {
		return getDataTableName(layerId) + GeorepoConstants.diffTableSuffix;
	}

	public static String getDiffAuthTableName(int layerId) {
		return getDataTableName(layerId) + GeorepoConstants.diffAuthTableSuffix;
	}

	public static String getHistTableName(int layerId) {
		// The hist, tags, images, species and observations tables use literal suffixes here rather
		// than constants.
		return getDataTableName(layerId) + "_hist";
	}

	public static String getTagTableName(int layerId) {
		return getDataTableName(layerId) + "_tags";
	}

	public static String getImageTableName(int layerId) {
		return getDataTableName(layerId) + "_images";
	}

	public static String getImageDiffTableName(int layerId) {
		// Built on the image table name, so layer 5 gives the prefix, then "5_images", then the
		// diff suffix.
		return getImageTableName(layerId) + GeorepoConstants.diffTableSuffix;
	}

	public static String getSpeciesTableName(int layerId) {
		return getDataTableName(layerId) + "_species";
	}

	public static String getObservationsTableName(int layerId) {
		return getDataTableName(layerId) + "_observations";
	}

	/**
	 * These names take no layer id, so all apps share one table of each kind.
	 */
	public static String getAppConfigurationTableName() {
		return "appconfigs";
	}

	public static String getAppLayerTableName() {
		return "applayers";
	}

	public static String getAppBaseLayerTableName() {
		return "appbaselayers";
	}

	public static String getAppDetailsTableName() {
		return "appdetails";
	}

	public static String getAppManifestTableName() {
		return "appmanifests";
	}

	public static String getAppFeatureModelsTableName() {
		return "appfeaturemodels";
	}

	public static String getAppInvoicesTableName() {
		return "appinvoices";
	}
}
