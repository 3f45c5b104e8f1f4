/*
 * Holds a scanned image together with the resolution and bits per pixel it was captured at, all
 * kept as mutable fields.
 */
package si.quasara.common.scanner;

import java.awt.Image;

public class ScannedImage {
    private float dpi;
    private int bitsPerPixel;
    private Image image;

    public ScannedImage(Image image, float dpi, int bitsPerPixel) {
        // Going through setImage lets an overriding subclass store the image its own way; it runs
        // before dpi and bitsPerPixel are set.
        setImage(image);
        this.dpi = dpi;
        this.bitsPerPixel = bitsPerPixel;
    }

    public float getDpi() {
        return dpi;
    }

    public int getBitsPerPixel() {
        return bitsPerPixel;
    }

    public Image getImage() {
        return image;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    public void setDpi(float dpi) {
        this.dpi = dpi;
    }

    public void setBitsPerPixel(int bitsPerPixel) {
        this.bitsPerPixel = bitsPerPixel;
    }
}
