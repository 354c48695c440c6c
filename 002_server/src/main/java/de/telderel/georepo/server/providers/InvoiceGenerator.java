package de.telderel.georepo.server.providers;

import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;

import de.telderel.georepo.server.appconfig.AppKey;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Year;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;

import org.jsoup.Jsoup;
import org.jsoup.helper.W3CDom;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Entities;

/**
 * InvoiceGenerator class to generate invoices for account bookings in an application.
 */
public class InvoiceGenerator {

	private boolean debugMode = false;
	private String altInvoicingBasepath = null;
	private Map<String, String> substitutionMap;
	private String productName;
	/**
	 * Test mode is on by default: names get "-##TEST##" and the head gets " (TEST)" unless
	 * setTestMode(false) is called before the name is fixed.
	 */
	private boolean testMode = true;
	private ServletContext servletContext;
	/**
	 * Nothing in this class sets this flag to true.
	 */
	private boolean invoiceAlreadySent = false;
	private String invoiceName;
	private int invoiceYear;
	private int invoiceMonth;
	private String invoicePath;
	private AppKey appCustomer;
	private AppKey appProvider;
	private boolean productNameIsFixed = false;

	public enum InvoiceFormat {
		german,
		international
	}

	/**
	 * Instantiates an invoice generator object. The ServletContext object is used
	 * to access the Georepo-Server-Basepath.
	 *
	 * @param servletContext A ServletContext object.
	 */
	public InvoiceGenerator(ServletContext servletContext) {
		this.servletContext = servletContext;
	}

	/**
	 * Generates an invoice in the Georepo invoices folder and saves it to file.
	 * If an invoice with the same name already exists, an exception is thrown.
	 * If debugMode = true, existing invoices can be overwritten (used for testing).
	 *
	 * @param invoiceCounter The invoice counter of the application.
	 * @param invFormat German or international invoice format.
	 * @return The path where the newly created PDF invoice is stored.
	 */
	public String generateInvoice(Integer invoiceCounter, InvoiceFormat invFormat) {

		if (invoiceAlreadySent) {
			throw new IllegalStateException("This InvoiceGenerator has already been used to send an invoice. Please create a new instance.");
		}

		// Product name must not change anymore, otherwise returning invoice name with getProductName()
		// would have the old product name but the generated invoice name would have the new one.
		this.productNameIsFixed = true;

		String file;	// Path of invoice.pdf

		String GEOREPO_INVOICING_BASEPATH = null;
		if (this.servletContext != null) {
			String GEOREPO_SERVER_BASE_PATH = this.servletContext.getInitParameter("GEOREPO_SERVER_BASE_PATH");
			if (GEOREPO_SERVER_BASE_PATH == null) {
				throw new RuntimeException();
			}
			GEOREPO_INVOICING_BASEPATH = GEOREPO_SERVER_BASE_PATH + "/invoices";
		}
		else {
			if (this.altInvoicingBasepath == null) {
				throw new RuntimeException("Missing servlet context or invoicing basepath.");
			}
			GEOREPO_INVOICING_BASEPATH = this.altInvoicingBasepath;
		}

		String invoiceFolder;	// Folder where actual invoice will be stored

		// Invoices are written to the invoicing basepath
		// FinalInvoiceName = [RE|INV]-productname-invoiceyear+invoicemonth+invoicecounter

		// Get current year
		int year = Year.now().getValue();
		this.invoiceYear = year;
		String yearStr = String.valueOf(year);

		// Get month (Calendar starts at 0)
		int month = Calendar.getInstance().get(Calendar.MONTH) + 1;
		this.invoiceMonth = month;
		String monthStr = String.format("%02d", month);

		String counterFormat = "%03d";

		String counterStr = String.format(counterFormat, invoiceCounter);

		String invoicePrefix = (invFormat == InvoiceFormat.german ? "RE" : "INV");

		// Example: german format, product "maps", test mode off, month 3 and counter 7 give
		// "RE-maps-<year>03007". Counters above 999 simply print more digits.
		this.invoiceName = invoicePrefix + "-" + this.retrieveFinalProductName() + "-" + yearStr + monthStr + counterStr;

		invoiceFolder = GEOREPO_INVOICING_BASEPATH +
			"/" +
			yearStr + "/";

		String filehtml = invoiceFolder + this.invoiceName + ".html";
		file = invoiceFolder + this.invoiceName + ".pdf";
		this.invoicePath = file;

		// In debug mode an existing PDF with the same name is overwritten instead of rejected.
		if (!debugMode) {
			File invoiceFile = new File(file);
			if (invoiceFile.exists() && !invoiceFile.isDirectory()) {
				throw new IllegalArgumentException("The invoice " + this.invoiceName + " to generate already exists. Please increase the invoice counter.");
			}
		}

		File invoiceDir = new File(invoiceFolder);
		invoiceDir.mkdirs();

		// Read input template (HTML with placeholders)
		String filein = GEOREPO_INVOICING_BASEPATH + "/invoice-template.html";
		String outputHTMLContent = "";

		try {
			outputHTMLContent = this.readFile(filein, StandardCharsets.UTF_8);
		}
		catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException("Creating the invoice failed.");
		}

		// The template's own '%' signs are doubled so that String.format in format() does not read
		// them as format specifiers.
		outputHTMLContent = outputHTMLContent.replace("%", "%%");

		//
		// Start replacements in HTML to get intermediate output file.
		//
		if (this.substitutionMap == null) {
			throw new IllegalArgumentException("You need to provide the substitution map.");
		}

		// This writes into the map given to setSubstitutionMap, so the caller's map gains
		// "invoicename" and a changed "invoicehead".
		this.substitutionMap.put("invoicename", this.invoiceName);

		// For testing: mark the invoice head with (TEST) if testMode is set
		if (this.testMode) {
			// A missing "invoicehead" entry becomes "null (TEST)".
			this.substitutionMap.put("invoicehead", this.substitutionMap.get("invoicehead") + " (TEST)");
		}

		// the values are text: their markup characters are escaped for the HTML template
		Map<String, String> escapedValues = new HashMap<>();
		this.substitutionMap.forEach((key, value) -> escapedValues.put(key, value == null ? null : Entities.escape(value)));
		String outputHTMLContentSubsituted = format(outputHTMLContent, escapedValues);

		outputHTMLContentSubsituted = outputHTMLContentSubsituted.replace("%%", "%");

		// Save Intermediate Output file (HTML with all replacements)
		try {
			Files.write(Paths.get(filehtml), outputHTMLContentSubsituted.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException("Error saving invoice html to file.");
		}

		// Produce PDF from HTML file
		try (OutputStream os = new FileOutputStream(file)) {

			File inputHTML = new File(filehtml);
			Document doc = null;

			// Jsoup reads the intermediate HTML file back, so the PDF always reflects what was
			// written to disk.
			doc = Jsoup.parse(inputHTML, "UTF-8");

			// Output as XML so the document can be converted to a W3C document
			doc.outputSettings().syntax(Document.OutputSettings.Syntax.xml);
			PdfRendererBuilder builder = new PdfRendererBuilder();
			builder.withUri(file);
			builder.toStream(os);

			org.w3c.dom.Document d = new W3CDom().fromJsoup(doc);

			builder.withW3cDocument(d, "/"); // Call "/" if you are using any resources relative to the current directory.

			builder.run();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw new RuntimeException("Error saving invoice to file.");
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException("Error saving invoice to file.");
		}

		return file;
	}

	/**
	 * Removes a generated invoice from disk.
	 *
	 * @param invoiceName The name of the invoice, e.g. "RE-productname-yyyymmnnn" with nnn the invoice counter.
	 */
	public void removeFailedInvoiceFromDisk(String invoiceName) {

		// Run this only after generateInvoice on the same instance. The folder uses invoiceYear,
		// which stays 0 before that and would point to "<base>/0/".
		System.out.println("Removing failed invoice from disk (" + invoiceName + ")...");

		if (invoiceName == null) {
			return;
		}

		String GEOREPO_INVOICING_BASEPATH = null;
		if (this.servletContext != null) {
			String GEOREPO_SERVER_BASE_PATH = this.servletContext.getInitParameter("GEOREPO_SERVER_BASE_PATH");
			if (GEOREPO_SERVER_BASE_PATH == null) {
				throw new RuntimeException("GEOREPO_SERVER_BASE_PATH is null");
			}
			GEOREPO_INVOICING_BASEPATH = GEOREPO_SERVER_BASE_PATH + "/invoices";
		}
		else {
			if (this.altInvoicingBasepath == null) {
				throw new RuntimeException("Missing servlet context or invoicing basepath.");
			}
			GEOREPO_INVOICING_BASEPATH = this.altInvoicingBasepath;
		}

		String invoiceFolder;	// Folder where actual invoice is stored

		// Year of the generated invoice
		int year = this.invoiceYear;
		String yearStr = String.valueOf(year);

		invoiceFolder = GEOREPO_INVOICING_BASEPATH +
			"/" +
			yearStr + "/";

		File invoiceHTML = new File(invoiceFolder + invoiceName + ".html");

		File invoicePDF = new File(invoiceFolder + invoiceName + ".pdf");

		// If anything fails, we ignore the delete error (probably the file does not exist anyway)

		try {
			// A failed delete() returns false without throwing, so it is ignored just like an
			// exception would be.
			if (invoiceHTML.exists()) {
				invoiceHTML.delete();
			}
		} catch(Exception e) {
			e.printStackTrace();
			System.out.println("Error removing invoice file: " + invoiceHTML.getAbsolutePath() + ". Assuming, it does not exist.");
		}

		try {
			if (invoicePDF.exists()) {
				invoicePDF.delete();
			}
		} catch(Exception e) {
			e.printStackTrace();
			System.out.println("Error removing invoice file: " + invoicePDF.getAbsolutePath() + ". Assuming, it does not exist.");
		}
	}

	/*
	   Formats the given format by replacing named variables with their values from the values map.<br>
	   The format is expected to have variable names in it, which start with a '$' and are enclosed
	   in curly brackets. A typical format would be "1.2.3 ${key1} text ${key2}". Every variable, that
	   is not present in the provided map is replaced with "null".
	   @param format The format which is to be formatted.
	   @param values A map containing pairs where the key is the name of a variable and the value
					 is the value to which the variable will be replaced.
	   @return		 The formatted format.
	 */
	public static String format(String format, Map<String, String> values) {

		// Each match replaces the first remaining "${key}" in the builder. Earlier matches are
		// already gone, so the %s slots stay in the same order as valueList. Example: "a ${x} b
		// ${y} ${x}" becomes "a %s b %s %s" with values [x, y, x]. Keys missing from the map give
		// null, which prints as "null".
		StringBuilder formatter = new StringBuilder(format);
		List<String> valueList = new ArrayList<>();
		// Pattern for ${} notated strings, group(1) captures the actual key name
		Matcher matcher = Pattern.compile("\\$\\{(\\w+)}").matcher(format);

		while (matcher.find()) {
			String key = matcher.group(1);
			String formatKey = String.format("${%s}", key);
			int index = formatter.indexOf(formatKey);
			if (index != -1) {
				formatter.replace(index, index + formatKey.length(), "%s");
				valueList.add(values.get(key));
			}

		}
		return String.format(formatter.toString(), valueList.toArray());
	}

	/**
	 * Reads a file and interprets it with the given charset.
	 *
	 * @param path      Path of the file.
	 * @param encoding  Charset encoding.
	 * @return          The file contents as string.
	 * @throws IOException
	 */
	private String readFile(String path, Charset encoding)
		throws IOException
	{
	  byte[] encoded = Files.readAllBytes(Paths.get(path));
	  return new String(encoded, encoding);
	}

	/**
	 * Creates a substitution map that is used to change the HTML template in order to produce the
	 * final invoice PDF file. The placeholders in the HTML template ${customername}, ... will be
	 * replaced with the given parameters.
	 *
	 * @param invoiceFormat An InvoiceFormat enum to specify the PDF attributes.
	 * @param vendorname The name of the service provider company.
	 * @param vendorstreet The street of the service provider company.
	 * @param vendorhousenumber The housenumber of the service provider company (optional).
	 * @param vendorpostcode The postcode of the service provider company.
	 * @param vendorcity The city of the service provider company.
	 * @param customername The name of the customer company.
	 * @param customerstreet The street of the customer company.
	 * @param customerhousenumber The housenumber of the customer company (optional).
	 * @param customerpostcode The postcode of the customer company.
	 * @param customercity The city of the customer company.
	 * @param customercountry The country of the customer company (optional).
	 * @return The substitution map for placeholders in the HTML template.
	 */
	public static Map<String, String> createSubstitutionMap(
		InvoiceFormat invoiceFormat,
		String vendorname,
		String vendorstreet,
		String vendorhousenumber,
		String vendorpostcode,
		String vendorcity,
		String customername,
		String customerstreet,
		String customerhousenumber,
		String customerpostcode,
		String customercity,
		String customercountry
	) {

		if (vendorname == null ||
			vendorstreet == null ||
			vendorpostcode == null ||
			vendorcity == null ||

			customername == null ||
			customerstreet == null ||
			customerpostcode == null ||
			customercity == null
		) {
			throw new IllegalArgumentException("Invoicing parameters are not correctly filled.");
		}

		DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
		if (invoiceFormat == InvoiceFormat.german) {
			dateFormat = new SimpleDateFormat("dd.MM.yyyy");
		}

		Date date = new Date();
		String invoiceDate = dateFormat.format(date);
		Calendar cal = Calendar.getInstance();
		// The due date is three months ahead minus one day, so an invoice issued on the 15th falls
		// due on the 14th three months later. Calendar clamps short months: the 31st moves to the
		// 30th in a 30-day month, which then becomes the 29th.
		cal.add(Calendar.MONTH, 3);
		cal.add(Calendar.DAY_OF_MONTH, -1);
		Date date3Month = cal.getTime();
		String invoiceDate3Month = dateFormat.format(date3Month);

		// Set customer user information in map
		Map<String, String> values = new HashMap<String, String>();

		// Vendor
		values.put("vendorname", vendorname);
		values.put("vendorstreet", vendorstreet);
		// Optional fields become "" so that the template shows nothing for them rather than
		// "null".
		values.put("vendorhousenumber", vendorhousenumber == null ? "" : vendorhousenumber);
		values.put("vendorpostcode", vendorpostcode);
		values.put("vendorcity", vendorcity);

		// Customer
		values.put("customername", customername);
		values.put("customerstreet", customerstreet);
		values.put("customerhousenumber", customerhousenumber == null ? "" : customerhousenumber);
		values.put("customerpostcode", customerpostcode);
		values.put("customercity", customercity);
		values.put("customercountry", customercountry == null ? "" : customercountry);

		values.put("invoicetitle", invoiceFormat == InvoiceFormat.german ? "Rechnungs-Nr." : "Invoice nr.");
		values.put("invoicehead", invoiceFormat == InvoiceFormat.german ? "Rechnung" : "Invoice");
		values.put("invoicedate", invoiceDate);

		values.put("date3Month", invoiceDate3Month);

		return values;
	}

	/**
	 * Concatenates the product name and '-##TEST##' if test invoice.
	 *
	 * @return Final invoice product name.
	 */
	private String retrieveFinalProductName() {
		if (this.productName == null) {
			throw new IllegalArgumentException("Product name not set.");
		}

		return this.productName + (this.testMode ? "-##TEST##" : "");
	}

	// Getters & Setters
	public Map<String, String> getSubstitutionMap() {
		return this.substitutionMap;
	}

	public String getInvoiceName() {
		return this.invoiceName;
	}

	public String getInvoicePath() {
		return this.invoicePath;
	}

	public AppKey getAppCustomer() {
		return this.appCustomer;
	}

	public AppKey getAppProvider() {
		return this.appProvider;
	}

	/**
	 * Retrieve invoice product name from InvoiceGenerator with final
	 * value. After that, the productName is fixed and cannot be changed
	 * anymore.
	 *
	 * @return The invoice product name
	 */
	public String getProductName() {
		if (this.productName == null) {
			throw new IllegalArgumentException("InvoiceGenerator: set productName first.");
		}

		// After this call, setProductName and setTestMode throw, so the returned name stays equal
		// to the one generateInvoice uses.
		this.productNameIsFixed = true;

		return this.retrieveFinalProductName();
	}

	public void setDebugMode(boolean debugMode) {
		this.debugMode = debugMode;
	}

	public void setAltInvoicingBasepath(String altInvoicingBasepath) {
		this.altInvoicingBasepath = altInvoicingBasepath;
	}

	public void setSubstitutionMap(Map<String, String> substitutionMap) {
		this.substitutionMap = substitutionMap;
	}

	public void setAppCustomer(AppKey appCustomer) {
		this.appCustomer = appCustomer;
	}

	public void setAppProvider(AppKey appProvider) {
		this.appProvider = appProvider;
	}

	public void setProductName(String productName) {
		if (this.productNameIsFixed) {
			throw new IllegalArgumentException("Cannot change product name. Product name is fixed.");
		}

		this.productName = productName;
	}

	public void setTestMode(boolean testMode) {
		// Test mode is locked together with the product name, because it changes the final product
		// name.
		if (this.productNameIsFixed) {
			throw new IllegalArgumentException("Cannot change testmode. Test mode is fixed.");
		}

		this.testMode = testMode;
	}
}
