/*
 * Distinguishes a direct PostGIS datasource from one reached through JNDI.
 */
package de.telderel.georepo.server.geoserver;

public enum GeoserverDatasourceType {
	
	PostGIS,

	PostGISJNDI;
}
