// Stand-in for the maker's library de.telderel.commons (not available): bounding box parsing and formatting.
package de.telderel.commons;

import de.telderel.commons.dto.BBox;

import java.math.BigDecimal;
import java.util.regex.Pattern;

public class BBoxTools {

    /** X_Y: minx,miny,maxx,maxy (w,s,e,n); Y_X: miny,minx,maxy,maxx (s,w,n,e, as Overpass wants it). */
    public enum AxisOrder { X_Y, Y_X }

    public static BBox toBBox(String bbox, String delimiter, AxisOrder order) {
        String[] v = bbox.trim().split(Pattern.quote(delimiter));
        if (v.length != 4) {
            throw new IllegalArgumentException("A bbox needs 4 values separated by '" + delimiter + "': " + bbox);
        }
        double a = Double.parseDouble(v[0].trim()), b = Double.parseDouble(v[1].trim());
        double c = Double.parseDouble(v[2].trim()), d = Double.parseDouble(v[3].trim());
        return order == AxisOrder.X_Y ? new BBox(a, b, c, d) : new BBox(b, a, d, c);
    }

    public static String toString(BBox bbox, AxisOrder order) {
        return order == AxisOrder.X_Y
                ? num(bbox.getMinX()) + "," + num(bbox.getMinY()) + "," + num(bbox.getMaxX()) + "," + num(bbox.getMaxY())
                : num(bbox.getMinY()) + "," + num(bbox.getMinX()) + "," + num(bbox.getMaxY()) + "," + num(bbox.getMaxX());
    }

    private static String num(double d) {
        return BigDecimal.valueOf(d).toPlainString();
    }
}
