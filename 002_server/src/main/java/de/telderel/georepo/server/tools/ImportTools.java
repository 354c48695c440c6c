/*
 * Prepares CSV data for a GeoServer layer. A CSV arrives either by download from a URL or as an
 * uploaded stream, and storeInputFile saves it under the workspace's upload folder in the
 * configured GeoServer data directory with a timestamped name. importFile then has cleanCSVFile
 * rewrite that file in place: the delimiter becomes a semicolon, headers are renamed, rows can be
 * filtered and integer columns lose thousands separators. The cleaned file goes to
 * LayerController.createLayer and is deleted afterwards. The file on disk is the only state shared
 * between the steps, so storing must come before importing.
 */
package de.telderel.georepo.server.tools;

import com.csvreader.CsvReader;

import de.telderel.commons.http.URLResponse;
import de.telderel.commons.ws.http.HttpMethod;
import de.telderel.commons.ws.http.HttpURLClient;
import de.telderel.georepo.server.GeorepoConstants;
import de.telderel.georepo.server.api.LayerController;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;

import javax.servlet.ServletContext;

/**
 * Tools to import files into GeoServer.
 */
public class ImportTools {

    /**
     * Import file into GeoServer and database and create layer.
     *
     * @param ctx ServletContext
     * @param layerTitle Title/name of the layer
     * @param optColumnTypes comma-separated list of Postgres column types
     * @param workspace Geoserver's work-space
     * @param csvFile Upload file
     * @param usedCSVDelimiter input file's CSV delimiter
     * @param decimalSep decimal separator
     * @param thousandsSep thousands separator
     * @param optLongitudeName longitude column name
     * @param optLatitudeName latitude column name
     * @param approved whether the file is approved
     * @param keepRowColumnName column name to decide if this row is kept
     * @param keepRowColumnValue column value to decide if this row is kept
     * @throws Exception exception
     */
    public static void importFile(ServletContext ctx,
                                  String layerTitle,
                                  String optColumnTypes,
                                  String workspace,
                                  File csvFile,
                                  String usedCSVDelimiter,
                                  String decimalSep,
                                  String thousandsSep,
                                  String optLongitudeName,
                                  String optLatitudeName,
                                  boolean approved,
                                  String keepRowColumnName,
                                  String keepRowColumnValue) throws Exception {

        // The semicolon is both the delimiter cleanCSVFile writes and the one createLayer is told
        // to read, so the two must stay equal.
        int srid = 4326;
        String wantedCSVDelimiter = ";";

        // Splits on commas with any surrounding whitespace, e.g. "text , integer,double precision"
        // gives ["text", "integer", "double precision"]. Entries are matched to CSV columns by
        // position, and null turns off type-based cleaning.
        List<String> columnTypes = optColumnTypes == null ? null : Arrays.asList(optColumnTypes.split("\\s*,\\s*"));

        System.out.println("Cleaning csv file... ");
        if (csvFile != null) {
            // Cleaning replaces the file's content under the same name, so createLayer below reads
            // the semicolon-delimited version.
            cleanCSVFile(csvFile, usedCSVDelimiter, wantedCSVDelimiter, columnTypes, decimalSep, thousandsSep, optLongitudeName, optLatitudeName, keepRowColumnName, keepRowColumnValue);
        }


        System.out.println("Importing csv file... ");
        // Only the file name is passed, with "geocsv" and the raw type string. The file is deleted
        // right after this call, so if createLayer throws, the file stays on disk.
        LayerController.createLayer(ctx, workspace, srid, wantedCSVDelimiter, csvFile.getName(), layerTitle, "geocsv", null,
                optColumnTypes);
        //do not store input file
        Files.delete(csvFile.toPath());
        System.out.println("Removed csv input file successfully... ");

    }


    public static File getRemoteCSVFile(ServletContext ctx, String workspace, String remoteCSVUrl, boolean approved) throws Exception {
        InputStream in = null;
        try {
            // The suffix check is skipped for approved requests. It tests the whole URL string, so
            // a URL with a query after ".csv" is refused.
            if (!remoteCSVUrl.endsWith(".csv") && !approved) {
                throw new IllegalArgumentException("Remote URL to CSV file must end with \".csv\".");
            }
            System.out.println("Getting data from " + remoteCSVUrl + ".");
            URLResponse response = HttpURLClient.sendRequest(remoteCSVUrl, null, null, null, HttpMethod.GET,
                    null, null, null,
                    remoteCSVUrl.startsWith("https"), true);
            in = response.getResponseStream();

            // A response without a body stream becomes an IOException instead of an empty file.
            if (in == null) {
                throw new IOException("CSV input file is null");
            }

            System.out.println("Saving CSV data to file... ");
            // The stored name depends only on the current millisecond, so two stores into one
            // workspace in the same millisecond write to the same path, and the later one replaces
            // the earlier.
            return storeInputFile(ctx, workspace, in, "remote_csv_" + System.currentTimeMillis() + ".csv");

        } finally {
            if (in != null) {
                in.close();
            }
        }
    }

    public static File uploadFile(ServletContext ctx,
                                  String workspace,
                                  InputStream fileInputStream,
                                  String filename) throws IOException {
        try {
            // Only the client's name is checked here; the stored file gets a generated timestamp
            // name, so the client's name never reaches the disk.
            if (!filename.endsWith(".csv")) {
                throw new IllegalArgumentException("Uploaded file name must end with \".csv\" but is \"" + filename + "\".");
            }
            return storeInputFile(ctx, workspace, fileInputStream, "uploaded_csv_" + System.currentTimeMillis() + ".csv");
        } catch (IOException e) {
            throw new IOException("Error while uploading file. Please try again!");
        } finally {
            if (fileInputStream != null) {
                fileInputStream.close();
            }
        }
    }

    public static File storeInputFile(ServletContext ctx, String workspace, InputStream fileInputStream, String storeFilename) throws IOException {
        try {
            // The base directory comes from the servlet init parameter named by
            // GeorepoConstants.geoserverDataDir, plus "/data/".
            String dataDir = ctx.getInitParameter(GeorepoConstants.geoserverDataDir) + "/data/";
            File csvFile = new File(dataDir + workspace + "/" + "upload/" + storeFilename);
            // Both paths are normalized before comparing, so a workspace such as "../../x" that
            // resolves outside the data directory is refused. The check only keeps the file within
            // the data directory, not within a particular workspace.
            if (!csvFile.toPath().toAbsolutePath().normalize()
                    .startsWith(new File(dataDir).toPath().toAbsolutePath().normalize())) {
                throw new IllegalArgumentException("Workspace \"" + workspace + "\" is not supported.");
            }
            csvFile.mkdirs();
            // Writes the whole stream to the target, replacing whatever already exists at that
            // path.
            Files.copy(fileInputStream, csvFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return csvFile;
        } catch (IOException e) {
            throw new IOException("Error while uploading file. Please try again!");
        } finally {
            if (fileInputStream != null) {
                fileInputStream.close();
            }
        }
    }


    /**
     * Rewrites the csv file using toDelimiter instead of fromDelimiter. Values containing
     * the new delimiter are quoted.
     *
     * @param csvFile input CSV file
     * @param fromDelimiter for example ","
     * @param toDelimiter example ; desired delimiter
     * @param columnTypes List of Postgres column types
     * @param decimalSep decimal separator
     * @param thousandsSep thousands separator
     * @param optLongitudeName longitude column name
     * @param optLatitudeName latitude column name
     * @param keepRowColumnName column name to decide if this row is kept
     * @param keepRowColumnValue column value to decide if this row is kept
     * @throws IOException exception
     */
    public static void cleanCSVFile(File csvFile, String fromDelimiter, String toDelimiter, List<String> columnTypes, String decimalSep, String thousandsSep, String optLongitudeName, String optLatitudeName, String keepRowColumnName, String keepRowColumnValue) throws IOException {
        // A blank decimal separator is treated as none.
        if (decimalSep != null && decimalSep.trim().equals("")) {
            decimalSep = null;
        }

        // Only "." or "," pass. Anything else fails before any file is opened.
        if(decimalSep != null && (!decimalSep.equals(".") && !decimalSep.equals(","))) {
            throw new IOException("Supported decimal separator for numbers is '.' or ','.");
        }


        // A blank thousands separator is treated as none, the same as null.
        if (thousandsSep != null && thousandsSep.trim().equals("")) {
            thousandsSep = null;
        }

        // Same rule as for the decimal separator. A non-null value here is later removed from
        // integer columns.
        if(thousandsSep != null && (!thousandsSep.equals(".") && !thousandsSep.equals(","))) {
            throw new IOException("Supported thousands separator for numbers is '.' or ','.");
        }

        CsvReader r = null;
        BufferedWriter bw = null;
        String csvFileName = csvFile.getName();
        // Splits at the last dot, e.g. "a.b.csv" gives the temp file "a.b_tmp.csv" in the same
        // directory.
        String name = csvFileName.substring(0, csvFileName.lastIndexOf("."));
        String extension = csvFileName.substring(csvFileName.lastIndexOf("."), csvFileName.length());
        File outFile = new File(csvFile.getParent() + "/" + name + "_tmp" + extension);
        System.out.println("creating tmp file: " + outFile);
        try {
            // Only the first character of fromDelimiter is used, and the input is read as UTF-8.
            r = new CsvReader(csvFile.getAbsolutePath(), fromDelimiter.charAt(0), StandardCharsets.UTF_8);
            r.readHeaders();
            // Empty-record skipping and trimming apply to the data records read after the header
            // line.
            r.setSkipEmptyRecords(true);
            r.setTrimWhitespace(true);
            bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outFile), "utf-8"));
            System.out.println("Column types: " + columnTypes);

            String[] headers = r.getHeaders();
            String[] newHeaders = new String[headers.length];
            System.out.println("Replacing headers:\n" + Arrays.toString(headers));
            // The keep column is found by its original header, before any renaming. If several
            // headers match, the last one wins. A null name matches none, so no rows are filtered.
            Integer keepRowColumnIndex = null;
            int i = 0;
            for (String header : headers) {

                if(header.equals(keepRowColumnName)){
                    keepRowColumnIndex = i;
                }

                // Strips "@" and turns ":" into "_", e.g. "geo:lat@" becomes "geo_lat". The
                // lat/lon names are compared after this step, so callers must give them in cleaned
                // form.
                header = header.replace("@", "");
                header = header.replace(":", "_");

                if (optLatitudeName != null && !optLatitudeName.isEmpty()) {
                    header = header.equals(optLatitudeName) ? "lat" : header;
                }
                if (optLongitudeName != null && !optLongitudeName.isEmpty()) {
                    header = header.equals(optLongitudeName) ? "lon" : header;
                }

                newHeaders[i] = header;
                i++;
            }
            System.out.println("With:\n" + Arrays.toString(newHeaders));
            // Headers are joined with the new delimiter without quoting, unlike the data values.
            StringBuilder sb = new StringBuilder();
            int x = 0;
            for (String s : newHeaders) {

                if (x == 0) {
                    sb.append(s);
                } else {
                    sb.append(toDelimiter).append(s);
                }
                x++;
            }
            bw.write(sb.toString() + "\n");
            // Each record is rebuilt by cleanRow, and a null result drops the row from the output.
            while (r.readRecord()) {

                String line = cleanRow(r.getValues(), toDelimiter, columnTypes, thousandsSep, keepRowColumnIndex, keepRowColumnValue);

                if(line != null) {
                    bw.write(line + "\n");
                }
            }
        } finally {
            // Both streams are closed here so the writer is flushed before the temp file is copied
            // back. If an exception occurred, the copy below never runs and the original file is
            // left unchanged.
            System.out.println("goin to finally");
            if (r != null) {
                r.close();
            }
            if (bw != null) {
                bw.close();
            }
        }

        //copy modified file to original CSV file
        Files.copy(outFile.toPath(), csvFile.toPath(), StandardCopyOption.REPLACE_EXISTING);

        //delete tmp file
        Files.delete(outFile.toPath());
        System.out.println("\n\nCleaning CSV file DONE.\n\n");

    }

    /**
     * Builds one output line from a record, or returns null when the keep column's value differs
     * from keepRowColumnValue.
     */
    private static String cleanRow(String[] values, String toDelimiter, List<String> columnTypes, String thousandsSep, Integer keepRowColumnIndex, String keepRowColumnValue) {
        String line = "";
        for (int j = 0; j < values.length; j++) {

            String s = values[j];

            // The match is exact and case-sensitive on the trimmed value, e.g. a keep value "yes"
            // against a cell "Yes" drops the row.
            if (keepRowColumnIndex != null && j == keepRowColumnIndex){

                if(!s.equals(keepRowColumnValue)){
                    return null;        //remove row
                }
            }

            // Values containing the new delimiter or a quote are wrapped in quotes with inner
            // quotes doubled, e.g. a;"b becomes "a;""b".
            s = s.contains(toDelimiter) || s.contains("\"") ? "\"" + s.replace("\"", "\"\"") + "\"" : s;

            // Column types are looked up by the same index j as the value, so the list must cover
            // every column of the record.
            if (columnTypes != null) {

                // For integer columns the thousands separator is removed, e.g. "1.234" with "."
                // becomes "1234". This happens after quoting, so any added quotes stay.
                if (columnTypes.get(j).equals("integer")) {
                    if (thousandsSep != null) {
                        s = s.replace(thousandsSep, "");
                    }
                }

                if (columnTypes.get(j).equals("double precision")) {
                }


            }

            // The first value is written bare and every later one is prefixed with the delimiter,
            // giving e.g. "1;x;2".
            line += j == 0 ? s : toDelimiter + s;
        }
        return line;
    }
}
