package de.telderel.georepo.server.repository;

import de.telderel.commons.jdbc.JDBCConnectionJNDI;
import de.telderel.georepo.server.tools.TableTools;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Per-app invoice numbering in the invoices table on the auth datasource.
 */
public class InvoiceRepository {

	/** Creates table for tracking invoices if it does not exists */
	public static void createInvoicesTable() {
		JDBCConnectionJNDI jdbcAuth = null;

		String invTable = TableTools.getAppInvoicesTableName();

		try {
			// Primary key (appname, invoiceid) keeps invoice ids unique per app. name is unique
			// across all apps.
			jdbcAuth = new JDBCConnectionJNDI("jdbc/georepoAuthDatasource");

			// check if invoices table exists
			if (ParentDatasetRepository.tableExists(jdbcAuth, "public", invTable)) {
				return; // table already exists -> abort
			}

			// create table
			String sql = "CREATE TABLE IF NOT EXISTS public." + invTable + " (id SERIAL UNIQUE NOT NULL,name text UNIQUE NOT NULL,"
					+ "invoiceid integer NOT NULL,appname text NOT NULL,appkey text NOT NULL,"
					+ "insertedat timestamp without time zone DEFAULT timezone('utc'::text, now()) NOT NULL," + "PRIMARY KEY ("
					+ "appname, invoiceid));";
			System.out.println(sql);
			jdbcAuth.execute(sql);

		} catch (Exception e) {
			e.printStackTrace();
			// Failures surface as an unchecked RuntimeException.
			throw new RuntimeException(e);
		} finally {
			if (jdbcAuth != null) {
				jdbcAuth.closeAll();
				jdbcAuth = null;
			}
		}
	}

	/**
	 * Reserves an invoice entry for given appInvoicePattern and sets name to 'pre-reserved'. Returns the reserved invoice id.
	 * 
	 * @param jdbcAuth
	 * @param appInvoicePattern
	 * @param appkey
	 * @return
	 * @throws SQLException
	 */
	public static int reserveInvoiceId(JDBCConnectionJNDI jdbcAuth, String appInvoicePattern, String appkey) throws SQLException {
		String invTable = TableTools.getAppInvoicesTableName();

		// The next id is the app's row count plus one. For example, 3 rows give 4. name is UNIQUE,
		// so only one 'pre-reserved' row can exist until updateInvoice renames it.
		String sql = "INSERT INTO public." + invTable + " (invoiceid, name, appname, appkey"
				+ ") VALUES((SELECT COUNT(*) FROM appinvoices WHERE appname = ?)+1,'pre-reserved', ?, ?) RETURNING "
				+ "invoiceid;";
		PreparedStatement ps = jdbcAuth.prepareStatement(sql);
		// appInvoicePattern is both the count filter and the stored appname.
		ps.setString(1, appInvoicePattern);
		ps.setString(2, appInvoicePattern);
		ps.setString(3, appkey);
		System.out.println(sql);
		// The caller owns jdbcAuth. It is not closed here.
		ResultSet rs = jdbcAuth.executePreparedQuery(ps);
		if (rs.next()) {
			return rs.getInt("invoiceid");
		}
		throw new RuntimeException("Insert returned no resulting invoiceid.");
	}

	/**
	 * Updates the given reserved invoiceid with the given name
	 * 
	 * @param jdbcAuth
	 * @param invoiceName
	 * @param reservedInvoiceCounter
	 * @param appInvoicePattern
	 * @throws SQLException
	 */
	public static void updateInvoice(JDBCConnectionJNDI jdbcAuth, String invoiceName, int reservedInvoiceCounter, String appInvoicePattern)
			throws SQLException {
		String invTable = TableTools.getAppInvoicesTableName();

		// reservedInvoiceCounter is an int, so only a number is concatenated.
		String sql = "UPDATE " + invTable + " SET name = ? WHERE appname = ? AND invoiceid = "
				+ reservedInvoiceCounter + ";";
		PreparedStatement ps = jdbcAuth.prepareStatement(sql);
		ps.setString(1, invoiceName);
		ps.setString(2, appInvoicePattern);
		System.out.println(sql);
		jdbcAuth.executePreparedUpdate(ps);
	}

	/** Method to remove invoiceid from invoices table if invoice process failed */
	public static void removeFailedInvoiceId(JDBCConnectionJNDI jdbcAuth, int reservedInvoiceCounter, String appInvoicePattern) throws SQLException {
		System.out.println("Removing apparently corrupt invoiceid " + reservedInvoiceCounter);
		String invTable = TableTools.getAppInvoicesTableName();

		// Deleting the row lowers the app's count, so the next reservation can receive this number
		// again.
		String sql = "DELETE FROM " + invTable + " WHERE appname = ? AND invoiceid = " + reservedInvoiceCounter + ";";
		PreparedStatement ps = jdbcAuth.prepareStatement(sql);
		ps.setString(1, appInvoicePattern);
		System.out.println(sql);
		jdbcAuth.executePreparedUpdate(ps);
	}

}
