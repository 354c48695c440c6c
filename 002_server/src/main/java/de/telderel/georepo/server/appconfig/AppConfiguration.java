/*
 * Holds one app's settings as a mutable bean. Each field has a getter that returns it and a setter
 * that replaces it, with no checks, defaults, copies or derived values. Most flags are Boolean
 * wrappers and read as null until set, so an unset flag can be told apart from false. fontSize and
 * shortPrecisionCoordinates are int and read 0 when unset.
 */
package de.telderel.georepo.server.appconfig;

import java.util.List;

/** Settings of one app, one row of the app configuration table. */
public class AppConfiguration {

	/**
	 * appKey, appName and appNameInternal are stored independently; nothing here ties one to
	 * another or checks them for emptiness.
	 */
	private String appKey;
	private String appName;
	private String appNameInternal;
	private String appVersion;
	private String appIcon;
	private String appUrl;
	/**
	 * search, auth and sizeLimitImage are kept by reference, so a change to such an object after
	 * it is set shows through this configuration too.
	 */
	private GeorepoConfigSearch search;
	private GeorepoConfigAuth auth;
	/**
	 * Because these are Boolean wrappers, code like if (getRouting()) throws NullPointerException
	 * when routing was never set; callers need a null check or Boolean.TRUE.equals.
	 */
	private Boolean appFooter;
	private Boolean routing;
	private Boolean geolocation;
	private Boolean geolocationFeaturesVisible;
	/**
	 * serverUrl is plain text; it is not parsed here, so a malformed URL is accepted and only
	 * fails where it is used.
	 */
	private String serverUrl;
	private Boolean useCookies;
	/**
	 * navigationService and featuresPropertiesWindow are free strings, not enums, so any value is
	 * accepted and readers must handle values they do not know.
	 */
	private String navigationService;
	private String featuresPropertiesWindow;
	private Boolean startZoomUserCentered;
	private Boolean requireAuth;
	private Boolean registerUsersOnWorkspace;
	private String nameComponentFeatureDetail;
	private Boolean sliderAutostart;
	/**
	 * With the get prefix on a Boolean wrapper, JavaBeans introspection names this property
	 * isPublicApp, matching the field; an is-prefixed getter counts only for primitive boolean.
	 */
	private Boolean isPublicApp;
	private Boolean activeAddNewPoiAtLocation;
	/**
	 * Nothing checks that defaultLeftDrawerComponent is one of the entries in leftDrawerComponent.
	 */
	private String defaultLeftDrawerComponent;
	/**
	 * Both drawer lists are stored as given, not copied, so the caller and this configuration
	 * share one list, and null stays null.
	 */
	private List<String> leftDrawerComponent;
	private List<String> rightDrawerComponent;
	private Boolean comments;
	private Boolean documents;
	private Boolean links;
	private Boolean bibliography;
	/**
	 * pdfDownload is a String, not a Boolean like comments or documents, so its meaning rests with
	 * whoever reads it.
	 */
	private String pdfDownload;
	private GeorepoConfigImageSize sizeLimitImage;
	/**
	 * timeZone and timeFormat are not parsed here; an invalid zone or pattern is found only by the
	 * code that uses it.
	 */
	private String timeZone;
	private String timeFormat;
	private Boolean settingsDrawer;
	private String defaultSettingsPage;
	/**
	 * fontSize is an int, so an unset size reads 0, and negative or zero values are accepted
	 * unchanged.
	 */
	private int fontSize;
	private String themeMode;
	/**
	 * The three colours are plain strings with no format check; any text set is returned as is.
	 */
	private String primaryColor;
	private String secondaryColor;
	private String accentColor;
	/**
	 * An int, so 0 can mean either an unset value or an explicit zero; the two cannot be told
	 * apart here.
	 */
	private int shortPrecisionCoordinates;
	private Boolean tagsSearch;
	private Boolean observationsSearch;
	private String observationsTitle;
	private Boolean openObservations;
	private String aboutPageTitle;
	/**
	 * Like isPublicApp, this Boolean uses the get prefix, so its bean property is named
	 * isOrderApp.
	 */
	private Boolean isOrderApp;
	private String defaultLanguage;

	public String getAppKey() {
		return appKey;
	}
	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public String getAppName() {
		return appName;
	}
	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getAppNameInternal() {
		return appNameInternal;
	}
	public void setAppNameInternal(String appNameInternal) {
		this.appNameInternal = appNameInternal;
	}

	public String getAppVersion() {
		return appVersion;
	}
	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public String getAppIcon() {
		return appIcon;
	}
	public void setAppIcon(String appIcon) {
		this.appIcon = appIcon;
	}

	public String getAppUrl() {
		return appUrl;
	}
	public void setAppUrl(String appUrl) {
		this.appUrl = appUrl;
	}

	public GeorepoConfigSearch getSearch() {
		return search;
	}
	public void setSearch(GeorepoConfigSearch search) {
		this.search = search;
	}

	public GeorepoConfigAuth getAuth() {
		return auth;
	}
	public void setAuth(GeorepoConfigAuth auth) {
		this.auth = auth;
	}

	public Boolean getAppFooter() {
		return appFooter;
	}
	public void setAppFooter(Boolean appFooter) {
		this.appFooter = appFooter;
	}

	public Boolean getRouting() {
		return routing;
	}
	public void setRouting(Boolean routing) {
		this.routing = routing;
	}

	public Boolean getGeolocation() {
		return geolocation;
	}
	public void setGeolocation(Boolean geolocation) {
		this.geolocation = geolocation;
	}

	public Boolean getGeolocationFeaturesVisible() {
		return geolocationFeaturesVisible;
	}
	public void setGeolocationFeaturesVisible(Boolean geolocationFeaturesVisible) {
		this.geolocationFeaturesVisible = geolocationFeaturesVisible;
	}

	public String getServerUrl() {
		return serverUrl;
	}
	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	public Boolean getUseCookies() {
		return useCookies;
	}
	public void setUseCookies(Boolean useCookies) {
		this.useCookies = useCookies;
	}

	public String getNavigationService() {
		return navigationService;
	}
	public void setNavigationService(String navigationService) {
		this.navigationService = navigationService;
	}

	public String getFeaturesPropertiesWindow() {
		return featuresPropertiesWindow;
	}
	public void setFeaturesPropertiesWindow(String featuresPropertiesWindow) {
		this.featuresPropertiesWindow = featuresPropertiesWindow;
	}

	public Boolean getStartZoomUserCentered() {
		return startZoomUserCentered;
	}
	public void setStartZoomUserCentered(Boolean startZoomUserCentered) {
		this.startZoomUserCentered = startZoomUserCentered;
	}

	public Boolean getRequireAuth() {
		return requireAuth;
	}
	public void setRequireAuth(Boolean requireAuth) {
		this.requireAuth = requireAuth;
	}

	public Boolean getRegisterUsersOnWorkspace() {
		return registerUsersOnWorkspace;
	}
	public void setRegisterUsersOnWorkspace(Boolean registerUsersOnWorkspace) {
		this.registerUsersOnWorkspace = registerUsersOnWorkspace;
	}

	public String getNameComponentFeatureDetail() {
		return nameComponentFeatureDetail;
	}
	public void setNameComponentFeatureDetail(String nameComponentFeatureDetail) {
		this.nameComponentFeatureDetail = nameComponentFeatureDetail;
	}

	public Boolean getSliderAutostart() {
		return sliderAutostart;
	}
	public void setSliderAutostart(Boolean sliderAutostart) {
		this.sliderAutostart = sliderAutostart;
	}

	public Boolean getIsPublicApp() {
		return isPublicApp;
	}
	public void setIsPublicApp(Boolean isPublicApp) {
		this.isPublicApp = isPublicApp;
	}

	public Boolean getActiveAddNewPoiAtLocation() {
		return activeAddNewPoiAtLocation;
	}
	public void setActiveAddNewPoiAtLocation(Boolean activeAddNewPoiAtLocation) {
		this.activeAddNewPoiAtLocation = activeAddNewPoiAtLocation;
	}

	public String getDefaultLeftDrawerComponent() {
		return defaultLeftDrawerComponent;
	}
	public void setDefaultLeftDrawerComponent(String defaultLeftDrawerComponent) {
		this.defaultLeftDrawerComponent = defaultLeftDrawerComponent;
	}

	/**
	 * The stored list itself is returned, so adding to or removing from it changes this
	 * configuration.
	 */
	public List<String> getLeftDrawerComponent() {
		return leftDrawerComponent;
	}
	public void setLeftDrawerComponent(List<String> leftDrawerComponent) {
		this.leftDrawerComponent = leftDrawerComponent;
	}

	public List<String> getRightDrawerComponent() {
		return rightDrawerComponent;
	}
	public void setRightDrawerComponent(List<String> rightDrawerComponent) {
		this.rightDrawerComponent = rightDrawerComponent;
	}

	public Boolean getComments() {
		return comments;
	}
	public void setComments(Boolean comments) {
		this.comments = comments;
	}

	public Boolean getDocuments() {
		return documents;
	}
	public void setDocuments(Boolean documents) {
		this.documents = documents;
	}

	public Boolean getLinks() {
		return links;
	}
	public void setLinks(Boolean links) {
		this.links = links;
	}

	public Boolean getBibliography() {
		return bibliography;
	}
	public void setBibliography(Boolean bibliography) {
		this.bibliography = bibliography;
	}

	public String getPdfDownload() {
		return pdfDownload;
	}
	public void setPdfDownload(String pdfDownload) {
		this.pdfDownload = pdfDownload;
	}

	public GeorepoConfigImageSize getSizeLimitImage() {
		return sizeLimitImage;
	}
	public void setSizeLimitImage(GeorepoConfigImageSize sizeLimitImage) {
		this.sizeLimitImage = sizeLimitImage;
	}

	public String getTimeZone() {
		return timeZone;
	}
	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}

	public String getTimeFormat() {
		return timeFormat;
	}
	public void setTimeFormat(String timeFormat) {
		this.timeFormat = timeFormat;
	}

	public Boolean getSettingsDrawer() {
		return settingsDrawer;
	}
	public void setSettingsDrawer(Boolean settingsDrawer) {
		this.settingsDrawer = settingsDrawer;
	}

	public String getDefaultSettingsPage() {
		return defaultSettingsPage;
	}
	public void setDefaultSettingsPage(String defaultSettingsPage) {
		this.defaultSettingsPage = defaultSettingsPage;
	}

	/**
	 * Returns 0 when setFontSize was never called.
	 */
	public int getFontSize() {
		return fontSize;
	}
	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}

	public String getThemeMode() {
		return themeMode;
	}
	public void setThemeMode(String themeMode) {
		this.themeMode = themeMode;
	}

	public String getPrimaryColor() {
		return primaryColor;
	}
	public void setPrimaryColor(String primaryColor) {
		this.primaryColor = primaryColor;
	}

	public String getSecondaryColor() {
		return secondaryColor;
	}
	public void setSecondaryColor(String secondaryColor) {
		this.secondaryColor = secondaryColor;
	}

	public String getAccentColor() {
		return accentColor;
	}
	public void setAccentColor(String accentColor) {
		this.accentColor = accentColor;
	}

	public int getShortPrecisionCoordinates() {
		return shortPrecisionCoordinates;
	}
	/**
	 * Any int is stored, negative ones included; no limit is applied.
	 */
	public void setShortPrecisionCoordinates(int shortPrecisionCoordinates) {
		this.shortPrecisionCoordinates = shortPrecisionCoordinates;
	}

	public Boolean getTagsSearch() {
		return tagsSearch;
	}
	public void setTagsSearch(Boolean tagsSearch) {
		this.tagsSearch = tagsSearch;
	}

	public Boolean getObservationsSearch() {
		return observationsSearch;
	}
	public void setObservationsSearch(Boolean observationsSearch) {
		this.observationsSearch = observationsSearch;
	}

	public String getObservationsTitle() {
		return observationsTitle;
	}
	public void setObservationsTitle(String observationsTitle) {
		this.observationsTitle = observationsTitle;
	}

	public Boolean getOpenObservations() {
		return openObservations;
	}
	public void setOpenObservations(Boolean openObservations) {
		this.openObservations = openObservations;
	}

	public String getAboutPageTitle() {
		return aboutPageTitle;
	}
	public void setAboutPageTitle(String aboutPageTitle) {
		this.aboutPageTitle = aboutPageTitle;
	}

	public Boolean getIsOrderApp() {
		// Returns null, not false, when the flag was never set.
		return isOrderApp;
	}
	public void setIsOrderApp(Boolean isOrderApp) {
		this.isOrderApp = isOrderApp;
	}

	public String getDefaultLanguage() {
		return defaultLanguage;
	}
	/**
	 * The language code is stored unchecked; no fallback is applied when it is null or unknown.
	 */
	public void setDefaultLanguage(String defaultLanguage) {
		this.defaultLanguage = defaultLanguage;
	}
}
