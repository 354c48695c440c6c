/*
 * Holds one bibliography entry's text and item count on top of the shared id, feature, date and
 * creator fields.
 */
package de.telderel.georepo.server.api.bibliography;

import com.fasterxml.jackson.annotation.JsonInclude;

import de.telderel.georepo.server.api.comments.CommentOrWeblinkOrBib;

/**
 * Fields left null are omitted when Jackson serializes this object.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Bibliography extends CommentOrWeblinkOrBib {

  private String bibliography;
  private Integer itemCount;

  public String getBibliography() {
    return bibliography;
  }

  public void setBibliography(String bibliography) {
    this.bibliography = bibliography;
  }

  public Integer getItemCount() {
    return itemCount;
  }

  public void setItemCount(Integer itemCount) {
    this.itemCount = itemCount;
  }
  
  
}
