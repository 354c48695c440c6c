/*
 * Manages per-layer image tables: it creates a main image table and a diff table, checks whether
 * either exists, adds image rows and reads filenames back. Each static method opens its own
 * JDBCConnectionJNDI on "jdbc/georepoDataResource", runs its SQL and closes the connection in
 * finally, so no connection is shared between calls. TableTools derives every table name from the
 * layer id. Caught Exceptions are printed and rethrown wrapped in SQLException. New rows go into
 * the diff table, while both read methods query the main image table.
 */
package de.telderel.georepo.server.repository;

import de.telderel.commons.jdbc.JDBCConnectionJNDI;
import de.telderel.georepo.server.GeorepoTools;
import de.telderel.georepo.server.tools.TableTools;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ImageRepository {
	public static void createImageTable(int layerId) throws SQLException, IOException {
		JDBCConnectionJNDI jdbcData = null;
		String imgDataTable = TableTools.getImageTableName(layerId);
		try {
			jdbcData = new JDBCConnectionJNDI("jdbc/georepoDataResource");
			// Columns hold an auto-numbered id, the feature id gfid, the filename, the inserting
			// user's id, and insertedat, which defaults to the current time converted to UTC. The
			// table name is concatenated into the SQL because identifiers cannot be bound as
			// parameters.
			String sql = ("CREATE TABLE public." + imgDataTable + "("
					+ "id SERIAL PRIMARY KEY," + "gfid" + " integer NOT NULL,"
					+ "filename" + " text NOT NULL,"
					+ "insertedby" + " integer NOT NULL,"
					+ "insertedat" + " timestamp without time zone DEFAULT "
					+ "timezone('utc'::text, now()) NOT NULL"
					+ ");");
			System.out.println(sql);
			jdbcData.execute(sql);
		} catch (Exception e) {
			e.printStackTrace();
			throw new SQLException(e);
		} finally {
			if (jdbcData != null) {
				jdbcData.closeAll();
				jdbcData = null;
			}
		}
	}

	public static void createImageDiffTable(int layerId) throws SQLException, IOException {
		JDBCConnectionJNDI jdbcData = null;
		String imgDataTable = TableTools.getImageTableName(layerId);
		String imgDiffTable = TableTools.getImageDiffTableName(layerId);
		try {
			jdbcData = new JDBCConnectionJNDI("jdbc/georepoDataResource");
			// LIKE copies the main image table's columns, defaults, constraints and indexes, so
			// createImageTable must already have run for this layer. The second statement then
			// adds the one-character grpstatus column, which exists only in the diff table.
			String sql = ("CREATE TABLE public." + imgDiffTable + " (LIKE " + imgDataTable + " INCLUDING DEFAULTS "
					+ "INCLUDING CONSTRAINTS INCLUDING INDEXES); " + "ALTER TABLE " + imgDiffTable + " ADD COLUMN " +
					"grpstatus" + " character varying(1) NOT NULL;");
			System.out.println(sql);
			jdbcData.execute(sql);
		} catch (Exception e) {
			e.printStackTrace();
			throw new SQLException(e);
		} finally {
			if (jdbcData != null) {
				jdbcData.closeAll();
				jdbcData = null;
			}
		}
	}

	public static boolean checkImageTableExists(int layerId) throws SQLException, IOException {
		JDBCConnectionJNDI jdbcData = null;
		String imgTable = TableTools.getImageTableName(layerId);
		try {
			jdbcData = new JDBCConnectionJNDI("jdbc/georepoDataResource");
			String sql = ("SELECT 1 FROM " + imgTable + ";");
			System.out.println(sql);
			jdbcData.executeQuery(sql);
			return true;
		} catch (Exception e) {
			// A missing table is detected only by the text "does not exist" in the exception
			// message. That case returns false without a stack trace, and any other failure is
			// rethrown.
			if (e.getMessage().contains("does not exist")) {
				return false;
			}
			e.printStackTrace();
			throw new SQLException(e);
		} finally {
			if (jdbcData != null) {
				jdbcData.closeAll();
				jdbcData = null;
			}
		}
	}

	public static boolean checkImageDiffTableExists(int layerId) throws SQLException, IOException {
		JDBCConnectionJNDI jdbcData = null;
		String imgDiffTable = TableTools.getImageDiffTableName(layerId);
		try {
			jdbcData = new JDBCConnectionJNDI("jdbc/georepoDataResource");
			String sql = ("SELECT 1 FROM " + imgDiffTable + ";");
			System.out.println(sql);
			jdbcData.executeQuery(sql);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			// Same probe as checkImageTableExists, except that the stack trace is printed even
			// when the table is only missing.
			if (e.getMessage().contains("does not exist")) {
				return false;
			}
			throw new SQLException(e);
		} finally {
			if (jdbcData != null) {
				jdbcData.closeAll();
				jdbcData = null;
			}
		}
	}

	public static String insertUnreviewedImage(int layerId, int userId, int gfid, String filetype)
			throws SQLException, IOException {
		JDBCConnectionJNDI jdbcData = null;
		String imgDiffTable = TableTools.getImageDiffTableName(layerId);
		try {
			jdbcData = new JDBCConnectionJNDI("jdbc/georepoDataResource");
			String sql = ("INSERT INTO " + imgDiffTable + " (gfid, filename, insertedby, grpstatus) VALUES (?, ?, ?, ?) RETURNING id;");
			System.out.println(sql);
			// The stored name is the 12-character createAlphanumericString result, a dot and
			// filetype. For example, filetype "png" makes it end in ".png". This name is what the
			// caller gets back.
			String filename = GeorepoTools.createAlphanumericString(12) + "." + filetype;
			PreparedStatement ps = jdbcData.prepareStatement(sql);
			ps.setInt(1, gfid);
			ps.setString(2, filename);
			ps.setInt(3, userId);
			// Every row inserted here gets grpstatus "n". RETURNING id yields the generated id,
			// but the result set is not read.
			ps.setString(4, "n");
			ps.executeQuery();
			return filename;
		} catch (Exception e) {
			e.printStackTrace();
			throw new SQLException(e);
		} finally {
			if (jdbcData != null) {
				jdbcData.closeAll();
				jdbcData = null;
			}
		}
	}

	public static List<String> getFeatureImages(int layerId, int gfid) throws SQLException, IOException {
		JDBCConnectionJNDI jdbcData = null;
		String imgTable = TableTools.getImageTableName(layerId);
		List<String> imageNames = new ArrayList<String>();
		try {
			jdbcData = new JDBCConnectionJNDI("jdbc/georepoDataResource");
			String sql = "SELECT filename FROM " + imgTable + " WHERE " + "gfid" + " = ?;";
			System.out.println(sql);
			PreparedStatement ps = jdbcData.prepareStatement(sql);
			ps.setInt(1, gfid);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				String filename = rs.getString("filename");
				// InternalError is an Error, not an Exception, so the catch below does not wrap it
				// and it reaches the caller unchanged.
				if (filename == null) {
					throw new InternalError(
							"Invalid image entry for layer=" + layerId + " and gfid=" + gfid + ".");
				} else {
					imageNames.add(filename);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new SQLException(e);
		} finally {
			if (jdbcData != null) {
				jdbcData.closeAll();
				jdbcData = null;
			}
		}
		// An empty list means that no row matched gfid.
		return imageNames;
	}

	public static boolean isImageFromFeature(int layerId, int gfid, String filename)
			throws SQLException, IOException {
		JDBCConnectionJNDI jdbcData = null;
		String imgTable = TableTools.getImageTableName(layerId);
		try {
			jdbcData = new JDBCConnectionJNDI("jdbc/georepoDataResource");
			String sql = ("SELECT count(*) FROM " + imgTable + " WHERE " + "gfid" + " = ? AND "
					+ "filename" + " = ?;");
			System.out.println(sql);
			PreparedStatement ps = jdbcData.prepareStatement(sql);
			ps.setInt(1, gfid);
			ps.setString(2, filename);
			ResultSet rs = ps.executeQuery();
			rs.next();
			// count(*) always returns exactly one row, and its value is read by the default column
			// name "count".
			int count = rs.getInt("count");
			// The pair must occur exactly once. Zero matches return false, and so does a
			// duplicated pair, which counts as 2.
			if (count != 1) {
				return false;
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			throw new SQLException(e);
		} finally {
			if (jdbcData != null) {
				jdbcData.closeAll();
				jdbcData = null;
			}
		}
	}
}
