/*
 * Mutable bean that a PDF's boxes are built from; nothing is checked or copied, and the attribute
 * list is kept by reference.
 */
package de.telderel.georepo.server.api.downloads;

import java.util.List;

/** One box of a feature PDF: title, description, attribute rows and whether a note box follows it. */
public class PdfInfoBox {

  private String title;
  private String description;
  private List<PdfInfoBoxAttribute> attributeList;
  /**
   * A primitive boolean, so it reads false until setExtraSpace(true) is called.
   */
  private boolean extraSpace;

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public List<PdfInfoBoxAttribute> getAttributeList() {
    return attributeList;
  }

  public void setAttributeList(List<PdfInfoBoxAttribute> attributeList) {
    this.attributeList = attributeList;
  }

  public boolean hasExtraSpace() {
    return extraSpace;
  }

  public void setExtraSpace(boolean extraSpace) {
    this.extraSpace = extraSpace;
  }
}
