/*
 * Serves and stores per-feature images for a layer: database records from ImageRepository decide
 * which filenames belong to a feature, while the image bytes live on disk under the
 * WORKSPACE_IMAGES_BASE_PATH init parameter, in base/workspace/images/layerId. Reads decode the
 * stored file and encode it again with ImageIO. Uploads are decoded, size-checked, registered as
 * unreviewed entries in a per-layer diff table and written to an upload subfolder under the name
 * the repository returns. The image table and diff table are created on first upload.
 */
package de.telderel.georepo.server.api.images;

import de.telderel.commons.dto.geometa.User;
import de.telderel.georepo.server.GeorepoTools;
import de.telderel.georepo.server.repository.DatasetRepository;
import de.telderel.georepo.server.repository.ImageRepository;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.servlet.ServletContext;
import javax.ws.rs.NotFoundException;

public class ImageService {

    /**
     * Matched by prefixing "image/" to a lowercased extension, so the jpg and jpeg spellings each
     * need their own entry.
     */
    List<String> allowedFileTypes = Arrays.asList("image/png", "image/jpg", "image/jpeg", "image/gif");

    public List<String> getFeatureImages(User user, int layerId, int gfid) throws IOException, SQLException {
        // A layer without an image table is treated as having no images, so an empty list is
        // returned instead of querying.
        boolean imgTableExists = ImageRepository.checkImageTableExists(layerId);
        if (!imgTableExists) {
            System.out.println("Image table does not yet exist for layer "+ layerId +". No images present.");
            return Arrays.asList();
        }

        List<String> images = ImageRepository.getFeatureImages(layerId, gfid);

        // filenames must contain a valid extension
        for (String image : images) {
            // Entries without an extension are only logged; they stay in the returned list.
            if (getFileExtension(image) == null) {
                System.out.println("Invalid image name entry for " + layerId + " and image " + image + ".");
            }
        }
        return images;
    }

    public byte[] getFeatureImage(ServletContext ctx, String workspace, int layerId, int gfid, String filename)
            throws IOException, SQLException {
        String fileExtension = getFileExtension(filename);

        // The extension is also the ImageIO format name used for encoding below, so it is checked
        // against the allowed list first.
        if (!isAllowedFileType(getFileExtension(filename))) {
            throw new InternalError("The image has an incorrect file type.");
        }

        // check if image belongs to feature
        if (!ImageRepository.isImageFromFeature(layerId, gfid, filename)) {
            // it might exist, but it does not belong to the feature
            throw new NotFoundException();
        }

        String imgBasePath = ctx.getInitParameter("WORKSPACE_IMAGES_BASE_PATH");
        if (imgBasePath == null) {
            throw new RuntimeException("Image base path is not set.");
        }
        // Same layout as addImage but without the upload subfolder, e.g. base /data, workspace ws,
        // layer 7, file a.png gives /data/ws/images/7/a.png.
        String imagePath = imgBasePath + "/" + workspace + "/images" + "/" + layerId + "/" + filename;
        System.out.println("Looking up image: " + workspace + "/images/" + layerId + "/" + filename);

        // get image
        BufferedImage image = ImageIO.read(new File(imagePath));
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // The returned bytes are a fresh encoding of the decoded image, not a byte copy of the
        // file on disk.
        ImageIO.write(image, fileExtension, baos);
        byte[] imageData = baos.toByteArray();
        return imageData;
    }

    public void addImage(ServletContext ctx,
                         User user,
                         String workspace,
                         InputStream fileInputStream,
                         String filename,
                         int layerId,
                         int gfid) throws IOException, SQLException {

        // Uploaded images are stored as unreviewed images of an existing feature.

        // check if feature exists, to which the image is added to
        if (!DatasetRepository.doesFeatureExist(layerId, gfid)) {
            // Checked first, so nothing is decoded, created or inserted for a feature that is not
            // in the dataset.
            throw new NotFoundException();
        }

        // check for supported file types
        String fileExtension = getFileExtension(filename);
        if (!isAllowedFileType(fileExtension)) {
            throw new IOException("Unsupported filetype " + fileExtension + ". Must be " +
                    "image/png, image/jpg, image/jpeg or image/gif.");
        }

        String imgBasePath = ctx.getInitParameter("WORKSPACE_IMAGES_BASE_PATH");
        if (imgBasePath == null) {
            throw new RuntimeException("Image upload base path is not set.");
        }
        File basePath = new File(imgBasePath);
        // A missing base directory is accepted because mkdirs below creates the whole path; only
        // an existing non-directory is rejected.
        if (basePath.exists() && !basePath.isDirectory()) {
            throw new RuntimeException("Workspace directory must be a directory.");
        }

        // ImageIO.read returns null when no installed reader recognises the stream, which rejects
        // content that is not an image despite an allowed extension.
        BufferedImage bufferedImage = ImageIO.read(fileInputStream);
        if (bufferedImage == null) {
            throw new IOException("Unsupported image data. Must be " +
                    "image/png, image/jpg, image/jpeg or image/gif.");
        }

        // Either side over 1000 rejects: 1200x800 fails on width, 1000x1000 passes.
        if ((bufferedImage.getWidth() > 1000) || (bufferedImage.getHeight() > 1000)) {
            throw new IOException("Image dimensions should not exceed 1000x1000 pixels.");
        }

        // Both tables must exist before insertUnreviewedImage adds the image to the diff table.
        boolean imgTableExists = ImageRepository.checkImageTableExists(layerId);
        if (!imgTableExists) {
            // create image table
            System.out.println("Image table does not yet exist for layer "+ layerId +". Creating it...");
            ImageRepository.createImageTable(layerId);
        }

        boolean imgDiffTableExists = ImageRepository.checkImageDiffTableExists(layerId);
        if (!imgDiffTableExists) {
            // create diff table
            System.out.println("Diff table does not yet exist for layer "+ layerId +". Creating it...");
            ImageRepository.createImageDiffTable(layerId);
        }

        // add image to image diff table
        String savedImageName = ImageRepository.insertUnreviewedImage(layerId, user.getId(), gfid, fileExtension);

        // write bytes from image to disk
        String imgDirPath = basePath + "/" + workspace + "/images" + "/" + layerId + "/" + "upload";
        System.out.println("Filepath for new file: " + imgDirPath);
        File imagePath = new File(imgDirPath);

        // mkdirs creates the workspace, images, layer and upload folders in one call on the first
        // upload.
        if (!imagePath.exists()) {
            imagePath.mkdirs();
        }
        // The file takes the name returned by the insert rather than the client's filename, so the
        // stored file and its database entry share that name.
        File img = new File(imagePath + "/" + savedImageName);
        ImageIO.write(bufferedImage, fileExtension, img);
    }

    /**
     * Null-safe wrapper around GeorepoTools.getFileExtension; callers treat a null result as
     * invalid.
     */
    public String getFileExtension(String filename) {
        if (filename == null) {
            return null;
        }
        return GeorepoTools.getFileExtension(filename);
    }

    private boolean isAllowedFileType(String fileType) {
        if (fileType == null) {
            return false;
        }
        // Example: "PNG" becomes image/png and passes; "bmp" becomes image/bmp and fails.
        if (allowedFileTypes.contains("image/" + fileType.toLowerCase())) {
            return true;
        }
        return false;
    }
}
