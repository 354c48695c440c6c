package de.telderel.georepo.server.dto;

import java.util.Map;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementMap;
import org.simpleframework.xml.Root;

/**
 * A data store as GeoServer's REST API reads and writes it in XML, e.g. &lt;dataStore&gt;&lt;name&gt;…&lt;/name&gt;
 * &lt;type&gt;PostGIS&lt;/type&gt;&lt;connectionParameters&gt;&lt;entry key="host"&gt;…&lt;/entry&gt;…. Elements not
 * named here are ignored on reading.
 */
@Root(name = "dataStore", strict = false)
public class DataStoreXML {

	@Element(required = false)
	private String name;

	@Element(required = false)
	private String type;

	@Element(required = false)
	private Boolean enabled;

	@ElementMap(entry = "entry", key = "key", attribute = true, required = false)
	private Map<String, String> connectionParameters;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	public void setConnectionParameters(Map<String, String> connectionParameters) {
		this.connectionParameters = connectionParameters;
	}

}
