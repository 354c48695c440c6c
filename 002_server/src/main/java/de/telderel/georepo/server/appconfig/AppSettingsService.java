/*
 * Handles app keys and their settings on the server. Configuration reads and writes are passed to
 * AppSettingsRepository, and every save first calls the repository's matching create-table method.
 * Activating an app key also reserves an invoice number, generates the invoice and stores its
 * name, and rolls the reservation and file back on failure. App icons live under the
 * GEOREPO_SERVER_BASE_PATH init parameter in apps/<appkey>/icons. One uploaded PNG is scaled to a
 * fixed list of sizes there, and each built path must pass checkWithinDirectory before it is read
 * or written.
 */
package de.telderel.georepo.server.appconfig;

import de.telderel.commons.dto.User;
import de.telderel.commons.jdbc.JDBCConnectionJNDI;
import de.telderel.georepo.server.api.AppBaseLayersConfiguration;
import de.telderel.georepo.server.api.AppDetailsConfiguration;
import de.telderel.georepo.server.api.app.AppManifestConfiguration;
import de.telderel.georepo.server.api.documents.DocumentType;
import de.telderel.georepo.server.api.documents.ImageAndDocumentService;
import de.telderel.georepo.server.internal.ImageScaleFormat;
import de.telderel.georepo.server.internal.ImageScaleFormats;
import de.telderel.georepo.server.providers.ImageScaler;
import de.telderel.georepo.server.providers.InvoiceGenerator;
import de.telderel.georepo.server.repository.AppSettingsRepository;
import de.telderel.georepo.server.repository.InvoiceRepository;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.ForbiddenException;
import javax.ws.rs.NotFoundException;

public class AppSettingsService {

	
	public List<AppKey> getMyAppKeys(User user) {
		return AppSettingsRepository.getMyAppKeys(user);
	}
	
	public ExtendedAppKey getPublicAppKeyInformation(String appkey, User user) {
		return AppSettingsRepository.getPublicAppKeyInformation(appkey, user);
	}
	
	
	public String createAppKey(User user, AppKey appkey) {
		return AppSettingsRepository.createAppKey(user, appkey);
	}

	public AppConfiguration getAppConfiguration(String appkey) throws SQLException {
		return AppSettingsRepository.getAppConfiguration(appkey);
	}
	
	public AppDetailsConfiguration getAppDetailsConfiguration(String appkey) throws NotFoundException, SQLException {
		return AppSettingsRepository.getAppDetailsConfiguration(appkey);
	}
	
	public AppLayersConfiguration getAppLayersConfiguration(String appkey) throws SQLException {
		return AppSettingsRepository.getAppLayersConfiguration(appkey);
	}
	
	public AppBaseLayersConfiguration getAppBaseLayersConfiguration(String appkey) throws SQLException {
		return AppSettingsRepository.getAppBaseLayersConfiguration(appkey);
	}

	public List<AppKey> getAppKeysByTemplateKey(String templateKey) {
		return AppSettingsRepository.getAppKeysByTemplateKey(templateKey);
	}
	
	public AppManifestConfiguration getAppManifest(String appkey) throws SQLException, NotFoundException {
		return AppSettingsRepository.getAppManifestConfiguration(appkey);
	}
	
	/**
	 * Each save calls the create-table step before the write, so the repository is asked to set up
	 * the table in the same call that stores the row. The four other save methods below follow the
	 * same two-step order.
	 */
	public void saveAppConfiguration(AppConfiguration configuration) throws SQLException {
		AppSettingsRepository.createAppConfigTable();
		AppSettingsRepository.saveAppConfiguration(configuration);
	}

	public void saveAppDetailsConfiguration(AppDetailsConfiguration configuration) throws SQLException {
		AppSettingsRepository.createAppDetailsConfigTable();
		AppSettingsRepository.saveAppDetailsConfiguration(configuration);
	}

	public void saveAppLayersConfiguration(AppLayersConfiguration layersConfiguration) throws SQLException {
		AppSettingsRepository.createAppLayerConfigTable();
		AppSettingsRepository.saveAppLayersConfiguration(layersConfiguration);
	}

	public void saveAppBaseLayersConfiguration(AppBaseLayersConfiguration baseLayersConfiguration) throws SQLException {
		AppSettingsRepository.createAppBaseLayerConfigTable();
		AppSettingsRepository.saveAppBaseLayersConfiguration(baseLayersConfiguration);
	}

	public void saveAppManifest(AppManifestConfiguration appManifestConfiguration) throws SQLException {
		AppSettingsRepository.createAppManifestTable();
		AppSettingsRepository.saveAppManifest(appManifestConfiguration);
	}


	/**
	 * Throws IllegalStateException before any other work when the key is already activated.
	 * Otherwise it activates the key, reserves an invoice counter, fills the template from the
	 * provider and customer AppKey records and generates the document, then records the invoice
	 * name. The generator is returned so the caller can reach the invoice it produced.
	 */
	public InvoiceGenerator createInvoiceAndActivateAppkey(ServletContext ctx, String appkey, User user)
			throws ForbiddenException, IllegalStateException {

		if (AppSettingsRepository.isAppkeyActivated(appkey, user)) {
			throw new IllegalStateException("The provided appkey is already activated.");
		}

		// The repository returns both parties in one map, keyed "appcustomer" and "appprovider";
		// both are read from it here.
		Map<String, AppKey> invoiceDetails = AppSettingsRepository.getAppkeyInvoiceDetails(appkey, user);
		AppKey appCustomer = invoiceDetails.get("appcustomer");
		AppKey appProvider = invoiceDetails.get("appprovider");

		// Check if appProvider has alias as safety precaution...
		if (appProvider.getAlias() == null || appProvider.getAlias().trim().equals("")) {
			throw new RuntimeException("The provider appkey does not contain a valid alias.");
		}

		InvoiceGenerator invoicer = new InvoiceGenerator(ctx);
		invoicer.setProductName(appProvider.getAlias());
		// Only the exact init value "true" switches to production mode. Any other string, for
		// example "TRUE" or "yes", leaves test mode on.
		invoicer.setTestMode(!ctx.getInitParameter("GEOREPO_CREATE_INVOICES_IN_PRODUCTION_MODE").equals("true"));
		invoicer.setAppCustomer(appCustomer);
		invoicer.setAppProvider(appProvider);
		InvoiceGenerator.InvoiceFormat invoiceFormat = InvoiceGenerator.InvoiceFormat.german;

		Integer invoiceCounter = null;
		// The provider alias, set as product name just above, is the pattern that scopes the
		// counter. The same value is passed to reserveInvoiceId, updateInvoice and
		// removeFailedInvoiceId, so all three address the same counter series.
		String appInvoicePattern = invoicer.getProductName();

		JDBCConnectionJNDI jdbcAuth = null;
		try {

			// The connection is opened before activation so the reservation and update calls share
			// it. The finally block closes it on both the return and the throw path.
			jdbcAuth = new JDBCConnectionJNDI("jdbc/georepoAuthDatasource");
			AppSettingsRepository.activateAppkey(appkey, user);
			InvoiceRepository.createInvoicesTable();
			// If activation or table creation throws first, invoiceCounter is still null when the
			// catch block hands it to removeFailedInvoiceId.
			invoiceCounter = InvoiceRepository.reserveInvoiceId(jdbcAuth, appInvoicePattern, appkey);
			System.out.println("Reserved invoice counter: " + invoiceCounter);

			// Invoice id is reserved, ready to create the invoice
			Map<String, String> substitutionMap = InvoiceGenerator.createSubstitutionMap(invoiceFormat,
					appProvider.getOrganisation(), appProvider.getAddressStreet(), appProvider.getAddressStreetnumber(),
					appProvider.getAddressPostcode(), appProvider.getAddressCity(), appCustomer.getOwnerName(),
					appCustomer.getAddressStreet(), appCustomer.getAddressStreetnumber(),
					appCustomer.getAddressPostcode(), appCustomer.getAddressCity(), appCustomer.getAddressCountry());
			invoicer.setSubstitutionMap(substitutionMap);
			invoicer.generateInvoice(invoiceCounter, invoiceFormat);
			// Runs only after generateInvoice returned, so the stored name refers to a document
			// that was written to disk.
			InvoiceRepository.updateInvoice(jdbcAuth, invoicer.getInvoiceName(), invoiceCounter, appInvoicePattern);
			System.out.println("Generating invoice " + invoicer.getInvoiceName()
					+ " was successful and is stored on disk.");
			
			return invoicer;

		}
		catch (Exception e) {
			// Any exception from the try block ends here. The reserved id is released and the
			// invoice file is deleted. A SQLException during that cleanup is only printed, and the
			// caller always receives a RuntimeException with no cause attached.
			e.printStackTrace();

			try {

				// Release the reserved invoice id
				InvoiceRepository.removeFailedInvoiceId(jdbcAuth, invoiceCounter, appInvoicePattern);

				// Remove invoice document from disk
				invoicer.removeFailedInvoiceFromDisk(invoicer.getInvoiceName());

			}
			catch (SQLException se) {
				se.printStackTrace();
			}

			throw new RuntimeException("Could not create invoice.");
		}
		finally {
			// Release database connection
			if (jdbcAuth != null) {
				jdbcAuth.closeAll();
				jdbcAuth = null;
			}
		}
	}

	public Boolean isAppOwner(String appkey, User user) {
		return AppSettingsRepository.isAppOwner(appkey, user);
	}  
	
	/**
	 * Static, so request filters can call it without an instance. With no "georepo-appkey" header
	 * the result is null, and with a header it is whatever the repository finds for that key.
	 */
	public static AppKey getAppKeyFromHeader(HttpServletRequest request) {
		// Eventually get appkey from the appkey header and if available, load app configuration from repository
		// If null than certain functions are not available.
		String appkeyFromHeader = request.getHeader("georepo-appkey");
		if (appkeyFromHeader != null) {
			// There may exist appkey-configuration data, otherwise null
			return AppSettingsRepository.getAppKey(appkeyFromHeader);
		}
		return null;
	}


	/**
	 * Validates the extension against the IMAGE document type, then builds
	 * <base>/apps/<appkey>/icons/<iconName>. The two containment checks reject names that climb
	 * out. For example, appkey "../x" normalizes to <base>/x/icons, which is not under
	 * <base>/apps, so an IllegalArgumentException is thrown before any file access.
	 */
	public byte[] getAppIcon(ServletContext ctx, String appkey, String iconName) throws IOException {

		ImageAndDocumentService imageAndDocumentService = new ImageAndDocumentService();

		String fileExtension = imageAndDocumentService.getFileExtension(iconName);
		if (!imageAndDocumentService.isAllowedFileType(fileExtension, DocumentType.IMAGE )) {
			throw new IllegalArgumentException("The file has an incorrect file type: " + fileExtension); 
		}

		String georepoServerBasePath = ctx.getInitParameter("GEOREPO_SERVER_BASE_PATH");
		if (georepoServerBasePath == null) {
			throw new RuntimeException("georepo-server base path is not set.");
		}
		// Construct path
		String iconDirPath = georepoServerBasePath + "/apps/" + appkey + "/icons";
		String filePath = iconDirPath + "/" + iconName;
		checkWithinDirectory(new File(georepoServerBasePath + "/apps"), new File(iconDirPath));
		checkWithinDirectory(new File(iconDirPath), new File(filePath));

		System.out.println("Looking up '" + DocumentType.IMAGE.name() + "' (IMAGE or DOCUMENT): " + filePath);

		
		// A missing file becomes a JAX-RS NotFoundException rather than an IOException from
		// readAllBytes.
		if (!Files.exists(new File(filePath).toPath(), LinkOption.NOFOLLOW_LINKS)) {
			throw new NotFoundException();
		}

		return Files.readAllBytes(new File(filePath).toPath());

	}

	/**
	 * Replaces all icons of an app with scaled copies of one uploaded image. The extension and the
	 * decoded image are both checked before any old icon is deleted, so a rejected upload leaves
	 * the existing set in place. Only IOException is turned into InternalError; the argument and
	 * state exceptions pass through unchanged.
	 */
	public void addAppIcons(ServletContext ctx, InputStream uploadedInputStream, String appkey, String iconName) {
		// Take one raw image, scale to certain sizes and then write to the app's
		// icon directory.

		ImageAndDocumentService imageAndDocumentService = new ImageAndDocumentService();
		ImageScaleFormats scaleFormats = getScaleFormats();

		BufferedImage bi = null;

		try {

			String georepoServerBasePath = ctx.getInitParameter("GEOREPO_SERVER_BASE_PATH");
			if (georepoServerBasePath == null) {
				throw new RuntimeException("georepo-server base path is not set.");
			}

			// PART1: Prepare target path
			File basePath = new File(georepoServerBasePath + "/apps");
			if (basePath.exists() && !basePath.isDirectory()) {
				throw new RuntimeException("App directory must be a directory.");
			}
			// Create icon directory structure for app
			String imgDir = basePath + "/" + appkey + "/icons";
			File imagePath = new File(imgDir);
			checkWithinDirectory(basePath, imagePath);
			// The upload is checked before the old icons go: a png name and readable image data.
			String fileExtension = imageAndDocumentService.getFileExtension(iconName);
			if (!this.isAllowedAppIconFileType(fileExtension)) {
				throw new IllegalArgumentException("Unsupported filetype " + fileExtension + ". Must be image/png");
			}
			bi = ImageIO.read(uploadedInputStream);
			// ImageIO.read returns null when no installed reader recognizes the data, which would
			// otherwise fail later inside the scaler.
			if (bi == null) {
				throw new IllegalArgumentException("The uploaded data is no readable image.");
			}
			if (!imagePath.exists()) {
				imagePath.mkdirs();
			}
			else if (imagePath.isDirectory() && imagePath.list().length > 0) {
				// Remove files from imagePath before copying. Loading all fiels at once with File::listFiles will cause
				// the local reference to all the files, which may cause OUT_OF_MEMORY issues with many files.

				try (DirectoryStream directoryStream = Files.newDirectoryStream(imagePath.toPath())) {
					// Deletes each entry of the icon directory without recursing into it. A
					// non-empty subdirectory makes Files.delete throw, which surfaces as the
					// InternalError below and stops before any new icon is written.
					Iterator<Path> iterator = directoryStream.iterator();
					while (iterator.hasNext()) {
						Files.delete(iterator.next());
					}
				}
				catch (Exception e) {
					throw new InternalError("Could not read the template app icon directoy.");
				}
			}

			// scale images one by one
			for (ImageScaleFormat format : scaleFormats.getImageScaleFormats()) {
				// Every format is scaled from the original image, not from the previous size, and
				// encoded as PNG bytes whatever its name says, including the favicon.ico entry.
				if (format != null) {

					BufferedImage resizedImage = resizeImage(bi, format.getWidth(), format.getHeight());

					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					ImageIO.write(resizedImage, "png", baos);

					// The format's file name becomes the icon name. The upload's extension is
					// passed only for the type check inside saveAppIcon.
					saveAppIcon(ctx, new ByteArrayInputStream(baos.toByteArray()), appkey, format.getName(), fileExtension, imgDir);
				}
			}

		} catch (IOException e) {
			// Read, write and copy failures all surface as InternalError with the IOException as
			// cause.
			throw new InternalError("Could not resize image.", e);
		}
	}

	/**
	 * Writes one scaled icon with the app key inserted before the extension. For example,
	 * "favicon-16x16.png" with appkey "abc" splits into "favicon-16x16" and "png" and becomes
	 * "favicon-16x16-abc.png". Only the first two dot-separated parts are used, so the format
	 * names must contain exactly one dot.
	 */
	private void saveAppIcon(ServletContext ctx, InputStream fileInputStream, String appkey, String iconName, String fileExtension, String iconDirPath) throws IOException {

		// The extension passed in is the upload's extension, which addAppIcons has checked before
		// removing the old icons.
		if (!this.isAllowedAppIconFileType(fileExtension)) {
			throw new IllegalArgumentException("Unsupported filetype " + fileExtension + ". Must be image/png");
		}

		String[] iconNameParts = iconName.split("\\.");

		// Each icon has the associated appkey value attached
		String individualIconName = iconNameParts[0] + "-" + appkey + "." + iconNameParts[1];

		File outFile = new File(iconDirPath + "/" + individualIconName);    
		// The combined name still passes through the containment check, because the app key is
		// part of the file name as well as the directory.
		checkWithinDirectory(new File(iconDirPath), outFile);
		System.out.println("Filepath for new file: " + outFile.toString());

		// REPLACE_EXISTING lets a rerun overwrite an icon of the same name, though addAppIcons has
		// usually emptied the directory already.
		Files.copy(fileInputStream, outFile.toPath(), StandardCopyOption.REPLACE_EXISTING);

	}

	/**
	 * Seeds a new app with the template icon named by GEOREPO_DEFAULT_ICON_PATH. The template's
	 * own file name supplies the extension, so the template must be a .png file or addAppIcons
	 * rejects it. The stream is closed after all sizes are written.
	 */
	public void createDefaultAppIcons(ServletContext ctx, String appkey) throws FileNotFoundException, IOException {

		String templateIconPath = ctx.getInitParameter("GEOREPO_DEFAULT_ICON_PATH");

		if (templateIconPath == null) throw new RuntimeException("Default app icon path not found.");

		File templateIconFile = new File(templateIconPath);		
		
		try (InputStream iconStream = new FileInputStream(templateIconFile)) {
			addAppIcons(ctx, iconStream, appkey, templateIconFile.getName());
		}

	}

	/**
	 * Both paths are made absolute and normalized before comparison, so "." and ".." segments
	 * cannot escape the base. Path.startsWith compares whole name elements, so /srv/apps2 is not
	 * inside /srv/apps. A target equal to the base itself is rejected too, which means callers
	 * must point at something strictly below it.
	 */
	private static void checkWithinDirectory(File baseDir, File target) {
		Path base = baseDir.toPath().toAbsolutePath().normalize();
		Path resolved = target.toPath().toAbsolutePath().normalize();
		if (!resolved.startsWith(base) || resolved.equals(base)) {
			throw new IllegalArgumentException("Path is outside of the expected directory.");
		}
	}

	private static BufferedImage resizeImage(BufferedImage originalImage, int targetWidth, int targetHeight)
			throws IOException {
		
		return ImageScaler.resizeImage(originalImage, targetWidth, targetHeight);
		
	}

	/**
	 * Builds a fresh list on every call. Several sizes repeat under different names, such as
	 * 128x128 for both "icon-" and "favicon-", and each entry yields its own file. Index 0, the
	 * 128x128 icon, is the entry main uses.
	 */
	private static ImageScaleFormats getScaleFormats() {

		// Prepare list of scale formats to be used here...
		List<ImageScaleFormat> scaleFormats = new ArrayList<ImageScaleFormat>();
		scaleFormats.add(new ImageScaleFormat(128,128,"icon-128x128.png"));
		scaleFormats.add(new ImageScaleFormat(192,192,"icon-192x192.png"));
		scaleFormats.add(new ImageScaleFormat(256,256,"icon-256x256.png"));
		scaleFormats.add(new ImageScaleFormat(384,384,"icon-384x384.png"));
		scaleFormats.add(new ImageScaleFormat(512,512,"icon-512x512.png"));
		scaleFormats.add(new ImageScaleFormat(16,16,"favicon.ico"));
		scaleFormats.add(new ImageScaleFormat(16,16,"favicon-16x16.png"));
		scaleFormats.add(new ImageScaleFormat(32,32,"favicon-32x32.png"));
		scaleFormats.add(new ImageScaleFormat(96,96,"favicon-96x96.png"));
		scaleFormats.add(new ImageScaleFormat(128,128,"favicon-128x128.png"));
		scaleFormats.add(new ImageScaleFormat(192,192,"favicon-192x192.png"));
		scaleFormats.add(new ImageScaleFormat(256,256,"favicon-256x256.png"));
		scaleFormats.add(new ImageScaleFormat(384,384,"favicon-384x384.png"));
		scaleFormats.add(new ImageScaleFormat(512,512,"favicon-512x512.png"));
		scaleFormats.add(new ImageScaleFormat(120,120,"apple-icon-120x120.png"));
		scaleFormats.add(new ImageScaleFormat(152,152,"apple-icon-152x152.png"));
		scaleFormats.add(new ImageScaleFormat(167,167,"apple-icon-167x167.png"));
		scaleFormats.add(new ImageScaleFormat(180,180,"apple-icon-180x180.png"));
		scaleFormats.add(new ImageScaleFormat(1125,2436,"apple-launch-1125x2436.png"));
		scaleFormats.add(new ImageScaleFormat(1170,2532,"apple-launch-1170x2532.png"));
		scaleFormats.add(new ImageScaleFormat(1242,2208,"apple-launch-1242x2208.png"));
		scaleFormats.add(new ImageScaleFormat(1242,2688,"apple-launch-1242x2688.png"));
		scaleFormats.add(new ImageScaleFormat(1284,2778,"apple-launch-1284x2778.png"));
		scaleFormats.add(new ImageScaleFormat(1536,2048,"apple-launch-1536x2048.png"));
		scaleFormats.add(new ImageScaleFormat(1620,2160,"apple-launch-1620x2160.png"));
		scaleFormats.add(new ImageScaleFormat(1668,2224,"apple-launch-1668x2224.png"));
		scaleFormats.add(new ImageScaleFormat(1668,2388,"apple-launch-1668x2388.png"));
		scaleFormats.add(new ImageScaleFormat(2048,2732,"apple-launch-2048x2732.png"));
		scaleFormats.add(new ImageScaleFormat(750,1334,"apple-launch-750x1334.png"));
		scaleFormats.add(new ImageScaleFormat(828,1792,"apple-launch-828x1792.png"));
		scaleFormats.add(new ImageScaleFormat(144,144,"ms-icon-144x144.png"));

		ImageScaleFormats imageScaleFormats = new ImageScaleFormats();
		imageScaleFormats.setImageScaleFormats(scaleFormats);

		return imageScaleFormats;

	}

	/**
	 * Accepts "png" in any letter case and nothing else; null yields false. For example, "PNG"
	 * gives "image/png" and passes, while "jpg" gives "image/jpg" and fails.
	 */
	public boolean isAllowedAppIconFileType(String fileType) {
		if (fileType == null) return false;

		return "image/png".equals("image/" + fileType.toLowerCase());
	}

	
  /**
   * Scales a fixed local sample image to the first format and writes it to out.png beside it. Any
   * exception along the way prints only "ERROR".
   */
  public static void main(String[] args) throws IOException {
    String img = "/home/user/temp/app/logo_sample.png";
    
    File f = new File(img);    
    FileInputStream fis = new FileInputStream(f);
    try {

      BufferedImage bi = ImageIO.read(fis);
      
      ImageScaleFormat format = getScaleFormats().getImageScaleFormats().get(0);

      BufferedImage resizedImage = resizeImage(bi, format.getWidth(), format.getHeight());

      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      ImageIO.write(resizedImage, "png", baos);

      File outFile = new File("/home/user/temp/app/out.png");
      System.out.println("Filepath for new file: " + outFile.toString());
      Files.copy(new ByteArrayInputStream(baos.toByteArray()), outFile.toPath(), StandardCopyOption.REPLACE_EXISTING);


    } catch (Exception e) {
    	System.out.println("ERROR");
    }
    
  }
	
	
}
