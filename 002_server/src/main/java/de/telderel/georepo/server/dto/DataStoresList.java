/*
 * Wraps a list of DataStores groups, so the structure nests one list level above DataStores.
 */
package de.telderel.georepo.server.dto;

import java.util.List;

public class DataStoresList {

	public List<DataStores> dataStores;

    public List<DataStores> getDataStores() {
		return dataStores;
	}

	public void setDataStores(List<DataStores> dataStores) {
		this.dataStores = dataStores;
	}

}
