package de.telderel.georepo.server;

import de.telderel.commons.jdbc.JDBCConnectionJNDI;
import de.telderel.georepo.server.db.PostgisInput;
import de.telderel.georepo.server.geoserver.GeoserverPostgisLayer;
import de.telderel.georepo.server.layer.GeometryType;
import de.telderel.georepo.server.tools.QueryCheck;

import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.ServletContext;

/** Creates and replaces georepo layers. */
public class GeorepoLayer {
   
   /** Creates a new layer in geoserver, a datasource in database and the table. 
    * @throws IOException */
   public String create(ServletContext context, String absFileName, String fileType, String layerTitle, int SRID, 
         String csvDelimiter, String workspace, boolean transactionSupport, String geoserverDataDir, 
         String[] optColumnHeaders, String[] optColumnTypes, GeometryType geometryType) throws IOException {
      // Tables are named by this prefix plus the generated datasets id.
      String tablePrefix = GeorepoDatasource.georepoDatasourcePrefix;
      String tableName = "";
      int layerId = -1;
      JDBCConnectionJNDI jdbcData = null;
      JDBCConnectionJNDI jdbcMeta = null;
      GeoserverPostgisLayer gsrvPgLayer = new GeoserverPostgisLayer(context);
      
      // Checked before any database work, so a duplicate title or an unknown workspace fails
      // without inserting a datasets row or a table.
      if (gsrvPgLayer.layerExists(layerTitle)) {
         throw new IOException("Layer name " + layerTitle + " already exists.");
      }
      if (!gsrvPgLayer.workspaceExists(gsrvPgLayer.getWorkspacesXML(), workspace)) {
         throw new IOException("Workspace " + workspace + " does not exist.");
      }
      
      try {
         jdbcData = new JDBCConnectionJNDI("jdbc/georepoDataResource");
         jdbcMeta = new JDBCConnectionJNDI("jdbc/georepoMetaResource");
         
         // Both connections commit only at the end, so a failure before that rolls back both the
         // datasets row and the new table. They are two separate transactions, committed one after
         // the other.
         jdbcData.setAutoCommit(false);
         jdbcMeta.setAutoCommit(false);
         
         
         //feature type is set after the layer is created in geoserver
         String featureTypePlaceholder = "";
         StringBuffer sqlBuf = new StringBuffer();
         sqlBuf.append("INSERT INTO datasets (workspace, featuretype, layer, fileType, srid, filename, inserted, geometrytype) ");
         sqlBuf.append(" VALUES (?, ?, ?, ?, ?, ?, timezone('utc'::text, now()),?) RETURNING id;");
         
         System.out.println(sqlBuf.toString());
         PreparedStatement ps = jdbcMeta.prepareStatement(sqlBuf.toString());
         
         ps.setString(1, workspace);
         // Stored as an empty string for now and set by the UPDATE below, once Geoserver returns
         // the real feature type name.
         ps.setString(2, featureTypePlaceholder);
         ps.setString(3, layerTitle);
         ps.setString(4, fileType == null ? "none" : fileType);//'none' for layers without file
         ps.setInt(5, SRID);
         // Only the base file name is stored. It is null for empty layers.
         ps.setString(6, absFileName == null ? null : new File(absFileName).getName());
         ps.setString(7, geometryType.name());
         
         // RETURNING id yields one row. If none comes back, layerId stays -1 and the table name
         // ends in -1.
         ResultSet rs = ps.executeQuery();
         while (rs.next()) {
            layerId = rs.getInt("id");
         }
         
         //create table e.g. if is shape or csv import
         tableName = tablePrefix + layerId;
         if (fileType == null ) {//empty layer: create structure only
            PostgisInput.structure2postgis(jdbcData, tableName, SRID, optColumnHeaders, optColumnTypes, geometryType);
         } else if (fileType.equals("csv")) {
            // An empty delimiter throws StringIndexOutOfBoundsException here, which is reported as
            // "Could not create datasource."
            char delimiter = csvDelimiter.charAt(0);//use first sign only
            // CSV data is always imported as POINT, whatever geometryType was passed.
            PostgisInput.csv2postgis(jdbcData, absFileName, tableName, delimiter, geoserverDataDir, SRID, optColumnTypes, GeometryType.POINT);
         } else if (fileType.equals("shp")) {
            //skip
         }
         
         //optimize jobs: index, constraints
         PostgisInput.optimize(jdbcData, tableName, null);

         jdbcData.commit();
         jdbcMeta.commit();

      } catch (Exception e) {
         e.printStackTrace();
         try {
            if (jdbcData != null) jdbcData.rollback();
            if (jdbcMeta != null) jdbcMeta.rollback();
         } catch (SQLException e1) {
            //skip
         }
         // The cause is only printed. Callers get this generic message.
         throw new IOException("Could not create datasource.");
      } finally {
         if (jdbcData != null) {jdbcData.closeAll(); jdbcData = null;}
         if (jdbcMeta != null) {jdbcMeta.closeAll(); jdbcMeta = null;}
      }
      
      //vacuum data
      JDBCConnectionJNDI jdbcDataV = null;
      try {
         // Runs after the commit on its own autocommit connection. A failure is only logged and
         // creation continues.
         jdbcDataV = new JDBCConnectionJNDI("jdbc/georepoDataResource");
         
         jdbcDataV.setAutoCommit(true);//VACUUM cannot run inside a transaction
         PostgisInput.vacuum(jdbcDataV, tableName);
         
      } catch (Exception e) {
         e.printStackTrace();
         System.out.println("VACUUM " + tableName + " failed.");
      } finally {
         if (jdbcDataV != null) {jdbcDataV.closeAll(); jdbcDataV = null;}
      }
      
      // Geoserver needs these database credentials to read the new table.
      gsrvPgLayer.setDbUserName(context.getInitParameter("dbUserLogin"));//cf. web.xml
      gsrvPgLayer.setDbUserPass(context.getInitParameter("dbUserPass"));//<context-param>
      String featureType = gsrvPgLayer.createNewLayer(workspace, layerTitle, tableName);
      
      // A failure here is only logged, and the feature type is still returned.
      try {
         jdbcMeta = new JDBCConnectionJNDI("jdbc/georepoMetaResource");
         String sql = "UPDATE datasets SET featuretype=? WHERE id=?;";
         System.out.println(sql);
         PreparedStatement ps = jdbcMeta.prepareStatement(sql);
         ps.setString(1, featureType);
         ps.setInt(2, layerId);
         ps.execute();
         
      } catch (Exception e) {
         e.printStackTrace();
         System.out.println("Updating feature type " + featureType + " failed.");
      } finally {
         if (jdbcMeta != null) {jdbcMeta.closeAll(); jdbcMeta = null;}
      }
      
      return featureType;
   }
   
   /** Creates a new table  in the database as a replacement for an existing table, 
    * copies in the data and replace the old table with the new.
    * 
    * Geoserver feature types should be recalculated finally.
    * 
    * @return name of the temporary table used for the import. */
   public static String replaceLayer(ServletContext context, String absFileName, int SRID, 
         String csvDelimiter, String[] optColumnTypes, int layerId) throws Exception {
      //TODO add id vs featuretype check to safeguard if id and featuretype doesn't equal provided id
      String tablePrefix = GeorepoDatasource.georepoDatasourcePrefix;
      // For example, layerId 7 imports into the prefix followed by 7_tmp, next to the live table.
      String tableNameNew = "";
      String tableNameCurrent = "";
      JDBCConnectionJNDI jdbcData = null;
      JDBCConnectionJNDI jdbcMeta = null;
      
      
      try {
         jdbcData = new JDBCConnectionJNDI("jdbc/georepoDataResource");
         
         tableNameCurrent = tablePrefix + layerId;
         tableNameNew = tableNameCurrent + "_tmp";
         
         //create table e.g. if is shape or csv import
         String fileType = GeorepoTools.getFileExtension(absFileName);
         // Only csv fills the new table. Any other extension leaves it uncreated, and the swap
         // below then fails.
         String geoserverDataDir = context.getInitParameter(GeorepoConstants.geoserverDataDir);
         if (fileType.equals("csv")) {
            char delimiter = csvDelimiter.charAt(0);//use first sign only
            PostgisInput.csv2postgis(jdbcData, absFileName, tableNameNew, delimiter, geoserverDataDir, SRID, optColumnTypes, GeometryType.POINT);
         } else if (fileType.equals("shp")) {
            //skip
         }

      } catch (Exception e) {
         e.printStackTrace();
         throw new Exception("Could not update datasource " + tableNameNew + ".");
      } finally {
         if (jdbcData != null) {jdbcData.closeAll(); jdbcData = null;}
      }
      
      //vacuum data
      JDBCConnectionJNDI jdbcDataV = null;
      try {
         jdbcDataV = new JDBCConnectionJNDI("jdbc/georepoDataResource");
         
         jdbcDataV.setAutoCommit(true);//VACUUM cannot run inside a transaction
         PostgisInput.vacuum(jdbcDataV, tableNameNew);
         
      } catch (Exception e) {
         e.printStackTrace();
         System.out.println("VACUUM " + tableNameNew + " failed.");
      } finally {
         if (jdbcDataV != null) {jdbcDataV.closeAll(); jdbcDataV = null;}
      }
      
      //swap tables, constraints and indexes on datasource
      try {
         
         // The names are concatenated into DDL below, so they are checked before any statement
         // runs.
         QueryCheck.checkTableName(tableNameCurrent);
         QueryCheck.checkTableName(tableNameNew);
         
         jdbcData = new JDBCConnectionJNDI("jdbc/georepoDataResource");
         jdbcData.setAutoCommit(false);
         
         String oldTableName = tableNameCurrent + "_old";
         
         StringBuilder sqlBuf = new StringBuilder();
         // The order is current to _old, new to current, then drop _old, all in one transaction.
         // IF EXISTS lets the swap proceed when no current table exists yet.
         sqlBuf.append("ALTER TABLE IF EXISTS " + tableNameCurrent + " RENAME TO " + oldTableName + ";");
         System.out.println(sqlBuf.toString());
         jdbcData.execute(sqlBuf.toString());
         
         sqlBuf = new StringBuilder();
         sqlBuf.append("ALTER TABLE " + tableNameNew + " RENAME TO " + tableNameCurrent + ";");
         System.out.println(sqlBuf.toString());
         jdbcData.execute(sqlBuf.toString());
         
         sqlBuf = new StringBuilder();
         sqlBuf.append("DROP TABLE IF EXISTS " + oldTableName + ";");
         System.out.println(sqlBuf.toString());
         jdbcData.execute(sqlBuf.toString());
         
         //optimize jobs: index, constraints
         PostgisInput.optimize(jdbcData, tableNameCurrent, null);

         // Commits the swap before the metadata update, so a failed update does not undo it.
         jdbcData.commit();
         
         //update meta data
         jdbcMeta = new JDBCConnectionJNDI("jdbc/georepoMetaResource");
         
         // Stores only the base name of the timestamped import copy.
         String sql = "UPDATE datasets SET filename=?, lastupdated=timezone('utc'::text, now()) WHERE id=?;";
         System.out.println(sql);
         PreparedStatement ps = jdbcMeta.prepareStatement(sql);
         ps.setString(1, new File(absFileName).getName());
         ps.setInt(2, layerId);
         ps.execute();

      } catch (Exception e) {
         e.printStackTrace();
         // The caller learns of the failure; a swap not yet committed is rolled back.
         if (jdbcData != null) jdbcData.rollback();
         System.out.println("Replacing " + tableNameCurrent + " with " + tableNameNew + " failed.");
         throw new Exception("Replacing " + tableNameCurrent + " with " + tableNameNew + " failed.", e);
      } finally {
         if (jdbcData != null) {jdbcData.closeAll(); jdbcData = null;}
         if (jdbcMeta != null) {jdbcMeta.closeAll(); jdbcMeta = null;}
      }
      
      // After a successful swap, no table carries this name any longer.
      return tableNameNew;
   }

}
