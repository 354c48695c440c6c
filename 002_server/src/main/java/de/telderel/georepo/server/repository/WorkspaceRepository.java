/*
 * Reads and writes workspace metadata: per-user permission rows in table workspaces, creator and
 * data/diff workspace pairings in workspaceowners, and shared secrets in workspacesecrets. Every
 * method is static and opens its own JDBCConnectionJNDI on a JNDI name, then calls closeAll in a
 * finally block, so calls share no connection or state. Only changeWorkspacePermission turns off
 * auto-commit and commits or rolls back itself; the other writers never call setAutoCommit.
 * canUserCreateWorkspace also reads a per-user quota from a separate authentication data source.
 */
package de.telderel.georepo.server.repository;

import de.telderel.commons.dto.User;
import de.telderel.commons.jdbc.JDBCConnectionJNDI;
import de.telderel.georepo.server.api.workspaces.Workspace;
import de.telderel.georepo.server.tools.WorkspacePermissions;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class WorkspaceRepository {	
	
	/**
	 * Replaces the user's permission on a workspace by deleting every row for that user and
	 * workspace, then inserting one new row unless the permission is noPermission. Both statements
	 * run in one transaction, so a failed insert is rolled back together with the delete and the
	 * old permission survives. Any failure surfaces as a RuntimeException naming the workspace and
	 * user.
	 */
	public static void changeWorkspacePermission(int userid, String workspace, String permission) throws SQLException {
		JDBCConnectionJNDI jdbcMeta = null;
		
		try {
			jdbcMeta = new JDBCConnectionJNDI("jdbc/georepoMetaResource");
			// Auto-commit must be off before the delete, or the delete would persist even if the
			// insert then failed.
			jdbcMeta.setAutoCommit(false);			
			String delSQL = "DELETE FROM workspaces WHERE userid=? AND workspace=?;";
			PreparedStatement ps0 = jdbcMeta.prepareStatement(delSQL);
			ps0.setInt(1, userid);
			ps0.setString(2, workspace);
			ps0.executeUpdate();
			System.out.println(ps0.toString());
			
			// No permission: don't put row in table, otherwise go ahead
			if (!permission.equals(WorkspacePermissions.noPermission)) {
				String sql = "INSERT INTO workspaces (userid, workspace, rights) VALUES (?,?,?)";
				PreparedStatement ps1 = jdbcMeta.prepareStatement(sql);
				ps1.setInt(1, userid);
				ps1.setString(2, workspace);
				ps1.setString(3, permission);
				ps1.execute();
				System.out.println(ps1.toString());
			}
			
			jdbcMeta.commit();
		} catch (Exception e) {
			e.printStackTrace();
			jdbcMeta.rollback();
			throw new RuntimeException(
					"Could not set workspace permissions for workspace " + workspace + " and user " + userid + ".");
		} finally {
			if (jdbcMeta != null) {
				jdbcMeta.closeAll();
				jdbcMeta = null;
			}
		}
	}
	
	/**
	 * Counts the rows for this user and workspace whose rights contain the permission string
	 * anywhere. For example, a permission "x" also matches rights "xy". The method returns 0 on
	 * any exception, so a database error looks the same as having no matching permission.
	 */
	public static int getWorkspaceCount(int userId, Workspace workspace, String permission) {
		JDBCConnectionJNDI jdbcMeta = null;
		
		try {
			jdbcMeta = new JDBCConnectionJNDI("jdbc/georepoMetaResource");

			String sql1 = "SELECT count(*) FROM workspaces w WHERE w.userid = ? AND w.workspace = ? AND w.rights LIKE ?;";
			System.out.println(sql1);
			PreparedStatement ps = jdbcMeta.prepareStatement(sql1);
			ps.setInt(1, userId);
			ps.setString(2, workspace.getName());
			// The surrounding % wildcards make LIKE a substring test rather than an equality test.
			ps.setString(3, "%" + permission + "%");
			ResultSet rs1 = ps.executeQuery();

			rs1.next();
			// count(*) is read through its column label "count", not by position.
			return rs1.getInt("count");
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		} finally {
			if (jdbcMeta != null) {
				jdbcMeta.closeAll();
				jdbcMeta = null;
			}
		}
		
	}
	
	/**
	 * Collects the ids of every user whose rights for the workspace contain adminPermission as a
	 * substring. The list is empty when no such user exists. Failures become InternalError, which
	 * is an Error, so callers that catch only Exception will not catch it.
	 */
	public static List<Integer> getWorkspaceAdminIds(String workspace) {
		JDBCConnectionJNDI jdbcMeta = null;
		List<Integer> adminIds = new ArrayList<Integer>();
		
		try {			
			jdbcMeta = new JDBCConnectionJNDI("jdbc/georepoMetaResource");	
			String permission = WorkspacePermissions.adminPermission;
			String sql1 = "SELECT userid FROM workspaces w WHERE w.workspace = ? AND w.rights LIKE ?;";
			PreparedStatement ps = jdbcMeta.prepareStatement(sql1);
			ps.setString(1, workspace);
			ps.setString(2, "%" + permission + "%");
			ResultSet rs1 = ps.executeQuery();
			while (rs1.next()) {				
				adminIds.add(rs1.getInt("userid"));
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			throw new InternalError();
		} finally {
			if (jdbcMeta != null) {
				jdbcMeta.closeAll();
				jdbcMeta = null;
			}
		}
		return adminIds;
	}
	
    /**
	 * Returns the rights of a user on that workspace.
	 */
	public static String getWorkspacePermissionType(int userId, String workspace) {
		// Defaults to noPermission, so a user with no row for the workspace gets noPermission
		// rather than null.
		JDBCConnectionJNDI jdbcMeta = null;

		try {
			jdbcMeta = new JDBCConnectionJNDI("jdbc/georepoMetaResource");
			String sql1 = "SELECT rights FROM workspaces w WHERE w.workspace = ? AND w.userid = ? LIMIT 1;";
			PreparedStatement ps = jdbcMeta.prepareStatement(sql1);
			ps.setString(1, workspace);
			ps.setInt(2, userId);
			ResultSet rs = ps.executeQuery();
			
			String rights = WorkspacePermissions.noPermission;
			int count = 0;
			
			while (rs.next()) {
				count++;
				rights = rs.getString("rights");
			}
			
			// Guards against more than one permission row for the same user and workspace. The
			// IllegalArgumentException is caught below and turned into an InternalError.
			if (count > 1) {
				throw new IllegalArgumentException("Inconsistent entries for workspace permissions. " + 
						count + " different permissions exist.");
			}
				
			return rights;
		} catch (Exception e) {
			e.printStackTrace();
			throw new InternalError();
		} finally {
			if (jdbcMeta != null) {
				jdbcMeta.closeAll();
				jdbcMeta = null;
			}
		}		
	}
	
	/**
	 * Returns true only when a workspacesecrets row matches both the workspace and the exact
	 * secret. A wrong secret and an unknown workspace both give false.
	 */
	public static boolean isWorkspaceSecretValid(String workspace, String workspaceSecret) {
		JDBCConnectionJNDI jdbcMeta = null;
		
		try {
			jdbcMeta = new JDBCConnectionJNDI("jdbc/georepoMetaResource");
			String sql1 = "SELECT * FROM workspacesecrets w WHERE w.workspace = ? AND w.secret = ?;";
			PreparedStatement ps0 = jdbcMeta.prepareStatement(sql1);
			ps0.setString(1, workspace);
			ps0.setString(2, workspaceSecret);
			ResultSet rs = ps0.executeQuery();
			
			if (rs.next()) {
				return true;
			}
			
			return false;
			
		} catch (Exception e) {
			e.printStackTrace();
			throw new InternalError();
		} finally {
			if (jdbcMeta != null) {
				jdbcMeta.closeAll();
				jdbcMeta = null;
			}
		}		
	}
	
	/**
	 * Lists the user's workspaces that are registered in workspaceowners as data workspaces, plus
	 * diff workspaces when requested. Results are sorted by name, with each raw rights value
	 * turned into its readable form.
	 */
	public static List<Workspace> getWorkspaces(int userId, boolean includeDiffWorkspaces) {
		JDBCConnectionJNDI jdbcMeta = null;
		List<Workspace> workspaces = new ArrayList<Workspace>();
		
		try {
			jdbcMeta = new JDBCConnectionJNDI("jdbc/georepoMetaResource");	
			// DISTINCT applies to the pair of workspace and rights, so one workspace with two
			// different rights rows would appear twice.
			String sql = "SELECT distinct(workspace), rights FROM workspaces "
					+ "WHERE userid= ? "
					+ "AND (workspace IN"
					+ "(SELECT dataworkspace FROM workspaceowners) ";
			// The OR clause sits inside the parenthesis opened after AND, so the userid filter
			// still applies to both subqueries.
			if (includeDiffWorkspaces) {
				sql += "OR workspace IN"
					 + "(SELECT diffworkspace FROM workspaceowners) ";
			}
			// This closes the parenthesis opened in the base query and must be appended in both
			// branches.
			sql += ") ORDER BY workspace ASC;";
			PreparedStatement ps = jdbcMeta.prepareStatement(sql);
			ps.setInt(1, userId);
			ResultSet rs = ps.executeQuery();
			
			while (rs.next()) {
				Workspace workspace = new Workspace();
				workspace.setName(rs.getString("workspace"));
				workspace.setPermission(WorkspacePermissions.getReadablePermission(rs.getString("rights")));
				workspaces.add(workspace);
			}			
			
		} catch (Exception e) {
			e.printStackTrace();
			throw new InternalError();
		} finally {
			if (jdbcMeta != null) {
				jdbcMeta.closeAll();
				jdbcMeta = null;
			}
		}
		return workspaces;
	}

	/**
	 * Compares the user's allowed workspace count from the auth data source with the number of
	 * workspaceowners rows the user created. Creation is allowed while the difference is positive.
	 * For example, allowed 3 and existing 2 gives 1, so true; existing 3 gives 0, so false.
	 */
	public static boolean canUserCreateWorkspace(User user) {
		JDBCConnectionJNDI jdbc = null;
		JDBCConnectionJNDI jdbcMeta = null;
		
		try {
			jdbc = new JDBCConnectionJNDI("jdbc/georepoAuthDatasource");
			jdbcMeta  = new JDBCConnectionJNDI("jdbc/georepoMetaResource");
			
			String idSql = "SELECT allowedworkspacecount FROM users WHERE id=? AND enabled=true;";
			System.out.println(idSql);
			PreparedStatement ps = jdbc.prepareStatement(idSql);
			ps.setLong(1, user.getId());
			ResultSet rs = ps.executeQuery();
			// If the user is missing or disabled, the quota stays 0, so the result is false
			// because an existing count is never negative.
			int allowedWorkspaceCount = 0;
			if (rs.next()) {				
				allowedWorkspaceCount = rs.getInt("allowedworkspacecount");
			}
			
			String sql = "SELECT count(*) FROM workspaceowners WHERE createdby=" + user.getId() + ";";
			System.out.println(sql);
			PreparedStatement ps1 = jdbcMeta.prepareStatement(sql);
			ResultSet rs1 = ps1.executeQuery();
			
			if (!rs1.next()) {
				return false; 
			}
			
			Integer existingWorkspaces = rs1.getInt("count");
			return ((allowedWorkspaceCount - existingWorkspaces) > 0);
			
		} catch (Exception e) {
			System.out.println("Could not determine workspace creation permissions for user " + user.getId() + ".");
			e.printStackTrace();
			// Any error denies creation rather than propagating.
			return false;
		} finally {
			if (jdbc != null) {
				jdbc.closeAll();
				jdbc = null;
			}
			if (jdbcMeta != null) {
				jdbcMeta.closeAll();
				jdbcMeta = null;
			}
		}
		
	}
	
	/**
	 * A workspace counts as a diff workspace when at least one workspaceowners row names it in
	 * diffworkspace.
	 */
	public static boolean isDiffWorkspace(String workspace) {
		JDBCConnectionJNDI jdbcMeta = null;
		
		try {
			jdbcMeta  = new JDBCConnectionJNDI("jdbc/georepoMetaResource");
			
			// Check if diff workspace
			String sql2 = "SELECT count(*) FROM workspaceowners WHERE diffworkspace=?";
			System.out.println(sql2);
			PreparedStatement ps2 = jdbcMeta.prepareStatement(sql2);
			ps2.setString(1, workspace);
			ResultSet rs2 = ps2.executeQuery();
			
			if (rs2.next()) {
				int diffWorkspaceCount = rs2.getInt("count");
				if (diffWorkspaceCount > 0) {
					return true;
				}
			}
			
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException();
		} finally {
			if (jdbcMeta != null) {
				jdbcMeta.closeAll();
				jdbcMeta = null;
			}
		}
	}
	
	/**
	 * Registers a new data workspace with its creator, refusing if any workspaceowners row already
	 * names it as a data workspace.
	 */
	public static void addDataWorkspaceEntry(User creatingUser, Workspace dataWorkspace) {
		
		JDBCConnectionJNDI jdbcMeta = null;
		
		try {			
			jdbcMeta  = new JDBCConnectionJNDI("jdbc/georepoMetaResource");
			
			// Check if data workspace already exists			
			String sql0 = "SELECT * FROM workspaceowners WHERE dataworkspace=?";
			PreparedStatement ps0 = jdbcMeta.prepareStatement(sql0);
			ps0.setString(1, dataWorkspace.getName());
			System.out.println(sql0);
			ResultSet rs0 = ps0.executeQuery();
			
			int dataWsCount = 0;
			while (rs0.next()) {
				dataWsCount++;
			}
			System.out.println("Data workspace (" + dataWorkspace.getName() + ") count: " + dataWsCount);
			// The IllegalStateException thrown here is caught below and replaced by a
			// RuntimeException without message, so callers see only the RuntimeException.
			if (dataWsCount >= 1) {
				throw new IllegalStateException(
						"ERROR: Inconsistencies in table workspaceowners found. One or multiple entries "
						+ "already exist for data workspace " + dataWorkspace + ".");
			}else if (dataWsCount < 1) {
				// Insert workspace
				String sql2 = "INSERT INTO workspaceowners (dataworkspace, createdby) VALUES (?,?)";
				System.out.println(sql2);
				PreparedStatement ps2 = jdbcMeta.prepareStatement(sql2);
				ps2.setString(1, dataWorkspace.getName());
				// The id from getId is bound with setInt here, while canUserCreateWorkspace binds
				// it with setLong.
				ps2.setInt(2, creatingUser.getId());
				ps2.execute();	
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException();
		} finally {
			if (jdbcMeta != null) {
				jdbcMeta.closeAll();
				jdbcMeta = null;
			}
		}
	}
	
	/**
	 * Links a diff workspace to its data workspace in workspaceowners. If exactly one row already
	 * names the diff workspace, the method returns without writing.
	 */
	public static void addDiffWorkspaceEntry(User creatingUser, Workspace dataWorkspace, Workspace diffWorkspace) {
		
		JDBCConnectionJNDI jdbcMeta = null;
		
		try {			
			jdbcMeta  = new JDBCConnectionJNDI("jdbc/georepoMetaResource");
			
			// Check if diff workspace already exists		
			String sql = "SELECT * FROM workspaceowners WHERE diffworkspace=?";
			PreparedStatement ps = jdbcMeta.prepareStatement(sql);
			ps.setString(1, diffWorkspace.getName());
			System.out.println(sql);
			ResultSet rs = ps.executeQuery();
			
			int diffCount = 0;
			while (rs.next()) {
				diffCount++;
			}
			System.out.println("Diff workspace (" + diffWorkspace.getName() + ") count: " + diffCount);
			if (diffCount == 1) {
				System.out.println(
						"WARNING: Cannot add entry for diff workspace to table workspaceowners. Relation for "
						+ "diffworkspace " + diffWorkspace.getName() + " already exists.");
				return;
			}
			
			
			// The branches below depend on how many rows name the data workspace: more than one
			// throws; exactly one gets its diffworkspace column set, replacing any previous value;
			// none gets a new row holding both names and the creator.
			String sql0 = "SELECT * FROM workspaceowners WHERE dataworkspace=?";
			System.out.println(sql0);
			PreparedStatement ps0 = jdbcMeta.prepareStatement(sql0);
			ps0.setString(1, dataWorkspace.getName());
			ResultSet rs0 = ps0.executeQuery();
			
			int dataWsCount = 0;
			while (rs0.next()) {
				dataWsCount++;
			}
			System.out.println("Data workspace (" + dataWorkspace.getName() + ") count: " + dataWsCount);
			if (dataWsCount > 1) {
				throw new IllegalStateException(
						"ERROR: Inconsistencies in table workspaceowners found. Multiple entries "
						+ "for data workspace " + dataWorkspace + " exist.");
			}else if (dataWsCount == 1) {
				// Update data workspace table entry with diff workspace name
				String sql1 = "UPDATE workspaceowners SET diffworkspace=? WHERE dataworkspace=?";
				System.out.println(sql1);
				PreparedStatement ps1 = jdbcMeta.prepareStatement(sql1);
				ps1.setString(1, diffWorkspace.getName());
				ps1.setString(2, dataWorkspace.getName());
				ps1.execute();
			}else {
				// Insert data workspace and diff workspace
				String sql2 = "INSERT INTO workspaceowners (dataworkspace, diffworkspace, createdby) VALUES (?,?,?)";
				System.out.println(sql2);
				PreparedStatement ps2 = jdbcMeta.prepareStatement(sql2);
				ps2.setString(1, dataWorkspace.getName());
				ps2.setString(2, diffWorkspace.getName());
				// The creator is recorded only when a new row is inserted. The update branch keeps
				// the existing createdby.
				ps2.setInt(3, creatingUser.getId());
				ps2.execute();	
			}			
			
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException();
		} finally {
			if (jdbcMeta != null) {
				jdbcMeta.closeAll();
				jdbcMeta = null;
			}
		}
	}
}
