/*
 * Acquires every image a TWAIN source offers through the Morena library and wraps each one in a
 * ScannedImage. Each pass fetches one image, records the source's actual X resolution and bits per
 * pixel, and repeats while the source reports more images. Every image is stored either in memory
 * or on disk.
 */
package si.quasara.common.scanner;

import SK.gnome.morena.MorenaImage;
import SK.gnome.twain.TwainException;
import SK.gnome.twain.TwainSource;

import java.awt.Image;
import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class ScannerUtils {
    private static final Logger LOG = Logger.getLogger(ScannerUtils.class);

    public static List<ScannedImage> doScan(TwainSource twainSource, boolean keepScannedImagesInMemory) throws TwainException {
        List<ScannedImage> list = new ArrayList<>();
        do {
            LOG.info("Getting image from twainSource: " + twainSource);
            MorenaImage morenaImage = new MorenaImage(twainSource);

            int imageStatus = morenaImage.getStatus();
            // Any status other than 3 ends acquisition without an exception, and the images
            // collected so far are still returned.
            if (imageStatus != 3) {
                LOG.info("Received morenaImage status " + imageStatus);
                break;
            }

            LOG.info("Scanned image: " + morenaImage);
            LOG.info("width x height: " + morenaImage.getWidth() + " x " + morenaImage.getHeight());

            Image img = Toolkit.getDefaultToolkit().createImage(morenaImage);

            // Only the X resolution becomes the stored dpi; the Y resolution is just logged.
            float dpi = (float) twainSource.getActualXResolution();
            int bitsPerPixel = twainSource.getActualBitsPerPixel();
            LOG.info("Actual X resolution: " + twainSource.getActualXResolution());
            LOG.info("Actual Y resolution: " + twainSource.getActualYResolution());
            LOG.info("Actual bits/pixel:" + twainSource.getActualBitsPerPixel());
            LOG.info("Actual image width:" + twainSource.getActualImageWidth());
            LOG.info("Actual pixel type:" + twainSource.getActualPixelType());

            LOG.info("img.width x height: " + img.getWidth(null) + " x " + img.getHeight(null));

            // With keepScannedImagesInMemory, the first three images stay in memory and later ones
            // go to temporary files; without it, every image is disk-stored. Example: five pages
            // in memory mode give three ScannedImage and two DiskStoredScannedImage objects, and
            // the disk-stored ones write their files as they are constructed.
            if (keepScannedImagesInMemory && list.size() < 3) {
                list.add(new ScannedImage(img, dpi, bitsPerPixel));
            } else {
                list.add(new DiskStoredScannedImage(img, dpi, bitsPerPixel));
            }

        } while (twainSource.hasMoreImages());
        return list;
    }
}
