/*
 * Looks up and records the links between data workspaces or layers and their diff counterparts,
 * and creates the diff and diff-auth tables. Lookups and inserts on workspaceowners and difftables
 * use the "jdbc/georepoMetaResource" connection; table creation and existence checks use
 * "jdbc/georepoDataResource". Each method opens its own JNDI connection and closes it in finally,
 * so no state is shared between calls. Table names pass through QueryCheck.checkTableName before
 * being concatenated into DDL.
 */
package de.telderel.georepo.server.repository;

import de.telderel.commons.jdbc.JDBCConnectionJNDI;
import de.telderel.georepo.server.tools.QueryCheck;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DifftableRepository {

	/**
	 * Returns null when WorkspaceRepository.isDiffWorkspace reports the argument as a diff
	 * workspace (the IllegalArgumentException is caught below), when no workspaceowners row
	 * matches, or on any database exception.
	 */
	public static String getDiffWorkspace(String dataWorkspace) {
		JDBCConnectionJNDI jdbcMeta = null;

		try {
			jdbcMeta = new JDBCConnectionJNDI("jdbc/georepoMetaResource");

			if(WorkspaceRepository.isDiffWorkspace(dataWorkspace)) { // if workspace is already the diff workspace
				throw new IllegalArgumentException("The given workspace is not a valid workspace.");
			}else { // otherwise assume the regular diff workspace

				String sql1 = "SELECT diffworkspace FROM workspaceowners WHERE dataworkspace=?;";
				System.out.println(sql1);
				PreparedStatement ps1 = jdbcMeta.prepareStatement(sql1);
				ps1.setString(1, dataWorkspace);
				ResultSet rs1 = ps1.executeQuery();
				String diffworkspace = null;

				// obtain diffworkspace from data workspace
				int rsCount = 0;
				// The loop counts rows while keeping the last value; with zero rows diffworkspace
				// stays null and is returned as is.
				while(rs1.next()){
					diffworkspace = rs1.getString("diffworkspace");
					rsCount+=1;
				}

				// InternalError is an Error, not an Exception, so the catch below does not take
				// it; it reaches the caller after finally has closed the connection.
				if(rsCount>1) {
					throw new InternalError("Diff workspace cannot be determined uniquely! Multiple combinations of diffworkspace and dataworkspace exist in difftables.");
				}else {
					System.out.println("Diff workspace for " + dataWorkspace + " is " + diffworkspace + ".");
					return diffworkspace;
				}
			}

		}catch (Exception e) {
			e.printStackTrace();
			return null;
		}finally {
			// close connections
			if (jdbcMeta != null){
				jdbcMeta.closeAll();
				jdbcMeta = null;
			}
		}
	}


	/**
	 * Tries difftables keyed by diff workspace plus layer name first, and falls back to
	 * workspaceowners keyed by the diff workspace alone.
	 */
	public static String getDataWorkspace(String diffWorkspace, String dataLayerName) {
		JDBCConnectionJNDI jdbcMeta = null;

		try {
			jdbcMeta = new JDBCConnectionJNDI("jdbc/georepoMetaResource");
			String sql1 = "SELECT dataworkspace FROM difftables WHERE diffworkspace=? and datalayername=?;";
			System.out.println(sql1);
			PreparedStatement ps1 = jdbcMeta.prepareStatement(sql1);
			ps1.setString(1, diffWorkspace);
			ps1.setString(2, dataLayerName);
			ResultSet rs1 = ps1.executeQuery();
			String dataWorkspace = null;

			int rsCount = 0;
			while(rs1.next()){
				dataWorkspace = rs1.getString("dataworkspace");
				rsCount+=1;
			}

			if(rsCount>1) {
				throw new InternalError("Data workspace cannot be determined uniquely! Multiple combinations of diffworkspace and datalayername exist in table difftables.");
			}else {

				// dataWorkspace is null either when no row matched or when the matching row stores
				// NULL; both cases take the workspaceowners lookup.
				if(dataWorkspace==null) {

					String sql2 = "SELECT dataworkspace FROM workspaceowners WHERE diffworkspace=?;";
					System.out.println(sql2);
					PreparedStatement ps2 = jdbcMeta.prepareStatement(sql2);
					ps2.setString(1, diffWorkspace);
					ResultSet rs2 = ps2.executeQuery();

					// The result of next() is not checked; when no owner row exists, getString
					// throws an SQLException, which is caught below, and the method returns null.
					rs2.next();
					dataWorkspace = rs2.getString("dataworkspace");

				}

				System.out.println("Data workspace for diff workspace " + diffWorkspace + " is " + dataWorkspace + ".");
				return dataWorkspace;
			}

		}catch (Exception e) {
			e.printStackTrace();
			return null;
		}finally {
			// close connections
			if (jdbcMeta != null){
				jdbcMeta.closeAll();
				jdbcMeta = null;
			}
		}
	}

	/**
	 * Add entry to difftables.
	 * @param diffLayername
	 * @param diffWorkspace
	 * @param dataLayerName
	 * @param dataWorkspace
	 * @return true if the entry was added, false otherwise
	 */
	public static boolean addDiffLayer(String diffLayername, String diffWorkspace, String dataLayerName, String dataWorkspace) {
		JDBCConnectionJNDI jdbcMeta = null;

		try {
			jdbcMeta = new JDBCConnectionJNDI("jdbc/georepoMetaResource");

			// Returns true once executeUpdate completes without throwing; any exception, such as a
			// constraint violation, is printed and yields false.
			String sql = "INSERT INTO public.difftables (difflayername, diffworkspace, datalayername, dataworkspace) VALUES (?,?,?,?);";
			System.out.println(sql);
			PreparedStatement ps1 = jdbcMeta.prepareStatement(sql);
			ps1.setString(1, diffLayername);
			ps1.setString(2, diffWorkspace);
			ps1.setString(3, dataLayerName);
			ps1.setString(4, dataWorkspace);
			ps1.executeUpdate();
			return true;

		}catch(SQLException e){
			e.printStackTrace();
			return false;
		}catch (Exception e) {
			e.printStackTrace();
			return false;
		}finally {
			// close connections
			if (jdbcMeta != null){
				jdbcMeta.closeAll();
				jdbcMeta = null;
			}
		}
	}




	// Create diff table based on data table without content. grpfid becomes the serial primary key, gfid a nullable integer, and a grpstatus column is added.
	public static void createDiffTable(String dataTable, String diffTable) throws SQLException, IOException {
		JDBCConnectionJNDI jdbcData = null;

		// Both names are checked before a connection is opened, and these checks sit outside the
		// try, so their exceptions reach the caller unwrapped.
		QueryCheck.checkTableName(dataTable);
		QueryCheck.checkTableName(diffTable);

		try {
			jdbcData = new JDBCConnectionJNDI("jdbc/georepoDataResource");

			// An existing table ends the call early without its columns being checked, so repeated
			// calls do nothing.
			if(ParentDatasetRepository.tableExists(jdbcData, "public", diffTable)) {
				return;
			}

			// create diff table and incorporate diff grpfid
			String sql = "CREATE TABLE public." + diffTable + " (LIKE " + dataTable + " INCLUDING DEFAULTS); "
					+ "ALTER TABLE " + diffTable + " "
					+ "DROP COLUMN " + "grpfid" + ", "
					+ "DROP COLUMN " + "gfid" + ", "
					+ "ADD COLUMN " + "grpfid" + " SERIAL PRIMARY KEY NOT NULL, "
					+ "ADD COLUMN " + "gfid" + " integer, "
					+ "ADD COLUMN " + "grpstatus" + " character varying(1) NOT NULL;";
			System.out.println(sql);
			// CREATE and ALTER run in one execute, so the data table must contain both grpfid and
			// gfid for the drops to succeed. For example, a data table (grpfid, gfid, name, geom)
			// yields a diff table (name, geom, grpfid serial key, gfid integer, grpstatus
			// varchar(1)), because the re-added columns go at the end.
			jdbcData.execute(sql);

		}catch (Exception e) {
			e.printStackTrace();
			// Every failure, including one from tableExists, is wrapped in SQLException, so
			// callers handle one exception type.
			throw new SQLException(e);
		}finally {
			if (jdbcData != null){
				jdbcData.closeAll();
				jdbcData = null;
			}
		}

	}

	// Create auth table for diff entries if it does not exist yet.
	public static void createDiffAuthTable(String diffAuthTableName) throws SQLException, IOException {
		JDBCConnectionJNDI jdbcData = null;

		QueryCheck.checkTableName(diffAuthTableName);

		try {
			jdbcData = new JDBCConnectionJNDI("jdbc/georepoDataResource");

			if(ParentDatasetRepository.tableExists(jdbcData, "public", diffAuthTableName)) {
				return;
			}

			// create diff auth table recording who inserted which diff grpfid
			String sql = "CREATE TABLE public." + diffAuthTableName + "(id SERIAL PRIMARY KEY NOT NULL,grpfid integer UNIQUE NOT NULL,insertedby integer NOT NULL,insertedat timestamp without time zone DEFAULT timezone('utc'::text, now()) NOT NULL);";
			System.out.println(sql);
			jdbcData.execute(sql);

		}catch (Exception e) {
			e.printStackTrace();
			throw new SQLException(e);
		}finally {
			if (jdbcData != null){
				jdbcData.closeAll();
				jdbcData = null;
			}
		}

	}






	/**
	 * Only the public schema is checked; failures inside the try are rethrown as SQLException
	 * instead of yielding false.
	 */
	public static boolean checkDiffTableExists(String diffTableName) throws SQLException, IOException {
		QueryCheck.checkTableName(diffTableName);
		JDBCConnectionJNDI jdbcData = null;

		try {
			jdbcData = new JDBCConnectionJNDI("jdbc/georepoDataResource");
			if(ParentDatasetRepository.tableExists(jdbcData, "public", diffTableName)) {
				return true;
			}else {
				return false;
			}
		}catch (Exception e) {
			e.printStackTrace();
			throw new SQLException(e);
		}finally {
			// close connections
			if (jdbcData != null){
				jdbcData.closeAll();
				jdbcData = null;
			}
		}

	}




}
