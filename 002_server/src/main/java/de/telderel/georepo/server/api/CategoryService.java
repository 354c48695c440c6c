/*
 * Returns a layer's category values by passing the layer id and optional column name straight to
 * DatasetRepository.
 */
package de.telderel.georepo.server.api;

import de.telderel.georepo.server.repository.DatasetRepository;

import java.sql.SQLException;
import java.util.List;

public class CategoryService {
	
	public List<String> getCategories(int layerId, String optCategoryColumn) throws SQLException {
		return DatasetRepository.getCategories(layerId, optCategoryColumn);
	}

}
