/*
 * Keeps a scanned image in a temporary PNG file instead of in memory. setImage writes a fresh temp
 * file, marked for deletion on exit, and removes the previous file only after the new write
 * succeeds. getImage reads the file back on every call, and I/O errors are rethrown unchecked.
 */
package si.quasara.common.scanner;

import java.awt.Image;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import si.quasara.common.util.ImageUtils;

public class DiskStoredScannedImage extends ScannedImage {
    private File imageFile;

    /**
     * The superclass constructor calls the overridden setImage, so the file is written during
     * construction. imageFile has no initializer, so that assignment survives.
     */
    public DiskStoredScannedImage(Image image, float dpi, int bitsPerPixel) {
        super(image, dpi, bitsPerPixel);
    }

    @Override
    public Image getImage() {
        try {
            return ImageIO.read(imageFile);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void setImage(Image image) {
        try {
            File oldFile = imageFile;
            imageFile = File.createTempFile("scanned", ".png");
            imageFile.deleteOnExit();
            RenderedImage renderedImage = ImageUtils.getRenderedImage(image);
            ImageIO.write(renderedImage, "png", imageFile);
            if (oldFile != null) {
                oldFile.delete();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
