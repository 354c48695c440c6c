/*
 * Reads and writes per-layer comment and weblink rows in two tables whose names TableTools derives
 * from the layer id. The first table holds accepted rows, and the second, the diff table, holds
 * pending submissions with an extra grpstatus column. New submissions go into the diff table.
 * Accepting one copies it into the comments table and deletes it from the diff table, while
 * declining only deletes it. The diff table is created as a copy of the comments table's
 * structure, so createCommentsTable must run before createCommentDiffTable. Each method opens its
 * own JNDI connection to jdbc/georepoDataResource and closes it in finally, so no connection state
 * is shared between calls.
 */
package de.telderel.georepo.server.repository;

import de.telderel.commons.dto.User;
import de.telderel.commons.jdbc.JDBCConnectionJNDI;
import de.telderel.geocore.ws.repository.UserRepository;
import de.telderel.georepo.server.api.comments.CommentOrLinkType;
import de.telderel.georepo.server.api.comments.Weblink;
import de.telderel.georepo.server.tools.AdminTools;
import de.telderel.georepo.server.tools.QueryCheck;
import de.telderel.georepo.server.tools.TableTools;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommentRepository {

	/**
	 * Checks if the regarding comments table exists for the given layerId.
	 * 
	 * @param layerId	The layerId for which the comment table name will be created.
	 * @return	true, if the comments table for the given layerId exists
	 * @throws SQLException
	 */
	public static boolean checkCommentsTableExists(int layerId) throws SQLException {
		JDBCConnectionJNDI jdbcData = null;
		String cmtTable = TableTools.getCommentTableName(layerId);
		
		try {
			jdbcData = new JDBCConnectionJNDI("jdbc/georepoDataResource");
			
			// Existence is probed by querying the table and treating a "does not exist" error
			// message as absence.
			String sql = "SELECT 1 FROM " + cmtTable + ";";
			
			System.out.println(sql);
			jdbcData.executeQuery(sql);
			
			return true;
			
		} catch (Exception e) {
			// Any other failure, or a message without that text, is rethrown wrapped in
			// SQLException.
			if (e.getMessage().contains("does not exist")) return false;

			e.printStackTrace();
			throw new SQLException(e);
		} finally {
			if (jdbcData != null) { jdbcData.closeAll(); jdbcData = null; }
		}
	}
	
	/**
	 * Checks if the regarding comment differences table exists for the given layerId.
	 * 
	 * @param layerId	The layerId for which the comment diff table name will be created.
	 * @return	true, if the comment differences table for the given layerId exists
	 * @throws SQLException
	 */
	public static boolean checkCommentsDiffTableExists(int layerId) throws SQLException {
		JDBCConnectionJNDI jdbcData = null;
		String cmtDiffTable = TableTools.getCommentDiffTableName(layerId);
		
		try {
			jdbcData = new JDBCConnectionJNDI("jdbc/georepoDataResource");
			
			String sql = "SELECT 1 FROM " + cmtDiffTable + ";";
			
			System.out.println(sql);
			jdbcData.executeQuery(sql);
			
			return true;
			
		} catch (Exception e) {
			if (e.getMessage().contains("does not exist")) return false;

			e.printStackTrace();
			throw new SQLException(e);
		} finally {
			if (jdbcData != null) { jdbcData.closeAll(); jdbcData = null; }
		}
	}
	
	public static void createCommentsTable(int layerId) throws SQLException {
		JDBCConnectionJNDI jdbcData = null;
		String cmtDataTable = TableTools.getCommentTableName(layerId);
		
		try {
			jdbcData = new JDBCConnectionJNDI("jdbc/georepoDataResource");
			
			// insertedat defaults to the current UTC time and id is generated by SERIAL, so
			// inserts need to supply neither.
			String sql = "CREATE TABLE public." + cmtDataTable +
					"(" +
						"id SERIAL PRIMARY KEY," +
						"gfid integer NOT NULL," +
						"comment text," +
						"description text," +
						"type text NOT NULL," +
						"insertedby integer NOT NULL," +
						"insertedat timestamp without time zone DEFAULT timezone('utc'::text, now()) NOT NULL" +
					");";

			System.out.println(sql);
			jdbcData.execute(sql);			
		} catch (Exception e) {
			e.printStackTrace();
			throw new SQLException(e);
		} finally {
			if (jdbcData != null) { jdbcData.closeAll(); jdbcData = null; }
		}		
	}
	
	public static void createCommentDiffTable(int layerId) throws SQLException {
		JDBCConnectionJNDI jdbcData = null;
		String commentDataTable = TableTools.getCommentTableName(layerId);
		String commentDiffTable = TableTools.getCommentDiffTableName(layerId);
		
		try {
			jdbcData = new JDBCConnectionJNDI("jdbc/georepoDataResource");
			// LIKE copies the comments table's columns, defaults, constraints and indexes, so the
			// comments table must already exist. The appended ALTER then adds the NOT NULL
			// grpstatus column that only diff rows carry.
			String sql = "CREATE TABLE public." + commentDiffTable + " (LIKE " + commentDataTable + " INCLUDING DEFAULTS INCLUDING CONSTRAINTS INCLUDING INDEXES); "
					+ "ALTER TABLE " + commentDiffTable + " ADD COLUMN " + "grpstatus" + " character varying(1) NOT NULL;";
			
			
			System.out.println(sql);
			jdbcData.execute(sql);
		} catch (Exception e) {
			e.printStackTrace();
			throw new SQLException(e);
		} finally {
			if (jdbcData != null) { jdbcData.closeAll(); jdbcData = null; }
		}
	}
	
	/**
	 * Checks if the regarding comment differences table exists for the given layerId.
	 * 
	 * @param layerId	The layerId for which the comment differences table name will be created.
	 * @return	true, if the comment diff table for the given layerId exists
	 * @throws SQLException
	 */
	public static boolean checkCommentDiffTableExists(int layerId) throws SQLException {
		JDBCConnectionJNDI jdbcData = null;
		String commentDiffTable = TableTools.getCommentDiffTableName(layerId);
		
		try {
			jdbcData = new JDBCConnectionJNDI("jdbc/georepoDataResource");
			String sql = "SELECT 1 FROM " + commentDiffTable + ";";
			
			System.out.println(sql);
			jdbcData.executeQuery(sql);
			
			return true;
		} catch (Exception e) {
			// Unlike checkCommentsDiffTableExists, this prints the stack trace even when the table
			// is merely missing.
			e.printStackTrace();
			
			if (e.getMessage().contains("does not exist")) return false;
			
			throw new SQLException(e);
		} finally {
			if (jdbcData != null) { jdbcData.closeAll(); jdbcData = null; }
		}
	}

	public static int insertUnreviewedCommentOrWeblink(int layerId, Integer userId, int gfid, String commentOrWeblink, CommentOrLinkType commentOrLinkType, String description) throws SQLException {
		// A null userId fails here before any connection is opened, with a bare RuntimeException
		// rather than an SQLException.
		if (userId == null) throw new RuntimeException();
		
		JDBCConnectionJNDI jdbcData = null;
		String commentDiffTable = TableTools.getCommentDiffTableName(layerId);		
		
		try {
			jdbcData = new JDBCConnectionJNDI("jdbc/georepoDataResource");
			// RETURNING id makes the INSERT yield a result set, which is why executeQuery is used
			// and the generated id can be read back.
			String sql = "INSERT INTO " + commentDiffTable + " (gfid, comment, insertedby, grpstatus, type, description) VALUES (?, ?, ?, ?, ?, ?) RETURNING id;";
			
			System.out.println(sql);
			PreparedStatement ps = jdbcData.prepareStatement(sql);
			ps.setInt(1, gfid);
			ps.setString(2, commentOrWeblink);
			ps.setInt(3, userId);
			// Every new diff row is stored with grpstatus "n", because the column is NOT NULL and
			// the caller does not pass a value.
			ps.setString(4, "n");
			ps.setString(5, commentOrLinkType.toString());
			ps.setString(6, description);
			ResultSet rs = ps.executeQuery();
			if (!rs.next()) throw new RuntimeException("Could not insert comment or link.");
			
			return rs.getInt("id");
		} catch (Exception e) {
			e.printStackTrace();
			throw new SQLException(e);
		} finally {
			if (jdbcData != null) { jdbcData.closeAll(); jdbcData = null; }
		}
	}

	/**
	 * Comments and weblinks share one table and one result type, so for comments the comment text
	 * is placed in the link field.
	 */
	public static List<Weblink> getFeatureComments(User requestingUser, String workspace, int layerId, int gfid, CommentOrLinkType commentOrLinkType) throws SQLException {
		JDBCConnectionJNDI jdbcData = null;
		String commentTable = TableTools.getCommentTableName(layerId);
		
		try {
			jdbcData = new JDBCConnectionJNDI("jdbc/georepoDataResource");
			
			String sql = "SELECT id, comment, description, insertedat, insertedby FROM " + commentTable + " WHERE gfid = ? AND type = ?;";
			System.out.println(sql);
			
			PreparedStatement ps = jdbcData.prepareStatement(sql);
			ps.setInt(1, gfid);
			ps.setString(2, commentOrLinkType.toString());
			ResultSet rs = ps.executeQuery();
			
			List<Weblink> comments = new ArrayList<>();
			List<Integer> creators = new ArrayList<>();
			while (rs.next()) {
				int id = rs.getInt("id");
				String cmt = rs.getString("comment");
				String insertedat = rs.getString("insertedat");
				String description = rs.getString("description");
				int insertedby = rs.getInt("insertedby");
				
				Weblink comment = new Weblink();
				comment.setId(id);
				comment.setLink(cmt);
				comment.setDescription(description);
				comment.setCreatedat(insertedat);
				// The creator field temporarily holds the numeric user id as text until the second
				// loop replaces it with a name.
				comment.setCreator(String.valueOf(insertedby));
				creators.add(insertedby);
												
				comments.add(comment);
			}
			
			// All creators are resolved in one batch lookup rather than one query per row.
			List<User> users = UserRepository.getUsersById(creators);
			Map<Integer, User> userMap = new HashMap<>();
			for (User user : users) {
				userMap.put(user.getId(), user);
			}
			
			for (Weblink comment : comments) {
				int userid = Integer.valueOf(comment.getCreator());
				// If a creator id has no matching user, userMap.get returns null and the resulting
				// exception surfaces as an SQLException.
				String commentCreatorMail = userMap.get(userid).getEmail();
				// Only the part before '@' is shown. For example, an address with local part
				// "jdoe" yields creator "jdoe". An address without '@' makes indexOf return -1,
				// and substring then throws.
				comment.setCreator(commentCreatorMail.substring(0, commentCreatorMail.indexOf('@')));
				
				// The full address is exposed only when the requesting user is an admin of the
				// workspace.
				if (AdminTools.isWorkspaceAdmin(requestingUser.getId(), workspace)) {
					comment.setCreatormail(commentCreatorMail);
				}
			}
						
			return comments;
		} catch (Exception e) {
			e.printStackTrace();
			throw new SQLException(e);
		} finally {
			if (jdbcData != null) { jdbcData.closeAll(); jdbcData = null; }
		}
	}
	
	/**
	 * Unlike getFeatureComments, this returns all pending rows of the layer across every feature,
	 * so gfid is set on each result.
	 */
	public static List<Weblink> getDiffFeatureComments(User requestingUser, String workspace, int layerId, CommentOrLinkType commentOrLinkType) throws SQLException {
		JDBCConnectionJNDI jdbcData = null;
		String commentDiffTable = TableTools.getCommentDiffTableName(layerId);
		
		try {
			jdbcData = new JDBCConnectionJNDI("jdbc/georepoDataResource");
			
			String sql = "SELECT id, gfid, comment, description, insertedat, insertedby FROM " + commentDiffTable + " WHERE type = ?;";
			System.out.println(sql);
			PreparedStatement ps = jdbcData.prepareStatement(sql);
			ps.setString(1, commentOrLinkType.toString());
			ResultSet rs = ps.executeQuery();
			
			List<Weblink> comments = new ArrayList<>();
			List<Integer> creators = new ArrayList<>();

			while (rs.next()) {
				int id = rs.getInt("id");
				int gfid = rs.getInt("gfid");
				String cmt = rs.getString("comment");
				String insertedat = rs.getString("insertedat");
				String description = rs.getString("description");
				int insertedby = rs.getInt("insertedby");
				
				Weblink comment = new Weblink();
				comment.setId(id);
				comment.setGfid(gfid);
				comment.setLink(cmt);
				comment.setDescription(description);
				comment.setCreatedat(insertedat);
				comment.setCreator(String.valueOf(insertedby));
				creators.add(insertedby);
												
				comments.add(comment);
			}
			
			List<User> users = UserRepository.getUsersById(creators);
			Map<Integer, User> userMap = new HashMap<>();
			for (User user : users) {
				userMap.put(user.getId(), user);
			}
			
			for (Weblink comment : comments) {
				int userid = Integer.valueOf(comment.getCreator());
				String commentCreatorMail = userMap.get(userid).getEmail();
				comment.setCreator(commentCreatorMail.substring(0, commentCreatorMail.indexOf('@')));
				
				if (AdminTools.isWorkspaceAdmin(requestingUser.getId(), workspace)) {
					comment.setCreatormail(commentCreatorMail);
				}
			}
			
			return comments;
		} catch (Exception e) {
			e.printStackTrace();
			throw new SQLException(e);
		} finally {
			if (jdbcData != null) { jdbcData.closeAll(); jdbcData = null; }
		}		
	}
	
	public static List<Weblink> getFeatureWeblinks(User requestingUser, String workspace, int layerId, int gfid) throws SQLException {
		return getFeatureComments(requestingUser, workspace, layerId, gfid, CommentOrLinkType.WEBLINK);
	}
	
	public static List<Weblink> getFeatureDiffWeblinks(User requestingUser, String workspace, int layerId) throws SQLException {
		return getDiffFeatureComments(requestingUser, workspace, layerId, CommentOrLinkType.WEBLINK);
	}

	/**
	 * The table names are concatenated into SQL, so they are validated first, while gfid and the
	 * id are ints and go in directly.
	 */
	public static void acceptCommentOrWeblink(String commentsTable, String diffCommentsTable, int gfid, int diffCommentId) {
		QueryCheck.checkTableName(commentsTable);
		QueryCheck.checkDiffTableName(diffCommentsTable);
		
		JDBCConnectionJNDI jdbcData = null;
		
		try {
			jdbcData = new JDBCConnectionJNDI("jdbc/georepoDataResource");
			// Insert into comments table
			String accept = "INSERT INTO " + commentsTable + " (comment,gfid,insertedby,insertedat,type,description) SELECT comment,gfid,insertedby,insertedat,type,description from " + 
					diffCommentsTable + " WHERE gfid = " + gfid + " AND id = " + diffCommentId + ";";		
			// Delete from diff comments table
			accept = accept + "DELETE FROM " + diffCommentsTable + " WHERE gfid = " + gfid + " AND id = " + diffCommentId + ";";
			
			jdbcData.execute(accept);
		} catch (Exception e) {
			e.printStackTrace();
			// Failures here surface as an unchecked RuntimeException, unlike the SQLException
			// thrown by the create and query methods.
			throw new RuntimeException(e);
		} finally {
			if (jdbcData != null) { jdbcData.closeAll(); jdbcData = null; }
		}		
	}
	
	public static void declineCommentOrWeblink(String diffCommentsTable, int gfid, int diffCommentId) {
		QueryCheck.checkDiffTableName(diffCommentsTable);
		
		JDBCConnectionJNDI jdbcData = null;
		
		try {
			jdbcData = new JDBCConnectionJNDI("jdbc/georepoDataResource");
			String decline = "DELETE FROM " + diffCommentsTable + " WHERE gfid = " + gfid + " AND id = " + diffCommentId + ";";
			
			jdbcData.execute(decline);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} finally {
			if (jdbcData != null) { jdbcData.closeAll(); jdbcData = null; }
		}
	}

	public static void deleteCommentOrWeblink(String commentsTable, int gfid, int commentOrWeblinkId) {
		QueryCheck.checkTableName(commentsTable);
		
		JDBCConnectionJNDI jdbcData = null;
		
		try {
			jdbcData = new JDBCConnectionJNDI("jdbc/georepoDataResource");
			// Deletes an already accepted row, and only when both gfid and id match.
			String delete = "DELETE FROM " + commentsTable + " WHERE gfid = " + gfid + " AND id = " + commentOrWeblinkId + ";";
			
			jdbcData.execute(delete);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} finally {
			if (jdbcData != null) { jdbcData.closeAll(); jdbcData = null; }
		}
	}
	
}
