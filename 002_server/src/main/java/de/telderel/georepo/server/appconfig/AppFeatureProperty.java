/*
 * Mutable bean with three text fields, a list of strings and a printable flag, each with a getter
 * and a setter and a no-argument constructor leaving them unset.
 */
package de.telderel.georepo.server.appconfig;

import java.util.List;

public class AppFeatureProperty {

    private String propertyTitle;
    private String propertySubtitle;
    private String propertyParagraph;
    /**
     * The setter stores the caller's list itself, so later changes to that list show through the
     * getter.
     */
    private List<String> propertiesTable;
    /**
     * Primitive flag, so it is false rather than null when never set.
     */
    private boolean printable;

    public AppFeatureProperty() {
    }

    public String getPropertyTitle() {
        return propertyTitle;
    }

    public void setPropertyTitle(String propertyTitle) {
        this.propertyTitle = propertyTitle;
    }

    public String getPropertySubtitle() {
        return propertySubtitle;
    }

    public void setPropertySubtitle(String propertySubtitle) {
        this.propertySubtitle = propertySubtitle;
    }

    public String getPropertyParagraph() {
        return propertyParagraph;
    }

    public void setPropertyParagraph(String propertyParagraph) {
        this.propertyParagraph = propertyParagraph;
    }

    public List<String> getPropertiesTable() {
        return propertiesTable;
    }

    public void setPropertiesTable(List<String> propertiesTable) {
        this.propertiesTable = propertiesTable;
    }

    public boolean isPrintable() {
        return printable;
    }

    public void setPrintable(boolean printable) {
        this.printable = printable;
    }


}
