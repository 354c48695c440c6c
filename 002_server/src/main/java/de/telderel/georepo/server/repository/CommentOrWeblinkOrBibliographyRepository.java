/*
 * Keeps per-layer comments, weblinks and bibliography entries in two tables: a reviewed table and
 * a diff table that holds pending submissions. The create methods build each table only if it is
 * missing, and the diff table must come second because it copies the reviewed table's columns. New
 * entries go into the diff table. Accepting an entry copies the row into the reviewed table and
 * deletes it from the diff table in one executed script, while declining only deletes it. The read
 * methods turn rows into Weblink objects, then addCreatorInfo swaps the numeric creator id for a
 * name, plus the mail for workspace admins. Each public method opens its own JNDI connection and
 * closes it in finally.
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

public class CommentOrWeblinkOrBibliographyRepository {

	/**
	 * Returns true only when the layer's reviewed table exists in the public schema. Any failure,
	 * including a failed connection lookup, is printed and rethrown wrapped in an SQLException.
	 */
	public static boolean checkCommentsTableExists(int layerId) throws SQLException {
		JDBCConnectionJNDI jdbcData = null;
		String cmtTable = TableTools.getCommentTableName(layerId);
		try {
			jdbcData = new JDBCConnectionJNDI("jdbc/georepoDataResource");

			if (ParentDatasetRepository.tableExists(jdbcData, "public", cmtTable)) {
				return true;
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
		// Reached only when the table is missing; the finally block has already closed the
		// connection.
		return false;
	}

	/**
	 * Same check as above, but for the layer's diff table of pending entries.
	 */
	public static boolean checkCommentsDiffTableExists(int layerId) throws SQLException {
		JDBCConnectionJNDI jdbcData = null;
		String cmtDiffTable = TableTools.getCommentDiffTableName(layerId);
		try {
			jdbcData = new JDBCConnectionJNDI("jdbc/georepoDataResource");

			if (ParentDatasetRepository.tableExists(jdbcData, "public", cmtDiffTable)) {
				return true;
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
		return false;
	}

	/**
	 * Does nothing when the table already exists, so it can be called more than once. The cnt
	 * column is nullable but unique, so only rows that get a count (bibliography entries on
	 * accept) must differ from each other.
	 */
	public static void createCommentsTable(int layerId) throws SQLException {
		JDBCConnectionJNDI jdbcData = null;
		String cmtDataTable = TableTools.getCommentTableName(layerId);
		try {
			jdbcData = new JDBCConnectionJNDI("jdbc/georepoDataResource");

			if (ParentDatasetRepository.tableExists(jdbcData, "public", cmtDataTable)) {
				return;
			}

			System.out.println("Comment table does not yet exist for layer " + layerId + ". Creating it...");

			// insertedat defaults to the current UTC time, so the insert methods never set it.
			String s = "CREATE TABLE " + "public" + "." + cmtDataTable
					+ "("
					+ "id SERIAL PRIMARY KEY NOT NULL,gfid integer NOT NULL,cnt integer UNIQUE,comment text,"
					+ "description text,type text NOT NULL,insertedby integer NOT NULL,"
					+ "insertedat timestamp without time zone DEFAULT timezone('utc'::text, now()) NOT NULL"
					+ ");";

			System.out.println(s);
			jdbcData.execute(s);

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
	 * The layer's reviewed table must already exist, because the diff table is built from it with
	 * LIKE.
	 */
	public static void createCommentDiffTable(int layerId) throws SQLException {
		JDBCConnectionJNDI jdbcData = null;
		String commentDataTable = TableTools.getCommentTableName(layerId);
		String commentDiffTable = TableTools.getCommentDiffTableName(layerId);

		try {
			jdbcData = new JDBCConnectionJNDI("jdbc/georepoDataResource");

			if (ParentDatasetRepository.tableExists(jdbcData, "public", commentDiffTable)) {
				return;
			}

			System.out.println("Comment diff table does not yet exist for layer " + layerId + ". Creating it...");

			// LIKE with INCLUDING DEFAULTS copies the column defaults but not the primary key or
			// unique constraints. The copied id default would keep drawing on the reviewed table's
			// sequence, so id is dropped and re-added as a new SERIAL that numbers the diff rows
			// on its own. The grpstatus column holds a single character.
			String s = "CREATE TABLE " + "public" + "." + commentDiffTable + " " + "(LIKE "
					+ commentDataTable
					+ " INCLUDING DEFAULTS); " + "ALTER TABLE " + commentDiffTable
					+ " DROP COLUMN " + "id" + ", " + "ADD COLUMN " + "id" + " SERIAL PRIMARY KEY NOT NULL"
					+ ", ADD COLUMN " + "grpstatus"
					+ " character varying(1) NOT NULL;";
			System.out.println(s);
			jdbcData.execute(s);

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
	 * Adds one pending entry to the diff table and returns the id generated for it, which the
	 * accept and decline methods later take. The type is stored as the enum's toString text, and
	 * insertedat comes from the column default. No cnt is set here, because a count is only given
	 * on accept.
	 */
	public static int insertUnreviewedCommentOrWeblinkOrBibliography(int layerId, int userid, int gfid,
			String commentOrWeblinkOrBib, CommentOrLinkOrBibType type, String description) throws SQLException {
		JDBCConnectionJNDI jdbcData = null;
		String commentDiffTable = TableTools.getCommentDiffTableName(layerId);
		try {
			jdbcData = new JDBCConnectionJNDI("jdbc/georepoDataResource");

			String s = "INSERT INTO " + commentDiffTable + " (gfid, comment, insertedby, grpstatus, type, description)"
					+ " VALUES (?, ?, ?, ?, ?, ?) RETURNING id;";
			System.out.println(s);
			PreparedStatement ps = jdbcData.prepareStatement(s);
			ps.setInt(1, gfid);
			ps.setString(2, commentOrWeblinkOrBib);
			ps.setInt(3, userid);
			ps.setString(4, "n");
			ps.setString(5, type.toString());
			ps.setString(6, description);

			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				return rs.getInt("id");
			} else {
				// This RuntimeException is caught by the catch below and reaches the caller
				// wrapped in an SQLException.
				throw new RuntimeException("Could not insert comment or link or bibliography entity.");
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
	 * Reads the reviewed entries of one type for one feature. Each row becomes a Weblink whose
	 * link field holds the comment text, whatever the type.
	 */
	public static List<Weblink> getFeatureCommentsOrWeblinksOrBibliography(
			User requestingUser, String workspace, int layerId, int gfid,
			CommentOrLinkOrBibType type) throws SQLException {

		JDBCConnectionJNDI jdbcData = null;
		String commentTable = TableTools.getCommentTableName(layerId);
		try {
			jdbcData = new JDBCConnectionJNDI("jdbc/georepoDataResource");

			// cnt is selected only for BIBLIOGRAPHY, and it is read below under the same
			// condition. Reading it for other types would fail because the column is not in the
			// result set.
			String s = "SELECT id, comment, description, insertedat, insertedby "
					+ (type == CommentOrLinkOrBibType.BIBLIOGRAPHY ? ", cnt" : "")
					+ " FROM "
					+ commentTable + " WHERE "
					+ "gfid" + " = ? AND type = ?;";
			System.out.println(s);
			PreparedStatement ps = jdbcData.prepareStatement(s);
			ps.setInt(1, gfid);
			ps.setString(2, type.toString());

			ResultSet rs = ps.executeQuery();

			List<Weblink> comments = new ArrayList<>();
			// Holds the creator id of each row in the same order as comments, so that
			// addCreatorInfo can load all users in one call.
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
				if (type == CommentOrLinkOrBibType.BIBLIOGRAPHY) {
					comment.setItemCount(rs.getInt("cnt"));
				}
				comment.setCreatedat(insertedat);
				// For now the creator holds the numeric user id as a string. addCreatorInfo parses
				// it back and overwrites it with the user name.
				comment.setCreator(String.valueOf(insertedby));

				creators.add(insertedby);
				comments.add(comment);
			}

			// Whether the caller is a workspace admin decides only if creator mails are filled in.
			// It does not change which rows are returned.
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
	 * Reads the pending entries of one type across every feature of the layer. The feature id is
	 * kept on each Weblink so the caller can pass it to accept or decline.
	 */
	public static List<Weblink> getUnreviewedCommentsOrWeblinksOrBibliography(
			User requestingUser, String workspace, int layerId, CommentOrLinkOrBibType type)
			throws SQLException {

		JDBCConnectionJNDI jdbcData = null;
		String commentDiffTable = TableTools.getCommentDiffTableName(layerId);
		try {
			jdbcData = new JDBCConnectionJNDI("jdbc/georepoDataResource");

			boolean isWorkspaceAdmin = AdminTools.isWorkspaceAdmin(requestingUser.getId(), new Workspace(workspace));

			StringBuilder sb = new StringBuilder();

			sb.append("SELECT id, gfid, comment, description, insertedat, insertedby FROM " + commentDiffTable
					+ " WHERE type = ?");
			// Non-admins only see the entries they submitted themselves. The user id is put into
			// the SQL text, so the statement has one placeholder whichever branch runs.
			if (!isWorkspaceAdmin) {
				sb.append(" AND insertedby = " + requestingUser.getId());
			}
			sb.append(";");

			System.out.println(sb.toString());
			PreparedStatement ps = jdbcData.prepareStatement(sb.toString());
			ps.setString(1, type.toString());

			ResultSet rs = ps.executeQuery();

			List<Weblink> weblinks = new ArrayList<>();
			List<Integer> creators = new ArrayList<>();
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
	 * Both table names are checked by QueryCheck before any SQL is built, because they are put
	 * straight into the statement. If no diff row matches both gfid and id, the INSERT copies
	 * nothing and the DELETE removes nothing. The reviewed row gets a new id from its own serial
	 * but keeps the original insertedat. Failures come out as a RuntimeException, not an
	 * SQLException.
	 */
	public static void acceptCommentOrWeblinkOrBibliography(String commentsTable,
			String diffCommentsTable, int gfid,
			int diffCommentId, CommentOrLinkOrBibType optType) {

		QueryCheck.checkTableName(commentsTable);
		QueryCheck.checkDiffTableName(diffCommentsTable);

		JDBCConnectionJNDI jdbcData = null;

		try {
			jdbcData = new JDBCConnectionJNDI("jdbc/georepoDataResource");

			String accept = "INSERT INTO " + commentsTable
					+ " (comment,gfid,insertedby,insertedat,type,description) " +
					"SELECT comment,gfid,insertedby,insertedat,type,description from " + diffCommentsTable
					+ " WHERE gfid = " +
					gfid + " AND id = " + diffCommentId + ";";
			// bibliography entries take the next item count; cnt is unique in the whole table, and the
			// first entry gets 1
			if (optType != null && optType == CommentOrLinkOrBibType.BIBLIOGRAPHY) {
				// The b subquery always yields one row, so the cross join inserts one row per
				// matching diff row. For example, with a highest cnt of 4 the accepted entry gets
				// 5, and if the pending row is missing, a is empty and nothing is inserted.
				accept = "INSERT INTO " + commentsTable
						+ " (comment,gfid,cnt,insertedby,insertedat,type,description) " +
						"SELECT a.comment,a.gfid,b.cnt,a.insertedby,a.insertedat,a.type,a.description FROM " +
						"(SELECT comment,gfid,insertedby,insertedat,type,description FROM " + diffCommentsTable
						+ " WHERE gfid = "
						+
						gfid + " AND id = " + diffCommentId + ") a, \t\t" +
						"(SELECT COALESCE(MAX(cnt), 0) + 1 AS cnt FROM " + commentsTable + ") b;";
			}
			// The DELETE is appended after whichever INSERT was chosen. It must run second,
			// because the INSERT reads the very diff row it removes.
			accept += "DELETE FROM " + diffCommentsTable + " WHERE gfid = " + gfid + " AND id = "
					+ diffCommentId + ";";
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
	 * Removes a pending entry without copying it anywhere. It only matches a row when both the
	 * feature id and the diff id agree.
	 */
	public static void declineCommentOrWeblinkOrBibliography(String diffCommentsTable, int gfid,
			int diffCommentId) {
		QueryCheck.checkDiffTableName(diffCommentsTable);

		JDBCConnectionJNDI jdbcData = null;

		try {
			jdbcData = new JDBCConnectionJNDI("jdbc/georepoDataResource");

			String decline = "DELETE FROM " + diffCommentsTable + " WHERE gfid = " + gfid + " AND id = "
					+ diffCommentId
					+ ";";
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
	 * Removes a reviewed entry. A freed bibliography count is only reused if it was the highest,
	 * since the next count is MAX(cnt)+1. For example, with counts 1 to 5, deleting 3 makes the
	 * next entry 6, while deleting 5 makes it 5.
	 */
	public static void deleteCommentOrWeblinkOrBibliography(String commentsTable, int gfid,
			int commentOrWeblinkOrBibId) {
		QueryCheck.checkTableName(commentsTable);

		JDBCConnectionJNDI jdbcData = null;

		try {
			jdbcData = new JDBCConnectionJNDI("jdbc/georepoDataResource");

			String delete = "DELETE FROM " + commentsTable + " WHERE gfid = " + gfid + " AND id = "
					+ commentOrWeblinkOrBibId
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
	 * Loads all creators at once and indexes them by id, so a user who wrote several entries is
	 * looked up once. It changes the given Weblinks in place and returns the same list.
	 */
	private static List<Weblink> addCreatorInfo(List<Weblink> commentOrWeblinkOrBibs, List<Integer> creatorIds,
			boolean asWorkspaceAdmin) {
		List<User> creators = UserRepository.getUsersById(creatorIds);
		Map<Integer, User> creatorMap = new HashMap<>();
		for (User creator : creators) {
			creatorMap.put(creator.getId(), creator);
		}

		for (Weblink commentOrWeblinkOrBib : commentOrWeblinkOrBibs) {
			// getCreator must still hold the numeric id that the readers above put there. A name
			// would make Integer.valueOf throw.
			int userid = Integer.valueOf(commentOrWeblinkOrBib.getCreator());
			User documentCreator = creatorMap.get(userid);
			String documentCreatorMail = "deleted-user@unknown";
			String documentCreatorName = "deleted-user";
			// Ids with no matching user keep the deleted-user placeholders. The name is derived
			// from the mail address by ParentDatasetRepository.getCreatorName.
			if (documentCreator != null) {
				documentCreatorMail = documentCreator.getEmail();
				documentCreatorName = ParentDatasetRepository.getCreatorName(documentCreatorMail);
			}
			commentOrWeblinkOrBib.setCreator(documentCreatorName);
			// Non-admin callers get the creator name but no mail, because setCreatormail is never
			// called for them.
			if (asWorkspaceAdmin) {
				commentOrWeblinkOrBib.setCreatormail(documentCreatorMail);
			}
		}

		return commentOrWeblinkOrBibs;
	}
}
