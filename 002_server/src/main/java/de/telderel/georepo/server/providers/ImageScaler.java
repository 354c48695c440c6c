package de.telderel.georepo.server.providers;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;

/**
 * Scales images to a given size.
 */
public class ImageScaler {

	/**
	 * Draws the image onto a new transparent image of exactly the target size (the aspect ratio is
	 * not kept).
	 */
	public static BufferedImage resizeImage(BufferedImage originalImage, int targetWidth, int targetHeight) throws IOException {
		if (originalImage == null) {
			throw new IOException("No readable image.");
		}
		BufferedImage resized = new BufferedImage(targetWidth, targetHeight, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = resized.createGraphics();
		try {
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(originalImage, 0, 0, targetWidth, targetHeight, null);
		} finally {
			g.dispose();
		}
		return resized;
	}
}
