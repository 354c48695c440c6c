/*
 * Holds a workspace's charset, proxy base URL, online resource and Contact as nullable fields with
 * plain accessors. Through its type annotations, Jackson writes and expects the outer settings
 * key, so JSON without that wrapper does not map onto this class.
 */
package de.telderel.georepo.server.geoserver;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * A workspace's settings in GeoServer, serialised wrapped as {"settings": {...}}.
 */
@JsonTypeName("settings")
@JsonTypeInfo(include = JsonTypeInfo.As.WRAPPER_OBJECT, use = JsonTypeInfo.Id.NAME)
public class WorkspaceSettings {

	private String charset;
	private String proxyBaseUrl;
	private String onlineResource;
	/**
	 * A nested object, null when it is not set.
	 */
	private Contact contact;

	public String getCharset() {
		return charset;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	public String getProxyBaseUrl() {
		return proxyBaseUrl;
	}

	public void setProxyBaseUrl(String proxyBaseUrl) {
		this.proxyBaseUrl = proxyBaseUrl;
	}

	public String getOnlineResource() {
		return onlineResource;
	}

	public void setOnlineResource(String onlineResource) {
		this.onlineResource = onlineResource;
	}

	public Contact getContact() {
		return contact;
	}

	public void setContact(Contact contact) {
		this.contact = contact;
	}
}
