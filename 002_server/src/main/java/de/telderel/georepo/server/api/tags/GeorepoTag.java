/*
 * Mutable bean for one tag record: an integer id, a second integer key gfid, the tag text, a
 * grpstatus string, a creation time, and the creator's name and mail. Every field has a plain
 * getter and setter with no validation, so any value, null included, is stored and returned
 * exactly as given.
 */
package de.telderel.georepo.server.api.tags;

public class GeorepoTag {

    private Integer id;
    private Integer gfid;
    private String tag;
    private String grpstatus;
    /**
     * Kept as a String, so no date format is checked or converted here.
     */
    private String createdat;
    private String creator;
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

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getGrpstatus() {
        return grpstatus;
    }

    public void setGrpstatus(String grpstatus) {
        this.grpstatus = grpstatus;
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
