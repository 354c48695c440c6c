/*
 * Lists the three geometry kinds: point, line string and polygon.
 */
package de.telderel.georepo.server.layer;

public enum GeometryType {
	
	POINT, LINESTRING, POLYGON;

}
