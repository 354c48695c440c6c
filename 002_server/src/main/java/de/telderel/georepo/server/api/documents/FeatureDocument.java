/*
 * Mutable bean for one stored document: its name, the Integer gfid, a description, the creation
 * time and the creator's name and mail address.
 */
package de.telderel.georepo.server.api.documents;

/**
 * An image or document stored for a feature.
 */
public class FeatureDocument {
    private String name;
    private Integer gfid;
    private String description;
    /**
     * createdat is kept as text: no date is parsed or formatted here, so whatever string is set
     * comes back unchanged.
     */
    private String createdat;
    private String creator;
    private String creatormail;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getGfid() {
        return gfid;
    }

    public void setGfid(Integer gfid) {
        this.gfid = gfid;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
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
