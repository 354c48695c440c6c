// Stand-in for the maker's library de.telderel.commons (not available): one JDBC connection from a JNDI data source.
package de.telderel.commons.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

public class JDBCConnectionJNDI {

    private final Connection connection;
    private final List<Statement> statements = new ArrayList<>();

    /** Looks up the javax.sql.DataSource bound at java:comp/env/&lt;jndiName&gt;; autocommit is on until set. */
    public JDBCConnectionJNDI(String jndiName) throws SQLException {
        try {
            DataSource ds = (DataSource) new InitialContext().lookup("java:comp/env/" + jndiName);
            connection = ds.getConnection();
            connection.setAutoCommit(true);
        } catch (NamingException e) {
            throw new SQLException("No data source at java:comp/env/" + jndiName, e);
        }
    }

    public PreparedStatement prepareStatement(String sql) throws SQLException {
        return track(connection.prepareStatement(sql));
    }

    public boolean execute(String sql) throws SQLException {
        return track(connection.createStatement()).execute(sql);
    }

    public ResultSet executeQuery(String sql) throws SQLException {
        return track(connection.createStatement()).executeQuery(sql);
    }

    public ResultSet executePreparedQuery(PreparedStatement ps) throws SQLException {
        return ps.executeQuery();
    }

    public int executePreparedUpdate(PreparedStatement ps) throws SQLException {
        return ps.executeUpdate();
    }

    public void setAutoCommit(boolean autoCommit) throws SQLException {
        connection.setAutoCommit(autoCommit);
    }

    public boolean getAutoCommit() throws SQLException {
        return connection.getAutoCommit();
    }

    public void commit() throws SQLException {
        connection.commit();
    }

    public void rollback() throws SQLException {
        connection.rollback();
    }

    /** Closes all statements and the connection; an open transaction is rolled back. Never throws. */
    public void closeAll() {
        for (Statement s : statements) {
            try { s.close(); } catch (SQLException ignored) { }
        }
        statements.clear();
        try {
            if (!connection.isClosed() && !connection.getAutoCommit()) connection.rollback();
        } catch (SQLException ignored) { }
        try { connection.close(); } catch (SQLException ignored) { }
    }

    private <S extends Statement> S track(S s) {
        statements.add(s);
        return s;
    }
}
