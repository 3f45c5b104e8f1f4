/*
 * Image helpers built on Java2D and ImageIO: loading from bytes or files, turning by a quarter
 * turn, and scaling. Every scaling path ends in getRenderedImage(image, width, height), which
 * draws the source with bicubic interpolation into a new ARGB BufferedImage. getThumbnail first
 * waits for the image to finish loading, then shrinks one target side so the aspect ratio is kept.
 */
package si.quasara.common.util;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class ImageUtils {

	public static Image rotate(Image image, boolean clockwise) {
		// Width and height are swapped for the output, which is opaque RGB, so any transparency is
		// lost.
		BufferedImage img = new BufferedImage(image.getHeight(null), image.getWidth(null), BufferedImage.TYPE_INT_RGB);
		Graphics2D g2 = (Graphics2D) img.getGraphics();
		g2.rotate(Math.toRadians(clockwise ? 90 : -90));
		if (clockwise) {
			// The translation acts in the rotated coordinates: a source pixel (x, y) lands at
			// (height - y, x), inside the new image. The counterclockwise branch maps it to (y,
			// width - x).
			g2.translate(0, -image.getHeight(null));
		} else {
			g2.translate(-image.getWidth(null), 0);
		}
		g2.drawImage(image, 0, 0, null);
		g2.dispose();
		return img;
	}

	/** Resizes image to given thumbnail size. */
	public static Image getThumbnail(Image image, int thumbWidth, int thumbHeight) {

		try {
			// In case image is not yet fully loaded.
			MediaTracker mediaTracker = new MediaTracker(new Container());
			mediaTracker.addImage(image, 0);
			// Blocks until the image has loaded or failed to load; an interruption is rethrown as
			// a RuntimeException.
			mediaTracker.waitForID(0);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}

		// Maintain the aspect ratio throughout the resize
		double thumbRatio = (double) thumbWidth / (double) thumbHeight;
		int imageWidth = image.getWidth(null);
		int imageHeight = image.getHeight(null);
		double imageRatio = (double) imageWidth / (double) imageHeight;
		// For a 100x100 thumbnail and a 400x200 image the ratios are 1 and 2, so the height
		// becomes (int)(100 / 2) = 50, giving 100x50. A 200x400 image instead gives 50x100.
		if (thumbRatio < imageRatio) { // image relatively wider than thumbnail
			thumbHeight = (int) (thumbWidth / imageRatio);
		} else { // image relatively taller than thumbnail
			thumbWidth = (int) (thumbHeight * imageRatio);
		}
		return resizeImage(image, thumbWidth, thumbHeight);
	}

	public static Image resizeImage(Image image, Dimension size) {
		return resizeImage(image, size.width, size.height);
	}

	public static Image resizeImage(Image image, int width, int height) {
		return getRenderedImage(image, width, height);
	}

	public static Image getImage(byte[] bytes) {
		try {
			BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
			// ImageIO.read returns null when no registered reader recognizes the data.
			if (image == null) {
				throw new RuntimeException("Cannot read image from bytes (ImageIO.read() returned null)");
			}
			return image;
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}
	}

	public static Image getImage(File file) {
		try {
			BufferedImage image = ImageIO.read(file);
			if (image == null) {
				throw new RuntimeException("Cannot read image from bytes (ImageIO.read() returned null)");
			}
			return image;
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}
	}

	public static RenderedImage getRenderedImage(Image image) {
		// An image that is already a RenderedImage, such as a BufferedImage, is returned as is,
		// without redrawing.
		if (image instanceof RenderedImage) {
			return (RenderedImage) image;
		} else {
			return getRenderedImage(image, image.getWidth(null), image.getHeight(null));
		}
	}

	public static BufferedImage getRenderedImage(Image image, int width, int height) {
		BufferedImage resizedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = resizedImage.createGraphics();
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g2.drawImage(image, 0, 0, width, height, null);
		g2.dispose();
		return resizedImage;
	}
}
