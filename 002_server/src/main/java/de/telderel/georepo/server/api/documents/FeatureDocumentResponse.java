package de.telderel.georepo.server.api.documents;

import java.util.List;

/**
 * Container for feature document response objects.
 */
public class FeatureDocumentResponse {
    /**
     * The feature documents response entities.
     */
    private List<FeatureDocument> documents;

    /**
     * Gets the feature documents.
     * @return The feature documents.
     */
    public List<FeatureDocument> getDocuments() {
        return documents;
    }

    /**
     * Sets the feature documents.
     * @param documents The feature documents.
     */
    public void setDocuments(List<FeatureDocument> documents) {
        // The list reference is stored as given, not copied, so later changes to the caller's list
        // show through getDocuments.
        this.documents = documents;
    }
}
