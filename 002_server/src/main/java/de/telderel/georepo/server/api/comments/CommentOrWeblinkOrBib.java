package de.telderel.georepo.server.api.comments;

/**
 * Fields shared by comments, weblinks and bibliography items. They are wrapper types, so unset
 * values stay null instead of defaulting to zero, and createdat is kept as plain text.
 */
public class CommentOrWeblinkOrBib {

  /** Unique id given by the database */
  private Integer id;

  /** id of the feature that the comment/link/bibliography belongs to */
  private Integer gfid;

  /** Date at which the comment/link/bibliography was created */
  private String createdat;

  /** Name of the creator of the comment/link/bibliography */
  private String creator;

  /** Mail address of the creator of the comment/link/bibliography */
  private String creatormail;

  public Integer getId() {
    return id;
  }

  public void setId(Integer id) {
    this.id = id;
  }

  public Integer getGfid() {
    return gfid;
  }

  public void setGfid(Integer gfid) {
    this.gfid = gfid;
  }

  public String getCreatedat() {
    return createdat;
  }

  public void setCreatedat(String createdat) {
    this.createdat = createdat;
  }

  public String getCreator() {
    return creator;
  }

  public void setCreator(String creator) {
    this.creator = creator;
  }

  public String getCreatormail() {
    return creatormail;
  }

  public void setCreatormail(String creatormail) {
    this.creatormail = creatormail;
  }

}
