/*
 * Manages the per-layer species table that the observation queries join against: it tests whether
 * the table exists, creates it, lists its rows and inserts new ones. Each static method takes its
 * table name from TableTools by layer id, opens its own connection from the JNDI resource
 * jdbc/georepoDataResource and closes it in finally. Errors raised inside the try blocks are
 * printed and rethrown wrapped in SQLException, while insertSpecies checks its arguments before
 * any connection is opened.
 */
package de.telderel.georepo.server.api.species;

import de.telderel.commons.jdbc.JDBCConnectionJNDI;
import de.telderel.georepo.server.repository.ParentDatasetRepository;
import de.telderel.georepo.server.tools.TableTools;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

public class SpeciesRepository
{

    /**
     * Tests for the layer's species table in the public schema through
     * ParentDatasetRepository.tableExists, on a connection opened and closed within this call.
     */
    public static boolean checkSpeciesTableExists(int layerId) throws SQLException
    {
        JDBCConnectionJNDI jdbcData = null;
        String specTable = TableTools.getSpeciesTableName(layerId);
        try
        {
            jdbcData = new JDBCConnectionJNDI("jdbc/georepoDataResource");

            if (ParentDatasetRepository.tableExists(jdbcData, "public", specTable))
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
     * Returns every species row of the layer, in whatever order the database yields, since the
     * query has no ORDER BY.
     */
    public static List<Species> getSpecies(int layerId) throws SQLException
    {
        JDBCConnectionJNDI jdbcData = null;
        String specTable = TableTools.getSpeciesTableName(layerId);
        try
        {
            jdbcData = new JDBCConnectionJNDI("jdbc/georepoDataResource");

            String sql = "SELECT id, nameacademic, nameen, namees, iucnredlist, source FROM " + specTable + ";";
            System.out.println(sql);
            ResultSet rs = jdbcData.executeQuery(sql);
            
            List<Species> species = new ArrayList<Species>();
            while (rs.next())
            {
                Species s = new Species();
                s.setId(rs.getInt("id"));
                s.setNameacademic(rs.getString("nameacademic"));
                s.setNameen(rs.getString("nameen"));
                s.setNamees(rs.getString("namees"));
                s.setSource(rs.getString("source"));
                // getBoolean reads SQL NULL as false, so the field is set only for a true flag and
                // otherwise stays null and is left out of the JSON.
                if (rs.getBoolean("iucnredlist"))
                {
                    s.setIucnredlist(true);
                }
                species.add(s);
            }
            return species;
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
     * Inserts one species with userId as insertedby; only the academic name is required, matching
     * the NOT NULL column, and the SERIAL column assigns the key, so any id on the argument is not
     * used.
     */
    public static void insertSpecies(int layerId, Integer userId, Species species) throws SQLException
    {
        if (userId == null)
        {
            // A missing user id aborts with an unchecked exception that carries no message.
            throw new RuntimeException();
        }

        if (species.getNameacademic() == null)
        {
            throw new IllegalArgumentException("Species academic name must not be null");
        }

        JDBCConnectionJNDI jdbcData = null;
        String specTable = TableTools.getSpeciesTableName(layerId);
        try
        {
            jdbcData = new JDBCConnectionJNDI("jdbc/georepoDataResource");

            String sql = "INSERT INTO " + specTable
                    + " (nameacademic, nameen, namees, source, iucnredlist, insertedby) VALUES (?, ?, ?, ?, ?, ?);";

            System.out.println(sql);
            PreparedStatement ps = jdbcData.prepareStatement(sql);
            ps.setString(1, species.getNameacademic());
            ps.setString(2, species.getNameen());
            ps.setString(3, species.getNamees());
            ps.setString(4, species.getSource());
            // A null flag is bound through setNull with type BOOLEAN, because setBoolean takes a
            // primitive and unboxing null would throw.
            if (species.getIucnredlist() != null)
            {
                ps.setBoolean(5, species.getIucnredlist());
            }
            else
            {
                ps.setNull(5, Types.BOOLEAN);
            }
            ps.setInt(6, userId);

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
     * Creates the layer's species table in the public schema if absent and otherwise returns at
     * once; besides the key only nameacademic and insertedby are NOT NULL, and insertedat defaults
     * to the current UTC time without time zone.
     */
    public static void createSpeciesTable(int layerId) throws SQLException
    {
        JDBCConnectionJNDI jdbcData = null;
        String specTable = TableTools.getSpeciesTableName(layerId);
        try
        {
            jdbcData = new JDBCConnectionJNDI("jdbc/georepoDataResource");

            if (ParentDatasetRepository.tableExists(jdbcData, "public", specTable))
            {
                // Table already exists. Exit method
                return;
            }

            // Table does not yet exist. Create it.
            System.out.println("Species table does not yet exist for layer " + layerId + ". Creating it...");
            String sql = "CREATE TABLE public." + specTable + "("
                    + "id SERIAL PRIMARY KEY NOT NULL,"
                    + "nameacademic text NOT NULL,"
                    + "nameen text,"
                    + "namees text,"
                    + "source text,"
                    + "iucnredlist boolean,"
                    + "insertedby integer NOT NULL,"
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
