package de.telderel.georepo.server.api.app;

/**
 * The AppManifestConfiguration represents a configuration object of an application.
 */
public class AppManifestConfiguration {
    /**
     * The application key.
     */
    private String appKey;

    /**
     * The application manifest. Any object value is accepted.
     */
    private Object appManifest;

    /**
     * Gets the application key.
     * @return The application key.
     */
    public String getAppKey() {
        // The key is returned exactly as stored; null is possible when setAppKey was never called.
        return appKey;
    }

    /**
     * Sets the application key.
     * @param appKey The application key.
     */
    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    /**
     * Gets the application manifest.
     * @return The application manifest.
     */
    public Object getAppManifest() {
        return appManifest;
    }

    /**
     * Sets the application manifest.
     * @param appManifest The application manifest.
     */
    public void setAppManifest(Object appManifest) {
        // No type check is made, so any object, including null, is kept and returned as is.
        this.appManifest = appManifest;
    }
}
