/*
 * Static checks on identifier strings that throw IllegalArgumentException when a value is rejected
 * and return nothing when it passes.
 */
package de.telderel.georepo.server.tools;

import de.telderel.georepo.server.GeorepoConstants;

import org.apache.commons.lang3.StringUtils;

public class QueryCheck {
    
    public static void checkTableName(String tableName) {
        // Rejects null, empty, any whitespace, a semicolon or an asterisk, so "my table" fails on
        // the space.
        if (tableName == null || tableName.isEmpty() || StringUtils.containsWhitespace(tableName) 
                || tableName.contains(";") || tableName.contains("*")) {
            throw new IllegalArgumentException("Table name "+tableName+" is not supported as a table name.");
        }
    }

    public static void checkDiffTableName(String tableName) {
        // Only requires the suffix to appear somewhere in the name; none of the checkTableName
        // tests are applied here.
        if (tableName == null || tableName.isEmpty() || !tableName.contains(GeorepoConstants.diffTableSuffix)) {
            throw new IllegalArgumentException("Table name "+tableName+" is not supported as a diff table name.");
        }
    }
    
    public static void checkColumnName(String userColumnName) {
        // Empty names and whitespace pass; only null, ";" and "*" are rejected.
        if (userColumnName == null || userColumnName.contains(";") || userColumnName.contains("*")) {
            throw new IllegalArgumentException("Table name "+userColumnName+" is not supported as a column name.");
        }
    }
}
