/*
 * Stores per-layer comments, web links and similar entries in two PostgreSQL tables: a table of
 * accepted entries and a diff table of pending entries that wait for review. New entries go into
 * the diff table. Accepting an entry copies its row into the accepted table and removes it from
 * the diff table. Declining an entry only removes it. Each method opens its own JNDI connection
 * and closes it in a finally block. The read methods pass their rows through addCreatorInfo, which
 * replaces numeric user ids with display names. The comment table must be created before the diff
 * table, because the diff table copies its definition.
 */
package de.telderel.georepo.server.repository;

import de.telderel.commons.dto.User;
import de.telderel.commons.jdbc.JDBCConnectionJNDI;
import de.telderel.geocore.ws.repository.UserRepository;
import de.telderel.georepo.server.api.comments.CommentOrLinkOrBibType;
import de.telderel.georepo.server.api.comments.Weblink;
import de.telderel.georepo.server.api.workspaces.Workspace;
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

public class CommentOrWeblinkRepository {

	/**
	 * Looks the table up in schema public through ParentDatasetRepository.tableExists. Any
	 * failure, including connection errors, is rethrown wrapped in an SQLException. The finally
	 * block still closes the connection after either return.
	 */
	public static boolean checkCommentsTableExists(int layerId) throws SQLException {

		JDBCConnectionJNDI jdbcData = null;

		String cmtTable = TableTools.getCommentTableName(layerId);

		try {
			jdbcData = new JDBCConnectionJNDI("jdbc/georepoDataResource");

			if (ParentDatasetRepository.tableExists(jdbcData, "public", cmtTable)) {
				return true;
			} else {
				return false;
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
	}

	/**
	 * Same check as checkCommentsTableExists, but for the name that TableTools derives for the
	 * layer's diff table.
	 */
	public static boolean checkCommentsDiffTableExists(int layerId) throws SQLException {

		JDBCConnectionJNDI jdbcData = null;

		String cmtDiffTable = TableTools.getCommentDiffTableName(layerId);

		try {
			jdbcData = new JDBCConnectionJNDI("jdbc/georepoDataResource");

			if (ParentDatasetRepository.tableExists(jdbcData, "public", cmtDiffTable)) {
				return true;
			} else {
				return false;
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
	}

	/**
	 * Does nothing if the table already exists, so calling it again for the same layer is
	 * harmless.
	 */
	public static void createCommentsTable(int layerId) throws SQLException {

		JDBCConnectionJNDI jdbcData = null;

		String cmtDataTable = TableTools.getCommentTableName(layerId);

		try {
			jdbcData = new JDBCConnectionJNDI("jdbc/georepoDataResource");

			if (ParentDatasetRepository.tableExists(jdbcData, "public", cmtDataTable)) {
				return;
			} else {
				System.out.println("Comment table does not yet exist for layer " + layerId + ". Creating it...");

				// id is generated by a serial sequence. insertedat defaults to the current time
				// converted to UTC. type holds the enum's toString text, and insertedby holds the
				// numeric user id.
				String sql = "CREATE TABLE public." + cmtDataTable
						+ "(id SERIAL PRIMARY KEY NOT NULL,gfid integer NOT NULL,comment text,description text,type text NOT NULL,insertedby integer NOT NULL,insertedat timestamp without time zone DEFAULT timezone('utc'::text, now()) NOT NULL);";
				System.out.println(sql);
				jdbcData.execute(sql);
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
	}

	/**
	 * Requires the comment table for the same layer to exist already, since the diff table is
	 * defined with LIKE on it. Otherwise the CREATE fails and surfaces as an SQLException.
	 */
	public static void createCommentDiffTable(int layerId) throws SQLException {

		JDBCConnectionJNDI jdbcData = null;

		String commentDataTable = TableTools.getCommentTableName(layerId);
		String commentDiffTable = TableTools.getCommentDiffTableName(layerId);

		try {
			jdbcData = new JDBCConnectionJNDI("jdbc/georepoDataResource");

			if (ParentDatasetRepository.tableExists(jdbcData, "public", commentDiffTable)) {
				return;
			} else {
				System.out.println("Comment diff table does not yet exist for layer " + layerId + ". Creating it...");

				// LIKE INCLUDING DEFAULTS would copy the id default, which points at the comment
				// table's sequence. Dropping and re-adding id gives the diff table its own
				// sequence and moves id to the last column. grpstatus is a one-character status
				// added only to the diff table.
				String sql = "CREATE TABLE public." + commentDiffTable + " (LIKE " + commentDataTable
						+ " INCLUDING DEFAULTS); ALTER TABLE " + commentDiffTable
						+ " DROP COLUMN id, ADD COLUMN id SERIAL PRIMARY KEY NOT NULL, ADD COLUMN "
						+ "grpstatus" + " character varying(1) NOT NULL;";
				System.out.println(sql);
				jdbcData.execute(sql);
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
	}

	/**
	 * Adds a pending entry to the diff table and returns its new diff-table id. That id is later
	 * passed to acceptCommentOrWeblink or declineCommentOrWeblink.
	 */
	public static int insertUnreviewedCommentOrWeblink(int layerId, int userId, int gfid, String commentOrWeblinkOrBib,
			CommentOrLinkOrBibType commentOrLinkOrBibType, String description) throws SQLException {

		JDBCConnectionJNDI jdbcData = null;

		String commentDiffTable = TableTools.getCommentDiffTableName(layerId);

		try {
			jdbcData = new JDBCConnectionJNDI("jdbc/georepoDataResource");

			String sql = "INSERT INTO " + commentDiffTable
					+ " (gfid, comment, insertedby, grpstatus, type, description) VALUES (?, ?, ?, ?, ?, ?) RETURNING id;";
			System.out.println(sql);
			PreparedStatement ps = jdbcData.prepareStatement(sql);
			ps.setInt(1, gfid);
			ps.setString(2, commentOrWeblinkOrBib);
			ps.setInt(3, userId);
			// Every row inserted here gets grpstatus "n".
			ps.setString(4, "n");
			ps.setString(5, commentOrLinkOrBibType.toString());
			ps.setString(6, description);
			// executeQuery is used instead of an update call because RETURNING id makes the INSERT
			// produce a result row.
			ResultSet rs = ps.executeQuery();

			if (rs.next()) {
				return rs.getInt("id");
			} else {
				// This RuntimeException is caught just below and rethrown as an SQLException like
				// any other failure.
				throw new RuntimeException("Could not insert comment or link.");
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
	}

	/**
	 * Returns accepted entries of one type for one feature, or an empty list if there are none.
	 * Every type is mapped into a Weblink, with the entry text stored in the link field.
	 */
	public static List<Weblink> getFeatureCommentsOrWeblinks(User requestingUser, String workspace, int layerId,
			int gfid, CommentOrLinkOrBibType commentOrLinkOrBibType) throws SQLException {

		JDBCConnectionJNDI jdbcData = null;

		String commentTable = TableTools.getCommentTableName(layerId);

		try {
			jdbcData = new JDBCConnectionJNDI("jdbc/georepoDataResource");

			String sql = "SELECT id, comment, description, insertedat, insertedby FROM " + commentTable
					+ " WHERE gfid = ? AND type = ?;";

			System.out.println(sql);
			PreparedStatement ps = jdbcData.prepareStatement(sql);
			ps.setInt(1, gfid);
			ps.setString(2, commentOrLinkOrBibType.toString());
			ResultSet rs = ps.executeQuery();

			List<Weblink> comments = new ArrayList<Weblink>();
			List<Integer> creators = new ArrayList<Integer>();
			while (rs.next()) {
				int id = rs.getInt("id");
				String cmt = rs.getString("comment");
				// Reads the timestamp as a string, so the createdat value is the driver's text
				// form of the column.
				String insertedat = rs.getString("insertedat");
				String description = rs.getString("description");
				int insertedby = rs.getInt("insertedby");
				Weblink comment = new Weblink();
				comment.setId(id);
				comment.setLink(cmt);
				comment.setDescription(description);
				comment.setCreatedat(insertedat);
				// Creator holds the user id as text for now. addCreatorInfo parses it back and
				// overwrites it with a name, so the two steps must stay in this order.
				comment.setCreator(String.valueOf(insertedby));
				creators.add(insertedby);

				comments.add(comment);
			}
			// The workspace admin check decides only whether creator mail addresses are included
			// in the result.
			addCreatorInfo(comments, creators,
					AdminTools.isWorkspaceAdmin(requestingUser.getId(), new Workspace(workspace)));
			return comments;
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

	/**
	 * Lists pending entries of one type across the whole layer. Each entry includes its gfid so a
	 * reviewer can tell which feature it belongs to.
	 */
	public static List<Weblink> getUnreviewedCommentsOrWeblinks(User requestingUser, String workspace, int layerId,
			CommentOrLinkOrBibType commentOrLinkOrBibType) throws SQLException {

		JDBCConnectionJNDI jdbcData = null;

		String commentDiffTable = TableTools.getCommentDiffTableName(layerId);

		try {
			jdbcData = new JDBCConnectionJNDI("jdbc/georepoDataResource");

			boolean isWorkspaceAdmin = AdminTools.isWorkspaceAdmin(requestingUser.getId(), new Workspace(workspace));
			StringBuilder sb = new StringBuilder();
			sb.append("SELECT id, gfid, comment, description, insertedat, insertedby FROM " + commentDiffTable
					+ " WHERE type = ?");
			// workspace admins can see all unreviewed comments in a workspace, normal
			// users only their proper unreviewed comments
			if (!isWorkspaceAdmin) {
				// The user id is appended as a literal, so the type stays the only bound
				// parameter. Index 1 is therefore correct whether or not this filter is added.
				sb.append(" AND insertedby = " + requestingUser.getId());
			}
			sb.append(";");

			System.out.println(sb.toString());
			PreparedStatement ps = jdbcData.prepareStatement(sb.toString());
			ps.setString(1, commentOrLinkOrBibType.toString());
			ResultSet rs = ps.executeQuery();

			List<Weblink> weblinks = new ArrayList<Weblink>();
			List<Integer> creators = new ArrayList<Integer>();
			while (rs.next()) {
				int id = rs.getInt("id");
				int gfid = rs.getInt("gfid");
				String cmt = rs.getString("comment");
				String insertedat = rs.getString("insertedat");
				String description = rs.getString("description");
				int insertedby = rs.getInt("insertedby");
				Weblink weblink = new Weblink();
				weblink.setId(id);
				weblink.setGfid(gfid);
				weblink.setLink(cmt);
				weblink.setDescription(description);
				weblink.setCreatedat(insertedat);
				weblink.setCreator(String.valueOf(insertedby));
				creators.add(insertedby);

				weblinks.add(weblink);
			}
			addCreatorInfo(weblinks, creators, isWorkspaceAdmin);
			return weblinks;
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

	/**
	 * Moves one pending row into the accepted table. id is not copied, so the accepted row gets a
	 * new id from its own table. insertedat is copied, so the original creation time is kept. Both
	 * table names go through QueryCheck before being concatenated. Failures are rethrown as an
	 * unchecked RuntimeException, not an SQLException.
	 */
	public static void acceptCommentOrWeblink(String commentsTable, String diffCommentsTable, int gfid,
			int diffCommentId) {
		QueryCheck.checkTableName(commentsTable);
		QueryCheck.checkDiffTableName(diffCommentsTable);

		JDBCConnectionJNDI jdbcData = null;

		try {
			jdbcData = new JDBCConnectionJNDI("jdbc/georepoDataResource");

			// Both gfid and id must match. For example, with gfid 12 and diff id 5, a row with id
			// 5 but gfid 13 is neither copied nor deleted, and no error is raised.
			String accept = "INSERT INTO " + commentsTable
					+ " (comment,gfid,insertedby,insertedat,type,description) SELECT comment,gfid,insertedby,insertedat,type,description from "
					+ diffCommentsTable + " WHERE gfid = " + gfid + " AND id = " + diffCommentId + ";";
			// The DELETE is placed after the INSERT in the same statement string, so the row is
			// read before it is removed.
			accept += "DELETE FROM " + diffCommentsTable + " WHERE gfid = " + gfid + " AND id = " + diffCommentId + ";";

			jdbcData.execute(accept);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} finally {
			if (jdbcData != null) {
				jdbcData.closeAll();
				jdbcData = null;
			}
		}
	}

	/**
	 * Rejects a pending entry by deleting it from the diff table without copying it. A gfid and id
	 * pair that matches nothing deletes nothing and raises no error.
	 */
	public static void declineCommentOrWeblink(String diffCommentsTable, int gfid, int diffCommentId) {

		QueryCheck.checkDiffTableName(diffCommentsTable);

		JDBCConnectionJNDI jdbcData = null;

		try {
			jdbcData = new JDBCConnectionJNDI("jdbc/georepoDataResource");

			String decline = "DELETE FROM " + diffCommentsTable + " WHERE gfid = " + gfid + " AND id = "
					+ diffCommentId + ";";
			jdbcData.execute(decline);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} finally {
			if (jdbcData != null) {
				jdbcData.closeAll();
				jdbcData = null;
			}
		}

	}

	/**
	 * Removes an already accepted entry. Here the id is the accepted table's id, not the diff
	 * table id returned by insertUnreviewedCommentOrWeblink.
	 */
	public static void deleteCommentOrWeblink(String commentsTable, int gfid, int commentOrWeblinkId) {

		QueryCheck.checkTableName(commentsTable);

		JDBCConnectionJNDI jdbcData = null;

		try {
			jdbcData = new JDBCConnectionJNDI("jdbc/georepoDataResource");

			String delete = "DELETE FROM " + commentsTable + " WHERE gfid = " + gfid + " AND id = " + commentOrWeblinkId
					+ ";";
			jdbcData.execute(delete);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} finally {
			if (jdbcData != null) {
				jdbcData.closeAll();
				jdbcData = null;
			}
		}
	}

	/**
	 * Fetches all creators in one UserRepository call and indexes them by id, so repeated ids in
	 * creatorIds do no harm. The list is changed in place and returned. For example, with ids [7,
	 * 7, 9], where user 9 no longer exists: both entries by user 7 get the name that
	 * getCreatorName derives from that user's email, and the entry by user 9 gets "deleted-user".
	 */
	private static List<Weblink> addCreatorInfo(List<Weblink> commentOrWeblinkOrBibs, List<Integer> creatorIds,
			boolean asWorkspaceAdmin) {
		List<User> creators = UserRepository.getUsersById(creatorIds);
		Map<Integer, User> creatorMap = new HashMap<Integer, User>();
		for (User creator : creators) {
			creatorMap.put(creator.getId(), creator);
		}
		for (Weblink commentOrWeblinkOrBib : commentOrWeblinkOrBibs) {
			// Relies on callers having stored the numeric user id as text in creator. Any other
			// value makes Integer.valueOf throw.
			int userid = Integer.valueOf(commentOrWeblinkOrBib.getCreator());
			User documentCreator = creatorMap.get(userid);
			String documentCreatorMail = "deleted-user@unknown";
			String documentCreatorName = "deleted-user";
			if (documentCreator != null) {
				documentCreatorMail = documentCreator.getEmail();
				documentCreatorName = ParentDatasetRepository.getCreatorName(documentCreatorMail);
			}
			commentOrWeblinkOrBib.setCreator(documentCreatorName);
			// Mail addresses, including the placeholder mail for missing users, are set only for
			// workspace admins. For other users, creatormail is left as it was.
			if (asWorkspaceAdmin) {
				commentOrWeblinkOrBib.setCreatormail(documentCreatorMail);
			}
		}
		return commentOrWeblinkOrBibs;
	}
}
