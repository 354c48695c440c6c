package de.telderel.georepo.server.tools;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.io.WKTReader;

/** Geometry conversions with JTS. */
public class GeometryTools {

	/** @return the geometry of a WKT text, e.g. "POINT(7.1 50.7)" */
	public static Geometry createGeometry(String wkt) throws ParseException {
		return new WKTReader().read(wkt);
	}
}
