// Stand-in for the maker's library de.telderel.commons (not available): a bounding box in x (lon) / y (lat).
package de.telderel.commons.dto;

public class BBox {

    private double minX;
    private double minY;
    private double maxX;
    private double maxY;

    public BBox(double minX, double minY, double maxX, double maxY) {
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
    }

    public double getMinX() { return minX; }

    public double getMinY() { return minY; }

    public double getMaxX() { return maxX; }

    public double getMaxY() { return maxY; }
}
