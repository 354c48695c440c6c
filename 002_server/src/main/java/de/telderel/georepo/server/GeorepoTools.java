package de.telderel.georepo.server;

import de.telderel.georepo.server.dto.GeoserverFeatureType;
import de.telderel.georepo.server.geoserver.GeoserverLayer;
import de.telderel.georepo.server.geoserver.GeoserverPostgisLayer;
import de.telderel.georepo.server.layer.GeometryType;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.Normalizer;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.servlet.ServletContext;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.RandomStringUtils;

/** Various tools. */
public class GeorepoTools {
   
   /** Imports a CSV file into Postgis and creates the layer.
    * 
    * @return name of new layer */
   public static String importGeoCSV(ServletContext context, String geoserverDataDir, 
         int srid, String delimiter, String csvFileName, String readableLayerName, 
         String workspace, String[] optColumnTypes) throws Exception {
      
      boolean transactionSupport = true;//currently mandatory
      
      if (delimiter == null) {
         delimiter = ";";
      }
      
      // More than one dot is rejected. For example, "a.b.csv" splits into 3 parts. The ".csv"
      // check is case-sensitive, so "x.CSV" is rejected.
      if (csvFileName == null || csvFileName.split("\\.").length > 2 || !csvFileName.endsWith(".csv")) {
         throw new IllegalArgumentException("File must be of type csv.");
      }
      
      if (readableLayerName == null) {
         throw new IllegalArgumentException("No layer name given.");
      }

      // Works on a timestamped copy in 000tmp. The uploaded file stays, and the copy is deleted
      // only when the import succeeds.
      String toCsvFilePath = copyFileToImportDir(geoserverDataDir, workspace, csvFileName);
      String fileType = getFileExtension(toCsvFilePath);

      if (fileType.equals("csv")) {
         //create layer, table and fill data
         GeorepoLayer l = new GeorepoLayer();
         // No column headers are passed. Geometry is always POINT.
         String featureType = l.create(context, toCsvFilePath, fileType, readableLayerName, srid, delimiter, workspace, transactionSupport, geoserverDataDir, null, optColumnTypes, GeometryType.POINT);
         
         //delete tmp import file
         Files.delete(Paths.get(toCsvFilePath));
         
         return featureType;
      } else {
         throw new IllegalArgumentException("Wrong file type " + fileType + ", csv expected.");
      }
   }
   
   /** Imports an empty layer without file as e.g. for mask generator.
    * @return name of new layer */
   public static String importEmptyLayer(ServletContext context,  int srid, String readableLayerName, String workspace, 
         String[] columnHeaders, String[] columnTypes, GeometryType geometryType) throws Exception {
      
      boolean transactionSupport = true;//currently mandatory
      
      if (readableLayerName == null) {
         throw new IllegalArgumentException("No layer name given.");
      }
      
      //import table layers structures
      GeorepoLayer l = new GeorepoLayer();
      // A null file name and file type make create build the table structure only.
      String featureType = l.create(context, null, null, readableLayerName, srid, null, workspace, transactionSupport, null, columnHeaders, columnTypes, geometryType);
      
      return featureType;
   }
   
   /** Replaces all data and db schema of a layer with the new version from a CSV specification file
    * and recalculates the feature type in Geoserver.
    * @param delimiter only the first char is used
    * 
    * @return response pointing to the replaced layer. */
   public static Response replaceGeoCSVLayer(ServletContext context, String geoserverDataDir, 
         int srid, String delimiter, String csvFileName, String workspace, String optColumnTypes, int layerId) throws Exception {
      
      if (delimiter == null) {
         delimiter = ";";
      }
      
      if (csvFileName == null || csvFileName.split("\\.").length > 2 || !csvFileName.endsWith(".csv")) {
         throw new IllegalArgumentException("File must be of type csv.");
      }

      String toCsvFilePath = copyFileToImportDir(geoserverDataDir, workspace, csvFileName);
      String fileType = getFileExtension(toCsvFilePath);
      

      if (fileType.equals("csv")) {
         //optColumnTypes: comma delimited string e.g.: varchar, varchar, varchar, timestamp
         System.out.println("optColumnTypes: " + optColumnTypes);
         // Splits on commas and trims the spaces around them. For example, "varchar ,
         // int,timestamp" gives [varchar, int, timestamp]. Without types every column is text.
         String[] columnTypes = optColumnTypes == null ? null : optColumnTypes.split("\\s*,\\s*");
         
         //import into temp table and swap with current table
         String tmpTableName = GeorepoLayer.replaceLayer(context,  toCsvFilePath, srid, delimiter, columnTypes, layerId);
         
         //recalculate attributes
         GeoserverPostgisLayer gsrvPgLayer = new GeoserverPostgisLayer(context);
         GeoserverLayer layer = new GeoserverLayer(context);
         GeorepoFeature f = new GeorepoFeature(layer.getGeoserverUrl(), layer.getHeaders(), layer.getGeoserverUser(), layer.getGeoserverPass());
         // The datasource is named per workspace, while feature types end in "_", the prefix and
         // the layer id.
         String datasource = GeorepoDatasource.georepoDatasourcePrefix + workspace;
         List<GeoserverFeatureType> featureTypes = f.getFeatureTypes(layer.getGeoserverRestUrl(), workspace, datasource);
         String featureTypeId = "_" + GeorepoDatasource.georepoDatasourcePrefix + layerId;
         String featureType = null;
         // Matches by suffix. When several names match, the last one wins.
         for (GeoserverFeatureType ft : featureTypes) {
            if (ft.getName().endsWith(featureTypeId)) {
               featureType = ft.getName();
            }
         }
         if (featureType == null) {
            throw new IOException("Feature type for layerId " + layerId + " not found.");
         }
         gsrvPgLayer.recalculateFeatureType(workspace, datasource, featureType);
         
         // The temporary copy remains if any earlier step throws.
         Files.delete(Paths.get(toCsvFilePath));
         
         // The URI is built from the temporary table name that replaceLayer returns.
         return Response.created(new URI(tmpTableName)).build();
      } else {
         throw new IllegalArgumentException("Wrong file type " + fileType + ", csv expected.");
      }

   }
   
   public static Response importShape(ServletContext context, String geoserverDataDir, 
         String sridAsString, String shpFileName, String readableLayerName, String[] optColumnTypes) throws IOException {
      
      throw new UnsupportedOperationException();
   }
   
   /** Copies an uploaded file to the temporary import directory.
    * @param csvFileName filename e.g. xyz.csv
    * 
    * @return absolute path of imported file */
   public static String copyFileToImportDir(String geoserverDataDir, String workspace, String csvFileName) throws IOException {
      
      // The workspace and the file name come from the caller, so both are checked against the
      // normalized paths below.
      String fromCsvFilePath = geoserverDataDir + "/data/" + workspace + "/upload/" + csvFileName;
      
      Path dataDir = Paths.get(geoserverDataDir + "/data/").normalize();
      Path uploadDir = Paths.get(geoserverDataDir + "/data/" + workspace + "/upload/").normalize();
      Path workspaceDir = uploadDir.getParent();
      // The workspace must resolve to exactly one directory under data. For example, "a/b" or ".."
      // is rejected because the upload directory's grandparent is then not data.
      if (workspaceDir == null || !"upload".equals(String.valueOf(uploadDir.getFileName()))
            || !dataDir.equals(workspaceDir.getParent())) {
         throw new IOException("Invalid workspace " + workspace + ".");
      }
      // Rejects names that leave the upload directory after normalizing, such as "../x.csv".
      if (!Paths.get(fromCsvFilePath).normalize().startsWith(uploadDir)) {
         throw new IOException("Invalid file name " + csvFileName + ".");
      }
      
      //copy import files with timestamped name
      String name = csvFileName.substring(0, csvFileName.lastIndexOf("."));
      String extension = csvFileName.substring(csvFileName.lastIndexOf("."), csvFileName.length());
      // For example, "quakes.csv" becomes "quakes_<millis>.csv". A copy made in the same
      // millisecond is overwritten.
      String toFile = name + "_" + System.currentTimeMillis() + extension;
      String toCsvFilePath = geoserverDataDir + "/data/000tmp/" + toFile;
      
      Files.createDirectories(Paths.get(toCsvFilePath).getParent());
      Files.copy(Paths.get(fromCsvFilePath), Paths.get(toCsvFilePath), StandardCopyOption.REPLACE_EXISTING);

      System.out.println("Copied input file " + fromCsvFilePath + " to import directory: " + toCsvFilePath);
      
      File csvFile = new File(toCsvFilePath);
      // The copy is made read-only for the owner and readable for all users. The setReadable
      // result is only printed.
      csvFile.setWritable(false);
      csvFile.setExecutable(false);
      boolean permissionUpdated = csvFile.setReadable(true, false);//tomcat, postgres, geoserver have to read file
      
      System.out.println("Import file permissions updated: " + permissionUpdated);
      System.out.println("Executable: " + csvFile.canExecute());
      System.out.println("Readable: " + csvFile.canRead());
      System.out.println("Writable: " + csvFile.canWrite());
      
      return toCsvFilePath;
   }
   
   /** Gets the lower-cased file extension.
    * 
    * @return file extension e.g. test.TXT = txt */
   public static String getFileExtension(String absFileName) {
      // Without a dot, the whole name is returned lowercased. "archive.tar.gz" gives "gz".
      return absFileName.substring(absFileName.lastIndexOf(".") + 1, absFileName.length()).toLowerCase();
   }
   
   /** Normalizes a string into simple lowercase ASCII characters (a-z0-9_). 
    *
    * @return  normalized simple string.
    * @throws IOException */
   public static String normalize(String input) throws IOException {
      
      String changed = input;
      

      //special signs to remove
      changed = changed.replaceAll("[.!?,/\"§$%&()=`´+~|<>*{};'#-]", "");
      
      changed = changed.replace(":", "_");
      
      changed = changed.replace(" ", "_");
      changed = changed.replace("\t", "_");
      changed = changed.replace("\n", "_");
      
      // Lowercasing comes first so that "Ö" becomes "ö" and then "oe". A fixed locale keeps the
      // result independent of the server's default locale.
      changed = changed.toLowerCase(Locale.ENGLISH);
      
      changed = changed.replace("ö", "oe");
      changed = changed.replace("ä", "ae");
      changed = changed.replace("ü", "ue");
      changed = changed.replace("ß", "ss");
      
      //separate ASCII signs and generic special chars
      changed = Normalizer.normalize(changed, Normalizer.Form.NFD);
      changed = changed.replaceAll("[^\\p{ASCII}]", "");// Replace any sequence of non ascii chars by nothing
      
      
      // An input made only of removed signs passes and returns an empty string.
      if (!isAlphaNumeric(changed)) {
         throw new IOException("String " + input + " could not be normalized correctly.");
      }

      return changed;
   }
   
   public static boolean isAlphaNumeric(String s) {
      // Underscore and the empty string both match.
      String pattern= "^[a-zA-Z0-9_]*$";
      return s.matches(pattern);
   }

   /** Creates a random string of alphanumeric characters. */
   public static String createAlphanumericString(int count) {
      // A count of 0 gives an empty string. A negative count throws IllegalArgumentException.
      return RandomStringUtils.randomAlphanumeric(count);
   }
   
   public static void main(String[] args) throws IOException {
      String line = "time,latitude,longitude,dep@th,mag,magType,nst,gap,dmin,rms,net,id,updated,place,type,horizontalError,depthError,magError,magNst,status,locationSource,magSource";
      // A limit of -1 keeps trailing empty fields.
      String[] headers = line.split(",", -1);
      
      String[] newHeaders = new String[headers.length];
      
      System.out.println("Replacing headers:\n" + Arrays.toString(headers));
      
      int i = 0;
      for (String header : headers) {
         header = header.replace("@", "");
         header = header.replace(":", "_");
         
         //swap latitude and longitude names
         header = header.replace("longitude", "lat");
         header = header.replace("latitude", "lon");
         
         newHeaders[i] = header;
         i++;
      }
      
      System.out.println("With:\n" + Arrays.toString(newHeaders));
   }
}
