/*
 * Serializes as an object wrapped under the key "wms", for example {"wms": {...}}.
 */
package de.telderel.georepo.server.geoserver;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName("wms")
@JsonTypeInfo(include = JsonTypeInfo.As.WRAPPER_OBJECT, use = JsonTypeInfo.Id.NAME)
public class WmsServiceSettings extends ServiceSettings {}
