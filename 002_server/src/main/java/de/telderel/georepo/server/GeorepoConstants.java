package de.telderel.georepo.server;

import java.util.Arrays;
import java.util.List;

/** Geo-repository constants. */
public class GeorepoConstants {
   
   public static final String GRPFIDCOLUMN = "grpfid";//own PK
   public static final String GFIDCOLUMN = "gfid";//geoserver or other external system id
   public static final String GEOMETRYCOLUMN = "the_geom";//geometry column name
   public static final String INSERTEDBYCOLUMN = "insertedby";//added by authenticated user
   public static final String INSERTEDATCOLUMN = "insertedat";//insert timestamp
   public static final String GRPSTATUSCOLUMN = "grpstatus";//last georepository status
   
   public static final String DEFAULTSCHEMA = "public";//public schema in database
   public static final String WORKSPACEPREFIX = "ws";//prefix for workspaces in geoserver/database
   
   /**
    * Fixed-size list backed by the array, so add or remove calls throw
    * UnsupportedOperationException.
    */
   public static final List<String> ALLOWEDUPDATESTATI = Arrays.asList(new String[]{"n", "m", "d"});//status names for feature updates: new, modified, deleted
   
   /**
    * Held as a String, while the import methods take the SRID as an int, so compare only after
    * converting one side.
    */
   public static final String allowedSRID = "4326";//default SRID
   
   /** table suffix for authorization */
   public static String authTableSuffix = "_auth";
   
   /** table suffix for diffs */
   public static String diffTableSuffix = "_diff";
   
   /** view suffix for authorization of diffs */
   public static String diffAuthTableSuffix = "_diff_auth";

   /** param name in web.xml */
   public static String geoserverDataDir = "GEOSERVER_DATA_DIR";
}
