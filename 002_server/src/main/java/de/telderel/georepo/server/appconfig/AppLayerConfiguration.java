/*
 * Carries the settings of one app layer as a mutable bean, with a getter and setter per field and
 * no logic of its own. Flags are Boolean objects and all other values are references, so every
 * field starts as null and a caller must tell an unset flag from false. The tag and property lists
 * hold GeorepoConfigTag and GeorepoConfigLayerProperties entries, which keep keys they do not name
 * in their own maps, so entries of any shape pass through whole.
 */
package de.telderel.georepo.server.appconfig;

import java.util.List;

/** One layer of an app, one row of the app layer table. */
public class AppLayerConfiguration {

	private String id;
	private String name;
	private String icon;
	private String type;
	private String workspace;
	private String georeponame;
	/**
	 * The list is stored as given and may be null, empty or hold duplicates; nothing here checks
	 * its entries.
	 */
	private List<String> categories;
	/**
	 * Every entry keeps all of its keys in its own map, so tags of any form pass through
	 * unchanged.
	 */
	private List<GeorepoConfigTag> tags;
	/**
	 * Flags from here on are Boolean rather than boolean, so a value never set reads as null, and
	 * unboxing it into a boolean, e.g. in an if, throws NullPointerException.
	 */
	private Boolean visible;
	private Boolean legend;
	private Boolean edit;
	private Boolean translate;
	private Boolean clearable;
	private Boolean selectable;
	private Boolean navigation;
	private String classType;
	private Boolean declutter;
	private Boolean searchable;
	private Boolean primaryLayer;
	/**
	 * The four ...Property fields are plain strings; nothing here checks them against the names in
	 * properties.
	 */
	private String nameProperty;
	private String categoryProperty;
	private String areaProperty;
	private String descriptionProperty;
	/**
	 * Colours and strokeWidth are kept as text, so a width such as "2" is neither parsed nor
	 * range-checked here.
	 */
	private String strokeColor;
	private String strokeWidth;
	private String fillColor;
	/**
	 * Each entry keeps its name and label plus any further keys in its own map.
	 */
	private List<GeorepoConfigLayerProperties> properties;
	private String style;
	private Boolean fromLocal;

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}

	public String getIcon() {
		return icon;
	}
	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}

	public String getWorkspace() {
		return workspace;
	}
	public void setWorkspace(String workspace) {
		this.workspace = workspace;
	}

	public String getGeoreponame() {
		return georeponame;
	}
	public void setGeoreponame(String georeponame) {
		this.georeponame = georeponame;
	}

	public List<String> getCategories() {
		// Returns the stored list itself, so adding to it changes this configuration.
		return categories;
	}
	public void setCategories(List<String> categories) {
		// Keeps the caller's list reference, so later changes to that list show here too.
		this.categories = categories;
	}

	public List<GeorepoConfigTag> getTags() {
		return tags;
	}
	public void setTags(List<GeorepoConfigTag> tags) {
		this.tags = tags;
	}

	public Boolean getVisible() {
		return visible;
	}
	public void setVisible(Boolean visible) {
		this.visible = visible;
	}

	public Boolean getLegend() {
		return legend;
	}
	public void setLegend(Boolean legend) {
		this.legend = legend;
	}

	public Boolean getEdit() {
		return edit;
	}
	public void setEdit(Boolean edit) {
		this.edit = edit;
	}

	public Boolean getTranslate() {
		return translate;
	}
	public void setTranslate(Boolean translate) {
		this.translate = translate;
	}

	public Boolean getClearable() {
		return clearable;
	}
	public void setClearable(Boolean clearable) {
		this.clearable = clearable;
	}

	public Boolean getSelectable() {
		return selectable;
	}
	public void setSelectable(Boolean selectable) {
		this.selectable = selectable;
	}

	public Boolean getNavigation() {
		return navigation;
	}
	public void setNavigation(Boolean navigation) {
		this.navigation = navigation;
	}

	public String getClassType() {
		return classType;
	}
	public void setClassType(String classType) {
		this.classType = classType;
	}

	public Boolean getDeclutter() {
		return declutter;
	}
	public void setDeclutter(Boolean declutter) {
		this.declutter = declutter;
	}

	public Boolean getSearchable() {
		return searchable;
	}
	public void setSearchable(Boolean searchable) {
		this.searchable = searchable;
	}

	public Boolean getPrimaryLayer() {
		return primaryLayer;
	}
	public void setPrimaryLayer(Boolean primaryLayer) {
		this.primaryLayer = primaryLayer;
	}

	public String getNameProperty() {
		return nameProperty;
	}
	public void setNameProperty(String nameProperty) {
		this.nameProperty = nameProperty;
	}

	public String getCategoryProperty() {
		return categoryProperty;
	}
	public void setCategoryProperty(String categoryProperty) {
		this.categoryProperty = categoryProperty;
	}

	public String getAreaProperty() {
		return areaProperty;
	}
	public void setAreaProperty(String areaProperty) {
		this.areaProperty = areaProperty;
	}

	public String getDescriptionProperty() {
		return descriptionProperty;
	}
	public void setDescriptionProperty(String descriptionProperty) {
		this.descriptionProperty = descriptionProperty;
	}

	public String getStrokeColor() {
		return strokeColor;
	}
	public void setStrokeColor(String strokeColor) {
		this.strokeColor = strokeColor;
	}

	public String getStrokeWidth() {
		return strokeWidth;
	}
	public void setStrokeWidth(String strokeWidth) {
		this.strokeWidth = strokeWidth;
	}

	public String getFillColor() {
		return fillColor;
	}
	public void setFillColor(String fillColor) {
		this.fillColor = fillColor;
	}

	public List<GeorepoConfigLayerProperties> getProperties() {
		// Returns the stored list itself, not a copy, as with categories and tags.
		return properties;
	}
	public void setProperties(List<GeorepoConfigLayerProperties> properties) {
		this.properties = properties;
	}

	public String getStyle() {
		return style;
	}
	public void setStyle(String style) {
		this.style = style;
	}

	public Boolean getFromLocal() {
		return fromLocal;
	}
	public void setFromLocal(Boolean fromLocal) {
		this.fromLocal = fromLocal;
	}
}
