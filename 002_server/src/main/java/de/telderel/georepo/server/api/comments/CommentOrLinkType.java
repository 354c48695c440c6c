package de.telderel.georepo.server.api.comments;

/**
 * Represents the type of the comment (or weblink).
 */
public enum CommentOrLinkType {
    /**
     * The COMMENT enum indicates that the comment (link) should be regarded as a comment.
     */
    COMMENT,

    /**
     * The WEBLINK enum indicates that the comment (link) should be regarded as a web link.
     */
    WEBLINK
}
