/*
 * Builds one PDF per app, layer and gfid. The download folder comes from the
 * GEOREPO_SERVER_BASE_PATH init parameter, its template is filled from the substitution map, and
 * the result is rendered with jsoup and OpenHTMLtoPDF. setSubstitutionMap must be called before
 * generatePdf, which passes the map straight into the substitution. getPdfPath stays null until a
 * generatePdf call succeeds, and it then names the file written.
 */
package de.telderel.georepo.server.api.downloads;

import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;

import de.telderel.georepo.server.providers.InvoiceGenerator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import javax.servlet.ServletContext;

import org.jsoup.Jsoup;
import org.jsoup.helper.W3CDom;
import org.jsoup.nodes.Document;

/**
 * Fills the HTML templates in an app's download folder (GEOREPO_SERVER_BASE_PATH/apps/<appkey>/download) with
 * ${key} values and renders the page download-<layer>-template.html to a PDF in that folder's "generated" folder.
 */
public class RecordDownloadGenerator {

  private ServletContext servletContext;
  private Map<String, String> substitutionMap;
  private String pdfPath;

  public RecordDownloadGenerator(ServletContext servletContext) {
    this.servletContext = servletContext;
  }

  public String getDownloadDir(String appkey) {
    // The parameter is read on every call. For base /srv/georepo and appkey demo, the result is
    // /srv/georepo/apps/demo/download.
    String georepoServerBasePath = servletContext.getInitParameter("GEOREPO_SERVER_BASE_PATH");
    if (georepoServerBasePath == null) {
      throw new RuntimeException("georepo-server base path is not set.");
    }
    return georepoServerBasePath + "/apps/" + appkey + "/download";
  }

  /** The template file with every ${key} replaced by its value from the map. */
  public String createSubstitutedHtml(String templatePath, Map<String, String> values) {
    try {
      // The template is read as UTF-8 in a single piece.
      String template = new String(Files.readAllBytes(Paths.get(templatePath)), StandardCharsets.UTF_8);
      // '%' is doubled so that String.format in InvoiceGenerator.format keeps the template's own '%' signs.
      return InvoiceGenerator.format(template.replace("%", "%%"), values);
    } catch (IOException e) {
      e.printStackTrace();
      // Read errors become a RuntimeException that names the template path, so callers do not have
      // to declare IOException.
      throw new RuntimeException("Could not read the download template " + templatePath + ".");
    }
  }

  public void generatePdf(String appkey, String layerName, String gfid) {
    String downloadDir = getDownloadDir(appkey);
    // For layer trees, the template read is download-trees-template.html in the download folder.
    String html = createSubstitutedHtml(downloadDir + "/download-" + layerName + "-template.html", substitutionMap);
    File outDir = new File(downloadDir + "/generated");
    // Creates "generated" and any missing parent folders; the result is ignored, so a failure
    // shows up when the file is opened.
    outDir.mkdirs();
    // The name is <layer>-<gfid>.pdf, and FileOutputStream replaces an earlier PDF for the same
    // feature.
    String file = outDir + "/" + layerName + "-" + gfid + ".pdf";
    try (OutputStream os = new FileOutputStream(file)) {
      // jsoup accepts loose HTML, and its document is converted to a W3C DOM for the renderer.
      Document doc = Jsoup.parse(html);
      doc.outputSettings().syntax(Document.OutputSettings.Syntax.xml);
      PdfRendererBuilder builder = new PdfRendererBuilder();
      builder.toStream(os);
      // The download folder is the base URI, so relative images or stylesheets in the template
      // resolve from there.
      builder.withW3cDocument(new W3CDom().fromJsoup(doc), new File(downloadDir).toURI().toString());
      builder.run();
    } catch (IOException e) {
      e.printStackTrace();
      throw new RuntimeException("Error saving the download pdf to file.");
    }
    // This is set only after rendering returned without an exception.
    this.pdfPath = file;
  }

  public String getPdfPath() {
    return pdfPath;
  }

  public void setSubstitutionMap(Map<String, String> substitutionMap) {
    this.substitutionMap = substitutionMap;
  }
}
