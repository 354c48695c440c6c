package de.telderel.georepo.server.api.downloads;

/** One row of a PDF info box: the property label and the feature's value. */
public class PdfInfoBoxAttribute {

  private String key;
  private String value;

  public String getKey() {
    return key;
  }

  public void setKey(String key) {
    this.key = key;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }
}
