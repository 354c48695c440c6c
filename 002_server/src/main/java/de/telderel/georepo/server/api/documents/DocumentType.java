package de.telderel.georepo.server.api.documents;

/**
 * Enum indicating whether the document object is an image or a document.
 */
public enum DocumentType {
    /**
     * The DOCUMENT enum indicates that the document object represents a document.
     */
    DOCUMENT,

    /**
     * The IMAGE enum indicates that the document object represents an image.
     */
    IMAGE
}
