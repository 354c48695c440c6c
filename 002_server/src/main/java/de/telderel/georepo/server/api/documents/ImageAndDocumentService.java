package de.telderel.georepo.server.api.documents;

import de.telderel.commons.dto.User;
import de.telderel.georepo.server.GeorepoTools;
import de.telderel.georepo.server.repository.DatasetRepository;
import de.telderel.georepo.server.repository.ImageOrDocumentRepository;
import de.telderel.georepo.server.tools.TableTools;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import javax.servlet.ServletContext;
import javax.ws.rs.NotFoundException;

/**
 * Files of a layer live under <base>/workspaces/<workspace>/images/<layerId>: reviewed files
 * directly there, unreviewed ones in its /upload folder. The base comes from the servlet init
 * parameter GEOREPO_SERVER_BASE_PATH, and every method that touches disk throws a RuntimeException
 * when it is unset.
 */
public class ImageAndDocumentService {
    /**
     * Entries are matched against "image/" plus the lowercased extension, so "PNG" becomes
     * "image/png" and matches.
     */
    List<String> allowedImageFileTypes = Arrays.asList("image/png", "image/jpg", "image/jpeg", "image/gif", "image/ico");
    /**
     * Only the extension "pdf", in any case, passes for DOCUMENT.
     */
    List<String> allowedDocumentFileTypes = Arrays.asList("application/pdf");

    /**
     * Gets all the images associated with the given feature.
     * @param layerId The layer identifier.
     * @param gfid The feature identifier.
     * @return Returns a list of image names, or an empty list if the image table does not exist.
     * @throws IOException May be thrown on I/O errors.
     * @throws SQLException May throw a sql exception on database errors.
     */
    @Deprecated
    public List<String> getFeatureImages(int layerId, int gfid) throws IOException, SQLException {
        // A layer without an image table simply has no images yet. The result is the fixed-size
        // empty list from Arrays.asList, so callers cannot add to it.
        boolean tableExists = ImageOrDocumentRepository.checkImageTableExists(layerId);
        if (!tableExists) {
            System.out.println("Image and document table does not yet exist for layer " + layerId + ". No images or documents present.");
            return Arrays.asList();
        }

        List<String> images = ImageOrDocumentRepository.getFeatureImages(layerId, gfid);
        for (String image : images) {
            // Entries without an extension are only logged; they are still returned.
            if (getFileExtension(image) == null) {
                System.out.println("Invalid file name entry for " + layerId + " and file " + image + ".");
            }
        }
        return images;
    }

    /**
     * Gets all the images or documents associated with the given feature.
     * @param user The querying user.
     * @param workspace The workspace.
     * @param layerId The layer identifier.
     * @param gfid The feature identifier.
     * @param documentType The type of search.
     * @return Returns a list of feature documents, or an empty list if the image table does not exist.
     * @throws IOException May be thrown on I/O errors.
     * @throws SQLException May throw a sql exception on database errors.
     */
    public List<FeatureDocument> getFeatureImagesOrDocuments(User user, String workspace, int layerId, int gfid, DocumentType documentType) throws IOException, SQLException {
        // A missing table counts as no entries, not as an error; the returned empty list is
        // fixed-size.
        boolean tableExists = ImageOrDocumentRepository.checkImageTableExists(layerId);
        if (!tableExists) {
            System.out.println("Image and document table does not yet exist for layer " + layerId + ". No images or documents present.");
            return Arrays.asList();
        }

        return ImageOrDocumentRepository.getFeatureImagesOrDocuments(user, workspace, layerId, gfid, documentType);
    }

    /**
     * Gets the image or document file for the given feature and filename.
     * @param ctx The servlet context.
     * @param workspace The workspace.
     * @param layerId The layer identifier.
     * @param gfid The identifier of the feature.
     * @param filename The filename of the image.
     * @param documentType The type of search.
     * @return The file contents, iff existent. If the file does not belong to the feature or does not exist, an exception is thrown.
     * @throws NoSuchFileException May be thrown if the file could not be read.
     * @throws IOException May be thrown on errors for instance if the image type is invalid.
     * @throws SQLException May be thrown on database errors.
     */
    public byte[] getFeatureImageOrDocument(ServletContext ctx, String workspace, int layerId, int gfid, String filename, DocumentType documentType) throws NoSuchFileException, IOException, SQLException {
        // The type check runs before any database lookup. A null filename fails here too, because
        // its extension is null.
        if (!isAllowedFileType(getFileExtension(filename), documentType)) {
            throw new IOException("The file has an incorrect file type.");
        }

        // The file must be recorded for this feature before the disk is read. This lookup passes
        // false, getDiffFeatureImageOrDocument passes true.
        if (!ImageOrDocumentRepository.isImageFromFeature(layerId, gfid, filename, false)) {
            throw new NotFoundException();
        }

        String georepoServerBasePath = ctx.getInitParameter("GEOREPO_SERVER_BASE_PATH");
        if (georepoServerBasePath == null) {
            throw new RuntimeException("georepo-server base path is not set.");
        }

        // Base "/srv/georepo", workspace "ws", layer 7 and "abc.png" give
        // "/srv/georepo/workspaces/ws/images/7/abc.png".
        String filePath = georepoServerBasePath + "/workspaces/" + workspace + "/images/" + layerId + "/" + filename;
        System.out.println("Looking up '" + documentType.name() + "' (IMAGE or DOCUMENT): " + filePath);

        // A missing file is reported as NotFoundException rather than as NoSuchFileException from
        // readAllBytes. With NOFOLLOW_LINKS a symbolic link is judged by the link itself.
        if (!Files.exists(new File(filePath).toPath(), LinkOption.NOFOLLOW_LINKS)) {
            throw new NotFoundException();
        }

        // The whole file is read into memory.
        return Files.readAllBytes(new File(filePath).toPath());
    }

    /**
     * Gets the unreviewed image or document file for the given feature and filename.
     * @param ctx The servlet context.
     * @param workspace The workspace.
     * @param layerId The layer identifier.
     * @param gfid The identifier of the feature.
     * @param filename The filename of the image.
     * @param documentType The type of search.
     * @return The file contents, iff existent. If the file does not belong to the feature or does not exist, an exception is thrown.
     * @throws IOException May be thrown on errors for instance if the image type is invalid.
     * @throws NoSuchFileException May be thrown if the file could not be read.
     * @throws SQLException May be thrown on database errors.
     */
    public byte[] getDiffFeatureImageOrDocument(ServletContext ctx, String workspace, int layerId, int gfid, String filename, DocumentType documentType) throws IOException, NoSuchFileException, SQLException {
        if (!isAllowedFileType(getFileExtension(filename), documentType)) {
            throw new IOException("The file has an incorrect file type.");
        }

        if (!ImageOrDocumentRepository.isImageFromFeature(layerId, gfid, filename, true)) {
            throw new NotFoundException();
        }

        String georepoServerBasePath = ctx.getInitParameter("GEOREPO_SERVER_BASE_PATH");
        if (georepoServerBasePath == null) {
            throw new RuntimeException("georepo-server base path is not set.");
        }

        // Unreviewed files are read from the /upload subfolder of the layer directory.
        String filePath = georepoServerBasePath + "/workspaces/" + workspace + "/images/" + layerId + "/upload/" + filename;
        System.out.println("Looking up '" + documentType.name() + "' (IMAGE or DOCUMENT): " + filePath);

        if (!Files.exists(new File(filePath).toPath(), LinkOption.NOFOLLOW_LINKS)) {
            throw new NotFoundException();
        }

        return Files.readAllBytes(new File(filePath).toPath());
    }

    /**
     * Gets all the unreviewed images or documents (all diff entries).
     * @param user The user.
     * @param workspace The workspace.
     * @param layerId The layer identifier.
     * @param documentType The type of search.
     * @return Returns a list of unreviewed feature documents, or an empty list if the diff table does not exist.
     * @throws IOException May be thrown on I/O errors.
     * @throws SQLException May be thrown on database errors.
     */
    public List<FeatureDocument> getUnreviewedImagesOrDocuments(User user, String workspace, int layerId, DocumentType documentType) throws IOException, SQLException {
        // Without a diff table there are no pending uploads, so an empty fixed-size list is
        // returned.
        boolean tableExists = ImageOrDocumentRepository.checkImageDiffTableExists(layerId);
        if (!tableExists) {
            System.out.println("Image and document diff table does not yet exist for layer " + layerId + ". No diff images or documents present.");
            return Arrays.asList();
        }

        return ImageOrDocumentRepository.getUnreviewedImagesOrDocuments(user, workspace, layerId, documentType);
    }

    /**
     * Add a new not yet reviewed image or document for the given feature. Inserts a new entry into the diff table and stores the file in the layer's /upload folder.
     * @param ctx The servlet context.
     * @param user The user executing the request.
     * @param workspace The workspace.
     * @param fileInputStream The input stream containing the document.
     * @param filename The filename.
     * @param layerId The layer identifier.
     * @param gfid The geo feature identifier.
     * @param documentType The document type.
     * @param description The description of the image or document file.
     * @return Returns the identifier of the new unreviewed image or document entry.
     * @throws IOException May throw an exception on faulty format.
     * @throws SQLException May throw an exception on internal database errors.
     */
    public int addImageOrDocument(ServletContext ctx, User user, String workspace, InputStream fileInputStream, String filename, int layerId, int gfid, DocumentType documentType, String description) throws IOException, SQLException {
        // The finally block closes the stream on every path, including the early NotFoundException
        // and the size rejection, so callers must not reuse it.
        try {
            // The feature is checked first, so nothing is created on disk or in the database for
            // an unknown feature.
            if (!DatasetRepository.doesFeatureExist(layerId, gfid)) {
                throw new NotFoundException();
            }

            String fileExtension = getFileExtension(filename);
            if (!isAllowedFileType(fileExtension, documentType)) {
                if (documentType.equals(DocumentType.IMAGE))
                    throw new IOException("Unsupported filetype " + fileExtension + ". Must be image/png, image/jpg, image/jpeg or image/gif.");
                else
                    throw new IOException("Unsupported filetype " + fileExtension + ". Must be application/pdf.");
            }

            String georepoServerBasePath = ctx.getInitParameter("GEOREPO_SERVER_BASE_PATH");
            if (georepoServerBasePath == null) {
                throw new RuntimeException("georepo-server base path is not set.");
            }

            File basePath = new File(georepoServerBasePath + "/workspaces");

            // A missing workspaces directory is allowed, because mkdirs below creates it. Only an
            // existing non-directory stops the upload.
            if (basePath.exists() && !basePath.isDirectory())
                throw new RuntimeException("Workspace directory must be a directory.");

            // Both tables are created on the first upload for a layer; the read methods treat
            // their absence as empty.
            boolean imgTableExists = ImageOrDocumentRepository.checkImageTableExists(layerId);
            if (!imgTableExists) {
                System.out.println("Image table does not yet exist for layer " + layerId + ". Creating it...");
                ImageOrDocumentRepository.createImageTable(layerId);
            }

            boolean imgDiffTableExists = ImageOrDocumentRepository.checkImageDiffTableExists(layerId);
            if (!imgDiffTableExists) {
                System.out.println("Diff table does not yet exist for layer " + layerId + ". Creating it...");
                ImageOrDocumentRepository.createImageDiffTable(layerId);
            }

            // Only the extension is kept from the client's name, lowercased: "Map.PNG" is stored
            // as a 12-character string from createAlphanumericString plus ".png".
            String serverGeneratedFilename =
                    GeorepoTools.createAlphanumericString(12) +
                            "." +
                            fileExtension.toLowerCase();

            // Unreviewed images and documents are stored in the /images/[layerId]/upload folder.
            String imgDirPath = basePath + "/" + workspace + "/images/" + layerId + "/upload";

            File imagePath = new File(imgDirPath);

            // mkdirs creates every missing level at once, from the workspace down to /upload.
            if (!imagePath.exists())
                imagePath.mkdirs();

            File outFile = new File(imagePath + "/" + serverGeneratedFilename);

            System.out.println("Filepath for new file: " + outFile.toString());

            // With REPLACE_EXISTING, an existing file with the same generated name is overwritten.
            Files.copy(fileInputStream, outFile.toPath(), StandardCopyOption.REPLACE_EXISTING);

            // The size is known only after the whole stream has been copied. An oversize document
            // is therefore written, measured and then deleted. The limit of 10240000 bytes is
            // 10000 × 1024. Images have no size limit here.
            if (!documentType.equals(DocumentType.IMAGE)) {
                if (documentType.equals(DocumentType.DOCUMENT)) {
                    if (outFile.length() > 10240000) {
                        Files.delete(outFile.toPath());
                        throw new IOException("File size should not exceed 10MB.");
                    }
                }
            }

            // The diff row is inserted only after the file is stored and has passed the size
            // check.
            int diffImageId = ImageOrDocumentRepository.insertUnreviewedImage(layerId, user.getId(), gfid, serverGeneratedFilename, documentType, description);

            return diffImageId;
        } finally {
            if (fileInputStream != null) {
                fileInputStream.close();
            }
        }
    }

    /**
     * Accepts the unreviewed image. This moves the file from the /upload folder to the reviewed directory of the layer and moves the entry from the diff table to the image table.
     * @param ctx The servlet context.
     * @param layerId The id of the feature's layer.
     * @param gfid The id of the feature.
     * @param diffDocumentFilename The filename of the diff image or document.
     * @param workspace The workspace.
     * @param documentType The type of the document.
     * @throws IOException May be thrown on faulty format.
     */
    public void acceptImageOrDocument(ServletContext ctx, int layerId, int gfid, String diffDocumentFilename, String workspace, DocumentType documentType) throws IOException {
        // The repository call runs before any file handling. The filename it returns, not
        // diffDocumentFilename, decides which file is moved. A null return throws after that call
        // has already completed.
        String imagesTable = TableTools.getImageTableName(layerId);
        String diffImagesTable = TableTools.getImageDiffTableName(layerId);
        String filename = ImageOrDocumentRepository.acceptNewImageOrDocument(imagesTable, diffImagesTable, gfid, diffDocumentFilename, documentType);

        if (filename == null) {
            throw new RuntimeException("Invalid contents in diffImageTable. Filename is null.");
        }

        String georepoServerBasePath = ctx.getInitParameter("GEOREPO_SERVER_BASE_PATH");
        if (georepoServerBasePath == null) {
            throw new RuntimeException("georepo-server base path is not set.");
        }

        String reviewedImageDirPath = georepoServerBasePath + "/workspaces/" + workspace + "/images/" + layerId;
        String imgDirPath = reviewedImageDirPath + "/upload";

        File imagePath = new File(imgDirPath + "/" + filename);

        if (!imagePath.exists()) {
            throw new RuntimeException("Image upload directory does not exist.");
        }

        File reviewedImageDir = new File(reviewedImageDirPath);

        if (!reviewedImageDir.exists()) {
            reviewedImageDir.mkdirs();
        }

        File outFile = new File(reviewedImageDir + "/" + filename);

        System.out.println("Moving file " + imagePath + " to " + outFile + ".");

        // REPLACE_EXISTING means a reviewed file with the same name is overwritten.
        Files.move(imagePath.toPath(), outFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Declines the unreviewed image. This removes the entry from the diff table and deletes the diff file from the /upload directory.
     * @param ctx The servlet context.
     * @param layerId The id of the feature's layer.
     * @param gfid The id of the feature.
     * @param diffDocumentFilename The filename of the diff image or document.
     * @param workspace The workspace.
     * @param documentType The type of the document.
     * @throws IOException May be thrown on faulty format.
     */
    public void declineImageOrDocument(ServletContext ctx, int layerId, int gfid, String diffDocumentFilename, String workspace, DocumentType documentType) throws IOException {
        String imagesTable = TableTools.getImageTableName(layerId);
        String diffImagesTable = TableTools.getImageDiffTableName(layerId);
        // As in acceptImageOrDocument, the repository call runs first, and its returned filename
        // picks the file to delete.
        String filename = ImageOrDocumentRepository.declineNewImageOrDocument(imagesTable, diffImagesTable, gfid, diffDocumentFilename, documentType);

        if (filename == null) {
            throw new RuntimeException("Invalid contents in diffImageTable. Filename is null.");
        }

        String georepoServerBasePath = ctx.getInitParameter("GEOREPO_SERVER_BASE_PATH");
        if (georepoServerBasePath == null) {
            throw new RuntimeException("georepo-server base path is not set.");
        }

        String reviewedImageDirPath = georepoServerBasePath + "/workspaces/" + workspace + "/images/" + layerId;
        String unreviewedImgDirPath = reviewedImageDirPath + "/upload";

        File unreviewedImage = new File(unreviewedImgDirPath + "/" + filename);

        // A missing file throws after the repository call has already returned.
        if (!unreviewedImage.exists())
            throw new RuntimeException("Image does not exist.");

        Files.delete(unreviewedImage.toPath());
    }

    /**
     * Gets the file extension from the given filename.
     * @param filename The file name.
     * @return The file extension without the period, or null if the filename is null.
     */
    public String getFileExtension(String filename) {
        // Returning early on null means GeorepoTools.getFileExtension is never called with null.
        if (filename == null)
            return null;

        return GeorepoTools.getFileExtension(filename);
    }

    /**
     * Checks whether the given file type is allowed.
     * @param fileType The file extension (without the leading dot).
     * @param documentType The type indicating whether the document is an image or document.
     * @return Returns true iff the file type is allowed, false otherwise.
     */
    public boolean isAllowedFileType(String fileType, DocumentType documentType) {
        // A null extension, for example from a null filename, is never allowed.
        if (fileType == null)
            return false;

        if (documentType.equals(DocumentType.IMAGE) && allowedImageFileTypes.contains("image/" + (fileType.toLowerCase())))
            return true;

        // The comparison is case-insensitive, so "PDF" passes as "application/pdf".
        if (documentType.equals(DocumentType.DOCUMENT) && allowedDocumentFileTypes.contains("application/" + (fileType.toLowerCase())))
            return true;

        return false;
    }
}
