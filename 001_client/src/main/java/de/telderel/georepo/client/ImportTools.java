/*
 * Turns a CSV source into a georepo layer. The file is either downloaded into, or taken from, the
 * workspace upload folder under GEOSERVER_DATA_DIR, then rewritten in place and announced to
 * georepo by file name. createCSVLayer and updateCSVLayer share one flow: get the file, clean it,
 * POST query parameters naming it, and delete the local file only after a 2xx reply. Cleaning
 * rewrites headers and rows into the fixed delimiter wantedCSVDelimiter, and that same value is
 * sent to georepo so both sides agree on the format. Failures inside the two entry points become a
 * 500 response carrying the exception message.
 */
package de.telderel.georepo.client;

import com.csvreader.CsvReader;

import de.telderel.commons.http.URLResponse;
import de.telderel.commons.ws.http.HttpMethod;
import de.telderel.commons.ws.http.HttpURLClient;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.ws.rs.core.Response;

public class ImportTools {

	/**
	 * Delimiter that every cleaned file is written with; the same value is sent as the delimiter
	 * query parameter.
	 */
	private static String wantedCSVDelimiter = ";";

	/**
	 * Builds a new layer from a downloaded CSV. Column types are split on commas with optional
	 * whitespace around them, e.g. "integer , text" gives [integer, text], while a null string
	 * leaves the list null. Only the file name is sent to georepo, with srid fixed at 4326 and
	 * file type geocsv, so the file must stay in place until georepo answers.
	 */
	public static Response createCSVLayer(ServletContext ctx, String layerTitle, String optColumnTypes, String workspace, String remoteCSVUrl, String usedCSVDelimiter, String decimalSep, String thousandsSep, String optLongitudeName, String optLatitudeName, boolean approved, String keepRowColumnName, String keepRowColumnValue) throws Exception {
		try{
			List<String> columnTypes = optColumnTypes==null? null :Arrays.asList(optColumnTypes.split("\\s*,\\s*"));
			File csvFile = getFreshCSVFile(ctx,workspace, remoteCSVUrl, usedCSVDelimiter,wantedCSVDelimiter, columnTypes, decimalSep, thousandsSep, optLongitudeName, optLatitudeName, approved, keepRowColumnName, keepRowColumnValue);

			System.out.println("Importing csv file... ");

			String georepoUrl = ctx.getInitParameter("GEOREPO_URL")+"/georepo-server/api/workspaces/"+workspace+"/layers";
			Map<String, String> queryparams = new HashMap<>();
			queryparams.put("srid", "4326");
			queryparams.put("delimiter", wantedCSVDelimiter);
			queryparams.put("filename", csvFile.getName());
			queryparams.put("layername", layerTitle);
			queryparams.put("filetype", "geocsv");
			queryparams.put("columntypes", optColumnTypes);
			URLResponse response = callGeorepo(georepoUrl,
					queryparams,
					ctx.getInitParameter("OSM_CLIENT_USER"),
					ctx.getInitParameter("OSM_CLIENT_USER_PASS"),
					HttpMethod.POST);

			System.out.println("Importing csv file finished... ");

			// On a non-2xx reply the cleaned file is kept, and georepo's status and body are
			// relayed to the caller.
			if(response.getStatusCode() >= 200 && response.getStatusCode() < 300){
				Files.delete(csvFile.toPath());
				System.out.println("Removed csv input file successfully... ");
			}else{
				return Response.status(response.getStatusCode()).entity(response.getResponseBody()).build();
			}
		}catch(Exception e){
			e.printStackTrace();
			return Response.serverError().entity(e.getMessage()).build();
		}
		return Response.ok().build();
	}

	/**
	 * Replaces the data of layer layerId. optColumnTypes must be non-null here, since it is split
	 * without a null check; the API layer enforces that. A local file name takes precedence over a
	 * remote URL, and the approved flag matters only on the remote path.
	 */
	public static Response updateCSVLayer(ServletContext ctx, String workspace, int layerId, String optColumnTypes, String remoteCSVUrl, String localCSVName, String usedCSVDelimiter, String decimalSep, String thousandsSep, String optLongitudeName, String optLatitudeName, boolean approved, String keepRowColumnName, String keepRowColumnValue) throws Exception {
		try {
			List<String> columnTypes = Arrays.asList(optColumnTypes.split("\\s*,\\s*"));

			File csvFile = null;
			if(localCSVName != null){
				csvFile = getExistingCSVFile(ctx,workspace,localCSVName,usedCSVDelimiter,wantedCSVDelimiter,columnTypes,decimalSep, thousandsSep, optLongitudeName, optLatitudeName, keepRowColumnName, keepRowColumnValue);
			}else if(remoteCSVUrl != null){
				csvFile = getFreshCSVFile(ctx,workspace, remoteCSVUrl,usedCSVDelimiter,wantedCSVDelimiter,columnTypes, decimalSep, thousandsSep, optLongitudeName, optLatitudeName, approved, keepRowColumnName, keepRowColumnValue);
			}else{
				throw new IllegalArgumentException("Either remoteCSVUrl or localCSVName must be given.");
			}

			System.out.println("Importing csv file... "+csvFile.getName());

			// Unlike createCSVLayer, no layername is sent; the layer is addressed in the path by
			// UI.DATASOURCE_PREFIX followed by the numeric id.
			String georepoUrl = ctx.getInitParameter("GEOREPO_URL")+"/georepo-server/api/workspaces/"+workspace+"/layers/"+UI.DATASOURCE_PREFIX+layerId+"/update";
			Map<String, String> queryparams = new HashMap<>();
			queryparams.put("srid", "4326");
			queryparams.put("delimiter", wantedCSVDelimiter);
			queryparams.put("filename", csvFile.getName());
			queryparams.put("filetype", "geocsv");
			queryparams.put("columntypes", optColumnTypes);
			URLResponse response = callGeorepo(georepoUrl,
					queryparams,
					ctx.getInitParameter("OSM_CLIENT_USER"),
					ctx.getInitParameter("OSM_CLIENT_USER_PASS"),
					HttpMethod.POST);

			System.out.println("Updating datasource finished... ");

			// After success the file is deleted, even when it was an existing upload named by
			// localCSVName.
			if(response.getStatusCode() >= 200 && response.getStatusCode() < 300){
				Files.delete(csvFile.toPath());
				System.out.println("Removed csv input file successfully... ");
			}else{
				return Response.status(response.getStatusCode()).entity(response.getResponseBody()).build();
			}

			System.out.println("Done!");

		} catch (Exception e) {
			e.printStackTrace();
			return Response.serverError().entity(e.getMessage()).build();
		}
		return Response.ok().build();
	}



	/**
	 * Downloads the CSV into a timestamped file in the workspace upload folder and cleans it. The
	 * URL must end with ".csv" unless the caller marks it approved.
	 */
	private static File getFreshCSVFile(ServletContext ctx,String workspace, String remoteCSVUrl, String fromDelimiter, String toDelimiter, List<String> columnTypes, String decimalSep, String thousandsSep, String optLongitudeName, String optLatitudeName, boolean approved, String keepRowColumnName, String keepRowColumnValue) throws Exception{

		InputStream in = null;
		File csvFile = null;
		try{



			if(!remoteCSVUrl.endsWith(".csv") && !approved){
				throw new IllegalArgumentException("Remote URL to CSV file must end with \".csv\".");
			}

			System.out.println("Getting data from "+remoteCSVUrl+".");

			// The https flag passed here is derived from the URL's scheme prefix.
			URLResponse response = HttpURLClient.sendRequest(remoteCSVUrl, null, null, null, HttpMethod.GET, null, null, null, remoteCSVUrl.startsWith("https"), true);
			in = response.getResponseStream();


			if(in == null){
				throw new IOException("CSV input file is null");
			}

			System.out.println("Saving CSV data to file... ");

			// The file name carries the current time in milliseconds, e.g.
			// remote_csv_<millis>.csv.
			csvFile = getUploadFile(ctx, workspace, "remote_csv_"+System.currentTimeMillis()+".csv");
			// mkdirs creates the workspace upload folder if needed, and also an empty directory at
			// the file path itself. Files.copy with REPLACE_EXISTING then replaces that empty
			// directory with the downloaded file.
			csvFile.mkdirs();
			Files.copy(in, csvFile.toPath(), StandardCopyOption.REPLACE_EXISTING);

			cleanCSVFile(csvFile,fromDelimiter,toDelimiter, columnTypes, decimalSep, thousandsSep, optLongitudeName, optLatitudeName, keepRowColumnName, keepRowColumnValue);
		}finally{
			// The download stream is closed whether or not saving and cleaning succeeded.
			if(in != null){
				in.close();
			}
		}
		return csvFile;
	}

	/**
	 * Cleans a file already present in the workspace upload folder, in place; nothing is
	 * downloaded.
	 */
	private static File getExistingCSVFile(ServletContext ctx, String workspace, String fileName, String fromDelimiter, String toDelimiter, List<String> columnTypes, String decimalSep, String thousandsSep, String optLongitudeName, String optLatitudeName, String keepRowColumnName, String keepRowColumnValue) throws Exception {

		System.out.println("Getting already existing CSV file... ");

		File csvFile = getUploadFile(ctx, workspace, fileName);

		cleanCSVFile(csvFile,fromDelimiter,toDelimiter, columnTypes, decimalSep, thousandsSep, optLongitudeName, optLatitudeName, keepRowColumnName, keepRowColumnValue);

		return csvFile;
	}

	/**
	 * Resolves workspace/upload/fileName under the data directory and compares canonical paths.
	 * The upload folder must lie strictly inside the data directory, and the file strictly inside
	 * the upload folder. A workspace like "../other" or a file name like "../x.csv" resolves
	 * outside its parent and throws IllegalArgumentException.
	 */
	private static File getUploadFile(ServletContext ctx, String workspace, String fileName) throws IOException {
		String dataDir = ctx.getInitParameter("GEOSERVER_DATA_DIR")+"/data/";
		File file = new File(dataDir+workspace+"/upload/"+fileName);
		Path base = new File(dataDir).getCanonicalFile().toPath();
		Path upload = new File(dataDir+workspace+"/upload/").getCanonicalFile().toPath();
		Path target = file.getCanonicalFile().toPath();
		if(upload.equals(base) || !upload.startsWith(base) || target.equals(upload) || !target.startsWith(upload)){
			throw new IllegalArgumentException("Invalid workspace or file name.");
		}
		return file;
	}

	/**
	 * Rewrites csvFile in place: headers are renamed, rows are re-delimited and optionally
	 * filtered, and the result goes to a _tmp sibling that is then copied over the original and
	 * deleted. Blank separators count as absent, and any separator other than '.' or ',' throws
	 * before the file is opened.
	 */
	public static void cleanCSVFile(File csvFile, String fromDelimiter, String toDelimiter, List<String> columnTypes, String decimalSep, String thousandsSep, String optLongitudeName, String optLatitudeName, String keepRowColumnName, String keepRowColumnValue) throws IOException {

		if(decimalSep != null && decimalSep.trim().equals("")){
			decimalSep = null;
		}
		if(decimalSep != null && (!decimalSep.equals(".") && !decimalSep.equals(","))){
			throw new IOException("Supported decimal separator for numbers is '.' or ','.");
		}
		if(thousandsSep != null && thousandsSep.trim().equals("")){
			thousandsSep = null;
		}
		if(thousandsSep != null && (!thousandsSep.equals(".") && !thousandsSep.equals(","))){
			throw new IOException("Supported thousands separator for numbers is '.' or ','.");
		}

		CsvReader r = null;
		BufferedWriter bw = null;
		String csvFileName = csvFile.getName();
		// The file name must contain a dot; e.g. remote_csv_5.csv gives the temp file
		// remote_csv_5_tmp.csv, while a name without a dot makes substring throw.
		String name = csvFileName.substring(0,csvFileName.lastIndexOf("."));
		String extension = csvFileName.substring(csvFileName.lastIndexOf("."),csvFileName.length());
		File outFile = new File(csvFile.getParent()+"/"+name+"_tmp"+extension);
		System.out.println("creating tmp file: "+outFile);
		try{
			// Only the first character of the source delimiter is used, and input is read as
			// UTF-8; empty records are skipped and fields are trimmed.
			r = new CsvReader(csvFile.getAbsolutePath(), fromDelimiter.charAt(0), StandardCharsets.UTF_8);
			r.readHeaders();
			r.setSkipEmptyRecords(true);
			r.setTrimWhitespace(true);

			bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outFile),"utf-8"));

			
			System.out.println("Column types: "+columnTypes);
			String[] headers = r.getHeaders();
			String[] newHeaders = new String[headers.length];
			System.out.println("Replacing headers:\n"+Arrays.toString(headers));
			Integer keepRowColumnIndex = null;
			int i=0;
			for (String header : headers) {
				// The filter column is matched against the raw header, before the renaming below.
				if(header.equals(keepRowColumnName)){
					keepRowColumnIndex = i;
				}
				// Renaming runs before the lat/lon match, so the given coordinate names must be in
				// renamed form. For example, header "geo:lat" matches optLatitudeName "geo_lat"
				// and becomes "lat".
				header = header.replace("@", "");
				header = header.replace(":", "_");
				if(optLatitudeName != null && !optLatitudeName.isEmpty()){
					header = header.equals(optLatitudeName) ? "lat" : header;
				}
				if(optLongitudeName != null && !optLongitudeName.isEmpty()){
					header = header.equals(optLongitudeName) ? "lon" : header;
				}
				newHeaders[i] = header;
				i++;
			}
			System.out.println("With:\n"+Arrays.toString(newHeaders));
			// Headers are joined with the target delimiter and written unquoted.
			StringBuilder sb = new StringBuilder();
			int x = 0;
			for (String s : newHeaders) {
				if(x==0){
					sb.append(s);
				}else {
					sb.append(toDelimiter + s);
				}
				x++;
			}
			bw.write(sb.toString()+"\n");

			String line;
			// cleanRow returns null for filtered-out rows, and those rows are left out.
			while (r.readRecord()) {
				line = cleanRow(r.getValues(),toDelimiter,columnTypes,thousandsSep,keepRowColumnIndex,keepRowColumnValue);

				if(line != null){
					bw.write(line+"\n");
				}
			}
		}finally{
			System.out.println("goin to finally");
			if(r != null){
				r.close();
			}
			if(bw != null){
				bw.close();
			}
		}

		// The copy and delete run only when reading and writing finished without an exception. The
		// finally block closes both files first, so the temp file is complete before it is copied.
		Files.copy(outFile.toPath(), csvFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		Files.delete(outFile.toPath());

		System.out.println("\n\nCleaning CSV file DONE.\n\n");
	}
	
	

	/**
	 * Joins one record with toDelimiter, wrapping a value in double quotes when it contains the
	 * delimiter. It returns null as soon as the filter column differs from keepRowColumnValue, so
	 * a null keepRowColumnValue drops every row once a filter column was found. When columnTypes
	 * is given, it needs an entry for each value index.
	 */
	private static String cleanRow(String[] values, String toDelimiter, List<String> columnTypes, String thousandsSep, Integer keepRowColumnIndex, String keepRowColumnValue) {
		String line = "";

		for (int j = 0; j < values.length; j++) {

			String s = values[j];

			// rows whose filter column does not hold the wanted value are dropped
			if(keepRowColumnIndex != null && j==keepRowColumnIndex ){
				if(!s.equals(keepRowColumnValue)){
					return null;
				}
			}

			s = s.contains(toDelimiter)? "\""+s+"\"" :s;

			if(columnTypes != null){
				// For integer columns the thousands separator is stripped, e.g. "1.234" with
				// separator "." becomes "1234".
				if(columnTypes.get(j).equals("integer") && thousandsSep != null){
					s = s.replace(thousandsSep, "");
				}
				if(columnTypes.get(j).equals("double precision")){

				}
			}

			line += j==0? s : toDelimiter+s; 
		} 
		return line;
	}
	
	/**
	 * Logs the URL, then sends the query parameters with content type text/plain and no body; the
	 * response is returned whatever its status.
	 */
	public static URLResponse callGeorepo(String url, Map<String, String> queryParams, String user, String pass, HttpMethod method) throws Exception {
		System.out.println("Calling georepo api:\n"+url);
		return HttpURLClient.sendRequest(url, queryParams, null, null, method, "text/plain", user, pass, false, false);
	}
}
