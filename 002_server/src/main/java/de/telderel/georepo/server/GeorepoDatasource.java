package de.telderel.georepo.server;

/** Names of the georepo data sources (layer tables) in the data database. */
public class GeorepoDatasource {

   /** prefix of every layer table: gd_&lt;id&gt; */
   public static final String georepoDatasourcePrefix = "gd_";
}
