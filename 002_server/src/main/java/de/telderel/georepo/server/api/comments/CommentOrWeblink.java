package de.telderel.georepo.server.api.comments;

/**
 * Object representing a comment or link object. This object is used to add comments and links to features.
 */
public class CommentOrWeblink {
    /**
     * The identifier of the comment (or weblink).
     */
    private Integer id;

    /**
     * The identifier of the feature to which the comment (weblink) belongs to.
     */
    private Integer gfid;

    /**
     * The creation date of the comment or weblink.
     */
    private String createdat;

    /**
     * The creator of the comment or weblink.
     */
    private String creator;

    /**
     * The email address of the creator.
     */
    private String creatormail;

    /**
     * Gets the unique ID of the comment or weblink.
     * @return The unique ID of the comment or weblink.
     */
    public Integer getId() {
        // The id is a boxed Integer, so an object whose id was never set returns null rather than
        // 0.
        return id;
    }

    /**
     * Sets the unique ID of the comment or weblink.
     * @param id The unique ID of the comment or weblink.
     */
    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * Gets the identifier of the feature the comment (weblink) belongs to.
     * @return The identifier of the feature the comment (weblink) belongs to.
     */
    public Integer getGfid() {
        return gfid;
    }

    /**
     * Sets the identifier of the feature the comment (weblink) belongs to.
     * @param gfid The identifier of the feature the comment or weblink belongs to.
     */
    public void setGfid(Integer gfid) {
        // gfid is boxed, so null means no feature has been set; nothing here checks that the
        // feature exists.
        this.gfid = gfid;
    }

    /**
     * Gets the creation date of the comment or weblink.
     * @return The creation date of the comment or weblink.
     */
    public String getCreatedat() {
        return createdat;
    }

    /**
     * Sets the creation date of the comment or weblink.
     * @param createdat The creation date of the comment or weblink.
     */
    public void setCreatedat(String createdat) {
        // The creation date is kept as a plain string; no date format is parsed or checked here.
        this.createdat = createdat;
    }

    /**
     * Gets the name of the creator of the comment (or weblink).
     * @return The name of the creator of the comment (or weblink).
     */
    public String getCreator() {
        return creator;
    }

    /**
     * Sets the name of the creator of the comment (or weblink).
     * @param creator The name of the creator of the comment (or weblink).
     */
    public void setCreator(String creator) {
        // The creator name is stored as given; null and empty strings are accepted.
        this.creator = creator;
    }

    /**
     * Gets the email address of the creator of the comment (or weblink).
     * @return The email address of the creator of the comment (or weblink).
     */
    public String getCreatormail() {
        return creatormail;
    }

    /**
     * Sets the email address of the creator of the comment (or weblink).
     * @param creatormail The email address of the creator of the comment (or weblink).
     */
    public void setCreatormail(String creatormail) {
        // The address is stored as given, with no format check.
        this.creatormail = creatormail;
    }
}
