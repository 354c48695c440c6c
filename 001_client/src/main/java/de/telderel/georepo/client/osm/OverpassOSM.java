package de.telderel.georepo.client.osm;

import de.telderel.commons.BBoxTools;
import de.telderel.commons.dto.BBox;
import de.telderel.commons.http.URLResponse;
import de.telderel.commons.ws.http.HttpMethod;
import de.telderel.commons.ws.http.HttpURLClient;
import de.telderel.georepo.client.UI;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

/**
 * This class implements the access to the osm overpass api and the GeoRepo
 *
 */

public class OverpassOSM {
	// overpass writes its csv with overpassCSVDelimiter; it is rewritten with csvDelimiter, where every " in a value
	// is doubled and values containing csvDelimiter or " are enclosed in ".
    private static String overpassCSVDelimiter = "-;;-";
    private static String csvDelimiter = ";";

	public static InputStream getOverpassDataCSV(String osmType, BBox optBbox, String optAreaName) throws Exception{
		System.out.println("osmtype: " + osmType);
		if(!osmType.contains("=")){
			throw new IllegalArgumentException("Unknown osm type " + osmType + ". Use something similar to 'emergency=fire_hydrant'.");
		}
		
		String overpassQuery ="";
		String fieldNames = "emergency, \"fire_hydrant:diameter\", \"fire_hydrant:position\", \"fire_hydrant:type\", ref, text, note, source, fixme";
		if(optBbox!=null){
			//query example: [out:csv(name, ::id, ::lat, ::lon)];node [amenity=postbox](48.0678, 11.3386, 48.1533, 11.7180); out;  
			overpassQuery = "[out:csv(::type, ::id, ::lat, ::lon, " + fieldNames + "; \"true\"; \"" + overpassCSVDelimiter + "\")];node [" + osmType + "] (" + BBoxTools.toString(optBbox, BBoxTools.AxisOrder.Y_X) +");out;";
		}else if(optAreaName!=null){
			overpassQuery = "[out:csv(::type, ::id, ::lat, ::lon, " + fieldNames + "; \"true\"; \"" + overpassCSVDelimiter + "\")]"
					+ ";area[\"name\"=\""+optAreaName+"\"]->.boundaryarea;(node(area.boundaryarea)[" + osmType + "];);out;";
		}else{
			throw new IllegalArgumentException("One of bbox or areaName must be specified as parameters.");
		}
			
		return getOverpass(overpassQuery);
	}
	
	public static InputStream getOverpass(String overpassQLQuery) throws Exception {
		final String overpassUrl = "http://overpass-api.de/api/interpreter";
		System.out.println("Getting data from " + overpassUrl + " by query:\n" + overpassQLQuery);
		URLResponse response = HttpURLClient.sendRequest(overpassUrl, null, null, overpassQLQuery, HttpMethod.POST, null, null,  null, false, true);
		return response.getResponseStream();
    }
    
	public static URLResponse callGeorepo(String url, Map<String, String> queryParams, String user, String pass) throws Exception {
		
		System.out.println("Calling georepo api:\n" + url);
		return HttpURLClient.sendRequest(url, queryParams, null, null, HttpMethod.POST, "text/plain", user, pass, false, false);
    }
    
    public static void main(String[] args) throws Exception {
    	
    	
    }

    
    public static Response createOSMLayer(
    		SecurityContext sec, 
    		ServletContext ctx,
    		String layerTitle,
    		String optColumnTypes,
    		String workspace,
    		String areaName,
    		BBox optBbox,
    		String osmType) throws Exception{
    	
        try {
        	// get data from overpass api
        	File overpassFile = getFreshOverpassFile(ctx, workspace, areaName, osmType, optBbox);
        	// Filling import file with data from overpass
        	System.out.println("Importing overpass file... ");
        	String georepoUrl = ctx.getInitParameter("GEOREPO_URL") + "/georepo-server/api/workspaces/"+workspace+"/layers";
    		Map<String, String> queryparams = new HashMap<String, String>();
    		queryparams.put("srid", "4326");
    		queryparams.put("delimiter", ";");
    		queryparams.put("filename", overpassFile.getName());
    		queryparams.put("layername", layerTitle);
    		queryparams.put("filetype", "geocsv");
    		queryparams.put("columntypes", optColumnTypes);
    		URLResponse response = callGeorepo(georepoUrl, queryparams, ctx.getInitParameter("OSM_CLIENT_USER"), ctx.getInitParameter("OSM_CLIENT_USER_PASS"));
    		System.out.println("Importing overpass file finished... ");
    		// clean
    		if(response.getStatusCode()/100 <3 && response.getStatusCode()/100>1){
    			Files.delete(overpassFile.toPath());
    			System.out.println("Removed overpass input file successfully... ");
    		} else {
    			return Response.status(response.getStatusCode()).entity(response.getResponseBody()).build();
    		}
        } catch (Exception e) {
            e.printStackTrace();
        	return Response.serverError().entity(e.getMessage()).build();
        }
        return Response.ok().build();

	}

    public static Response updateOSMLayer(
    		ServletContext ctx, 
    		String workspace,
    		String areaName,
    		String osmType,
    		int layerId,
    		String optColumnTypes,
    		BBox optBbox,
    		String optOverpassFileName) throws Exception{
        try {
        	System.out.println("Getting overpass data... ");
        	//get data from overpass api
        	File overpassFile = getOverpassFile(ctx, workspace, areaName, osmType, optBbox, optOverpassFileName);

        	//update import file with data from overpass
        	System.out.println("Importing overpass file... " + overpassFile.getName());
        	String georepoUrl = ctx.getInitParameter("GEOREPO_URL") + "/georepo-server/api/workspaces/"+workspace+"/layers/" + UI.DATASOURCE_PREFIX + layerId + "/update";
        	Map<String, String> queryparams = new HashMap<String, String>();
        	queryparams.put("srid", "4326");
        	queryparams.put("delimiter", ";");
        	queryparams.put("filename", overpassFile.getName());
        	queryparams.put("filetype", "geocsv");
        	queryparams.put("columntypes", optColumnTypes);		
    		URLResponse response = callGeorepo(georepoUrl, queryparams, ctx.getInitParameter("OSM_CLIENT_USER"), ctx.getInitParameter("OSM_CLIENT_USER_PASS"));
    		System.out.println("Updating datasource finished... ");
    		// clean
    		if(response.getStatusCode()/100 <3 && response.getStatusCode()/100>1){
    			Files.delete(overpassFile.toPath());
    			System.out.println("Removed overpass input file successfully... ");
    		} else {
    			return Response.status(response.getStatusCode()).entity(response.getResponseBody()).build();
    		}
        	System.out.println("Done!");
        } catch (Exception e) {
            e.printStackTrace();
        	return Response.serverError().entity(e.getMessage()).build();
        }
    	return Response.ok().build();
        
    }
    
    
    // if no optExistingOverpassFileName is available the method creates a new one at the GeoServer folder
    private static File getOverpassFile( ServletContext ctx, String workspace, String optAreaName, String osmType, BBox optBbox, String optExistingOverpassFileName) throws Exception {
    	
    	if(optExistingOverpassFileName == null){
    		return getFreshOverpassFile(ctx, workspace, optAreaName, osmType, optBbox);
    	}else{
    		// only the plain file name is used, so the file stays inside the upload folder
    		File f = new File(ctx.getInitParameter("GEOSERVER_DATA_DIR")+"/data/"+workspace+"/upload/"+new File(optExistingOverpassFileName).getName());
    		cleanOverpassFile(f);
        	return f;
    	}
    }
    
    private static File getFreshOverpassFile( ServletContext ctx, String workspace, String optAreaName, String osmType, BBox optBbox) throws Exception {
    	InputStream in = null;
    	File overpassFile = null;
    	try {
			in = getOverpassDataCSV(osmType, optBbox, optAreaName);
			if(in == null)	throw new IOException("Overpass input file is null");
			// Filling import file with data from overpass
			System.out.println("Saving data from overpass api to file... ");
			overpassFile =  new File(ctx.getInitParameter("GEOSERVER_DATA_DIR") + "/data/"+workspace+"/upload/" + "overpass_tmp_" + System.currentTimeMillis() + ".csv");
			overpassFile.getParentFile().mkdirs();
			Files.copy(in, overpassFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			cleanOverpassFile(overpassFile);
    	} finally {
    	    if(in != null) in.close();
    	}
    	return overpassFile;
    }
    
    
    
    /**
     *  A newly downloaded overpass file has headers like "@type" and values separated by the delimiter -;;-.
     *  This causes problems when uploading to georepo. So "@" is removed and ":" replaced with "_" in the header line.
     *  Each " in a value is replaced with "", every value containing the csv delimiter or " is encapsulated with "
     *  and finally the line is written with the csv delimiter instead of the overpass delimiter.
     */
    
    public static void cleanOverpassFile( File csvFile) throws IOException{
    	
        String line = "";
        BufferedReader br = null;
        BufferedWriter bw = null;
        String csvFileName = csvFile.getName();
        String name = csvFileName.substring(0, csvFileName.lastIndexOf("."));
        String extension = csvFileName.substring(csvFileName.lastIndexOf("."), csvFileName.length());
        File outFile = new File(csvFile.getParent() + "/" + name  + "_tmp" + extension); //updated csv
        
        System.out.println("creating tmp file : " + outFile);
        try {
           br = new BufferedReader(new InputStreamReader(new FileInputStream(csvFile), "utf-8"));
           bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outFile), "utf-8"));
           
           int cnt = 0;
           while ((line = br.readLine()) != null) {

	              if(cnt == 0){
	            	  System.out.println("Replacing header line:\n" + line);
	            	  line = line.replace("@", "");
	            	  line = line.replace(":", "_");
	              }
              // a line without the overpass delimiter was cleaned before (a stored file given again) and stays as it is
              if (!line.contains(overpassCSVDelimiter)) {
                  bw.write(line + "\n");
                  cnt++;
                  continue;
              }
              // use csv delimiter
              String[] splits = line.split(overpassCSVDelimiter, -1);
              line = "";
              for(int j = 0; j < splits.length; j++){
            	  // escape values containing the csv delimiter
            	  String s = splits[j];
            	  //replace every " with "" and encapsulate all values, which contain the csvDelimiter or ", between "" 
            	  s = s.contains("\"") ? s.replace("\"", "\"\"") : s;
            	  s = s.contains(csvDelimiter) || s.contains("\"") ? "\"" + s + "\"" : s;
            	  splits[j] = s;
            	  line = line + (j==0 ? s : (csvDelimiter + s));
              }
              
	          if(cnt == 0){
	            	  System.out.println("With:\n" + line);
	          }
              bw.write(line + "\n");
              cnt++;
           }

        } catch (Exception e) {
           e.printStackTrace();
           throw new IOException("Cleaning overpass file " + csvFile.getName() + " failed.", e);
        } finally {
         	System.out.println("goin to finally");
         	if (br != null) br.close();
         	if (bw != null) bw.close();
         }
        // replace content of file
        Files.copy(outFile.toPath(), csvFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        Files.delete(outFile.toPath());
        System.out.println("OK");
    }
    
    // only removes "@" from the header line
    public static void cleanOverpassFileHeader( File csvFile) throws IOException{
    	  
    	  List<String> fileContent = new ArrayList<>(Files.readAllLines(csvFile.toPath(), StandardCharsets.UTF_8));
    	  System.out.println("Replacing header line:");
    	  System.out.println(fileContent.get(0));
    	  fileContent.set(0, fileContent.get(0).replace("@", ""));
    	  System.out.println("With: ");
    	  System.out.println(fileContent.get(0));
    	  Files.write(csvFile.toPath(), fileContent, StandardCharsets.UTF_8);  
    	  System.out.println("Overpass file cleaned.");
    	  
    }
    
    
}
