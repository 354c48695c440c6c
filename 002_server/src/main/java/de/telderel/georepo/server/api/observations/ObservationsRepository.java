/*
 * Reads and writes per-layer observation rows in PostgreSQL, joining them with the same layer's
 * species table to attach the academic name. Each static method resolves its table names from the
 * layer id through TableTools, opens its own connection from the JNDI resource
 * jdbc/georepoDataResource and closes it in finally, so no connection is shared between calls. The
 * tables must exist before inserts or queries run; createObservationsTable makes the observations
 * table when absent and checkObservationsTableExists tests for it. Failures inside the try blocks
 * are printed and rethrown as SQLException wrapping the cause, while the argument checks in
 * insertObservation throw before any connection is opened.
 */
package de.telderel.georepo.server.api.observations;

import de.telderel.commons.jdbc.JDBCConnectionJNDI;
import de.telderel.georepo.server.repository.ParentDatasetRepository;
import de.telderel.georepo.server.tools.TableTools;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ObservationsRepository
{

    /**
     * Answers whether the layer's observations table exists in the public schema by delegating to
     * ParentDatasetRepository.tableExists on a fresh connection.
     */
    public static boolean checkObservationsTableExists(int layerId) throws SQLException
    {
        JDBCConnectionJNDI jdbcData = null;
        String obsTable = TableTools.getObservationsTableName(layerId);
        try
        {
            jdbcData = new JDBCConnectionJNDI("jdbc/georepoDataResource");
            
            if (ParentDatasetRepository.tableExists(jdbcData, "public", obsTable))
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Any failure, even one that is already an SQLException, is wrapped once more, so
            // callers find the original error as the cause.
            throw new SQLException(e);
        }
        finally
        {
            // Runs on every exit path, including the returns inside try, so the connection is
            // released whether the lookup succeeds or fails.
            if (jdbcData != null)
            {
                jdbcData.closeAll();
                jdbcData = null;
            }
        }
    }
    
    /**
     * Sums the amounts per species for one gfid between two timestamps, both bounds inclusive;
     * each result carries the species id, academic name, the gfid passed in and the sum, with
     * observedAt left null. Example: rows of species 4 with amounts 2 and 3 inside the range give
     * one Observation with amount 5, and species with no rows in the range are absent from the
     * list.
     */
    public static List<Observation> getObservationsByTimeRange(int layerId, int gfid, String fromDate, String toDate) throws SQLException
    {
        JDBCConnectionJNDI jdbcData = null;
        String obsTable = TableTools.getObservationsTableName(layerId);
        String specTable = TableTools.getSpeciesTableName(layerId);
        try
        {
            jdbcData = new JDBCConnectionJNDI("jdbc/georepoDataResource");

            // The join on o.speciesId = s.id drops observations whose species id has no row in the
            // species table. Both bounds are bound as strings and cast to timestamp by the
            // database, so they must be in a form PostgreSQL accepts as a timestamp.
            String sql = "SELECT speciesid, nameacademic as speciesname, sum(amount) "
                    + " FROM " + obsTable + " as o, " + specTable + " as s "
                    + " WHERE o.speciesId = s.id and gfid = " + gfid
                    + " AND observedAt >= ?::timestamp AND observedAt <= ?::timestamp"
                    + " GROUP BY speciesId, nameacademic;";

            System.out.println(sql);
            PreparedStatement ps = jdbcData.prepareStatement(sql);
            ps.setString(1, fromDate);
            ps.setString(2, toDate);
            ResultSet rs = ps.executeQuery();
            
            List<Observation> observations = new ArrayList<Observation>();
            while (rs.next())
            {
                Observation o = new Observation();
                // PostgreSQL names the unaliased sum(amount) column sum, which is why it is read
                // under that label.
                o.setAmount(rs.getInt("sum"));
                o.setGfid(gfid);
                o.setSpeciesName(rs.getString("speciesname"));
                o.setSpeciesId(rs.getInt("speciesId"));
                observations.add(o);
            }
            return observations;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new SQLException(e);
        }
        finally
        {
            if (jdbcData != null)
            {
                jdbcData.closeAll();
                jdbcData = null;
            }
        }
    }
    
    /**
     * Groups one gfid's observations by species and calendar year over the whole table, with no
     * date filter, and stores the year string from to_char in observedAt. Example: species 4 with
     * amount 1 in one year and amounts 2 and 6 in the next yields two Observations, with amounts 1
     * and 8.
     */
    public static List<Observation> getObservationsByYears(int layerId, int gfid) throws SQLException
    {
        JDBCConnectionJNDI jdbcData = null;
        String obsTable = TableTools.getObservationsTableName(layerId);
        String specTable = TableTools.getSpeciesTableName(layerId);
        try
        {
            jdbcData = new JDBCConnectionJNDI("jdbc/georepoDataResource");

            // No ORDER BY is given, so the order of years and species in the list is whatever the
            // database returns.
            String sql = "SELECT speciesid, nameacademic as speciesname, sum(amount), to_char(observedat, 'YYYY') as year"
                    + " FROM " + obsTable + " as o, " + specTable + " as s "
                    + " WHERE o.speciesId = s.id and gfid = " + gfid
                    + " GROUP BY speciesId, nameacademic, to_char(observedat, 'YYYY')";
            
            System.out.println(sql);
            ResultSet rs = jdbcData.executeQuery(sql);
            
            List<Observation> observations = new ArrayList<Observation>();
            while (rs.next())
            {
                Observation o = new Observation();
                o.setAmount(rs.getInt("sum"));
                o.setGfid(gfid);
                o.setSpeciesId(rs.getInt("speciesid"));
                o.setSpeciesName(rs.getString("speciesname"));
                o.setObservedAt(rs.getString("year"));
                observations.add(o);
            }
            return observations;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new SQLException(e);
        }
        finally
        {
            if (jdbcData != null)
            {
                jdbcData.closeAll();
                jdbcData = null;
            }
        }
    }
    
    /**
     * Lists the raw observation rows, across every gfid, whose species' academic name contains the
     * search term regardless of case; nothing is aggregated, so each row keeps its own amount,
     * gfid and observedAt. Example: the term parus matches a species named Parus major.
     */
    public static List<Observation> getObservationsBySearchTerm(int layerId, String searchTerm) throws SQLException
    {
        JDBCConnectionJNDI jdbcData = null;
        String obsTable = TableTools.getObservationsTableName(layerId);
        String specTable = TableTools.getSpeciesTableName(layerId);
        try
        {
            jdbcData = new JDBCConnectionJNDI("jdbc/georepoDataResource");

            String sql = "SELECT speciesid, nameacademic, amount, observedat, gfid FROM "
                    + obsTable + " as o, " + specTable + " as s "
                    + " WHERE o.speciesId = s.id AND s.nameacademic ilike ?";
            System.out.println(sql);
            PreparedStatement ps = jdbcData.prepareStatement(sql);
            // Wrapping the term in % makes ilike match it anywhere within the name rather than
            // only as the whole name.
            ps.setString(1, "%" + searchTerm + "%");
            ResultSet rs = ps.executeQuery();
            
            List<Observation> observations = new ArrayList<Observation>();
            while (rs.next())
            {
                Observation o = new Observation();
                o.setAmount(rs.getInt("amount"));
                o.setGfid(rs.getInt("gfid"));
                o.setSpeciesId(rs.getInt("speciesid"));
                o.setSpeciesName(rs.getString("nameacademic"));
                o.setObservedAt(rs.getString("observedat"));
                observations.add(o);
            }
            return observations;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new SQLException(e);
        }
        finally
        {
            if (jdbcData != null)
            {
                jdbcData.closeAll();
                jdbcData = null;
            }
        }
    }

    /**
     * Inserts one observation into the layer's table, recording userId as insertedby. speciesId,
     * gfid and amount are required and checked before a connection is opened, so these
     * IllegalArgumentExceptions reach the caller unwrapped; the species id is not checked against
     * the species table here.
     */
    public static void insertObservation(int layerId, Integer userId, Observation observation) throws SQLException
    {
        if (userId == null)
        {
            // A missing user id stops the insert with an unchecked exception that carries no
            // message.
            throw new RuntimeException();
        }
        if (observation.getSpeciesId() == null)
        {
            throw new IllegalArgumentException("Parameter speciesId must not be null");
        }
        if (observation.getGfid() == null)
        {
            throw new IllegalArgumentException("Parameter gfid must not be null");
        }
        if (observation.getAmount() == null)
        {
            throw new IllegalArgumentException("Parameter amount must not be null");
        }

        JDBCConnectionJNDI jdbcData = null;
        String obsTable = TableTools.getObservationsTableName(layerId);
        try
        {
            jdbcData = new JDBCConnectionJNDI("jdbc/georepoDataResource");

            StringBuilder sb = new StringBuilder();
            sb.append("INSERT INTO " + obsTable + " (speciesId, gfid, amount, insertedby");
            // observedAt is optional: when absent the column is left out and the table default,
            // the current UTC time, fills it; when present a fifth column and a fifth placeholder
            // cast to timestamp are added.
            if (observation.getObservedAt() != null)
            {
                sb.append(", observedAt");
            }
            sb.append(") VALUES (?, ?, ?, ?");
            if (observation.getObservedAt() != null)
            {
                sb.append(",?::timestamp");
            }
            sb.append(");");

            System.out.println(sb.toString());
            PreparedStatement ps = jdbcData.prepareStatement(sb.toString());
            ps.setInt(1, observation.getSpeciesId());
            ps.setInt(2, observation.getGfid());
            ps.setInt(3, observation.getAmount());
            ps.setInt(4, userId);

            // Parameter 5 exists only when the column list above included observedAt, so this
            // check has to stay in step with the two that build the SQL.
            if (observation.getObservedAt() != null)
            {
                ps.setString(5, observation.getObservedAt());
            }

            ps.executeUpdate();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new SQLException(e);
        }
        finally
        {
            if (jdbcData != null)
            {
                jdbcData.closeAll();
                jdbcData = null;
            }
        }
    }

    /**
     * Creates the layer's observations table in the public schema unless it already exists, so
     * repeated calls do nothing further. observedAt and insertedat default to the current UTC time
     * stored without time zone, and id comes from SERIAL and is never read by these methods since
     * Observation has no id field.
     */
    public static void createObservationsTable(int layerId) throws SQLException
    {
        JDBCConnectionJNDI jdbcData = null;
        String obsTable = TableTools.getObservationsTableName(layerId);
        try
        {
            jdbcData = new JDBCConnectionJNDI("jdbc/georepoDataResource");

            if (ParentDatasetRepository.tableExists(jdbcData, "public", obsTable))
            {
                // Table already exists. Exit method
                return;
            }

            // Table does not yet exist. Create it.
            System.out.println("Observations table does not yet exist for layer " + layerId + ". Creating it...");
            String sql = "CREATE TABLE public." + obsTable + "("
                    + "id SERIAL PRIMARY KEY NOT NULL,"
                    + "gfid integer NOT NULL,"
                    + "speciesId integer NOT NULL,"
                    + "amount integer NOT NULL,"
                    + "insertedby integer NOT NULL,"
                    + "observedAt timestamp without time zone DEFAULT timezone('utc'::text, now()) NOT NULL,"
                    + "insertedat timestamp without time zone DEFAULT timezone('utc'::text, now()) NOT NULL"
                    + ");";
            System.out.println(sql);
            jdbcData.execute(sql);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new SQLException(e);
        }
        finally
        {
            if (jdbcData != null)
            {
                jdbcData.closeAll();
                jdbcData = null;
            }
        }
    }
}
