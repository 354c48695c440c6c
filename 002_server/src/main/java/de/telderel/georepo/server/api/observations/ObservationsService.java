/*
 * Handles a layer's observations and holds no state. Each public method first creates the layer's
 * species table and then its observations table, in that order, and then hands the call to the
 * static ObservationsRepository methods. Per-layer tables are therefore made on first use by any
 * of these methods.
 */
package de.telderel.georepo.server.api.observations;

import de.telderel.commons.dto.User;
import de.telderel.georepo.server.api.species.SpeciesRepository;

import java.sql.SQLException;
import java.util.List;

/** Observations of a layer's features; the layer's species and observations tables are made before use. */
public class ObservationsService {

	public List<Observation> getObservationsByTimeRange(int layerId, int gfid, String fromDate, String toDate) throws SQLException {
		createTables(layerId);
		return ObservationsRepository.getObservationsByTimeRange(layerId, gfid, fromDate, toDate);
	}

	public List<Observation> getObservationsByYears(int layerId, int gfid) throws SQLException {
		createTables(layerId);
		return ObservationsRepository.getObservationsByYears(layerId, gfid);
	}

	public void addObservation(int layerId, User user, Observation observation) throws SQLException {
		createTables(layerId);
		// The user's id is read only after the tables are made, so a null user throws after the
		// create step has already run.
		ObservationsRepository.insertObservation(layerId, user.getId(), observation);
	}

	private void createTables(int layerId) throws SQLException {
		SpeciesRepository.createSpeciesTable(layerId);
		ObservationsRepository.createObservationsTable(layerId);
	}
}
