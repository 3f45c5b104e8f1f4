/*
 * Stand-in for the commercial TWAIN scanning library's data source, which no registry serves. It
 * keeps the settings it is given and, having no device behind it, has no images to deliver.
 */
package SK.gnome.twain;

public class TwainSource {

    private final String name;
    private double resolution;
    private int pixelType;
    private int bitDepth;
    private boolean autoScan;

    public TwainSource(String name) {
        this.name = name;
    }

    public void setGrayScaleMode() throws TwainException {
        pixelType = 1;
        bitDepth = 8;
    }

    public void setResolution(double resolution) throws TwainException {
        this.resolution = resolution;
    }

    public void setPixelType(int pixelType) throws TwainException {
        this.pixelType = pixelType;
    }

    public void setBitDepth(int bitDepth) throws TwainException {
        this.bitDepth = bitDepth;
    }

    public void setAutoScan(boolean autoScan) throws TwainException {
        this.autoScan = autoScan;
    }

    public boolean hasMoreImages() throws TwainException {
        return false;
    }

    public double getActualXResolution() throws TwainException {
        return resolution;
    }

    public double getActualYResolution() throws TwainException {
        return resolution;
    }

    public int getActualBitsPerPixel() throws TwainException {
        return bitDepth;
    }

    public int getActualImageWidth() throws TwainException {
        return 0;
    }

    public int getActualPixelType() throws TwainException {
        return pixelType;
    }

    public String toString() {
        return name;
    }
}
