/*
 * Holds a list of DataStore entries, read and written through the getter and setter.
 */
package de.telderel.georepo.server.dto;

import java.util.List;

public class DataStores {

	public List<DataStore> dataStore;

    public List<DataStore> getDataStore() {
		return dataStore;
	}

	public void setDataStore(List<DataStore> dataStore) {
		this.dataStore = dataStore;
	}

}
