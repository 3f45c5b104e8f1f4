/*
 * Stand-in for the commercial TWAIN scanning library's (Morena) image transfer, which no registry
 * serves. No scanner device is driven here: a source of this stand-in never delivers an image.
 */
package SK.gnome.morena;

import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;

import SK.gnome.twain.TwainException;
import SK.gnome.twain.TwainSource;

public class MorenaImage implements ImageProducer {

    public MorenaImage(TwainSource source) throws TwainException {
        throw new TwainException("No image transferred from " + source);
    }

    public int getStatus() {
        return 0;
    }

    public int getWidth() {
        return 0;
    }

    public int getHeight() {
        return 0;
    }

    public void addConsumer(ImageConsumer ic) {
    }

    public boolean isConsumer(ImageConsumer ic) {
        return false;
    }

    public void removeConsumer(ImageConsumer ic) {
    }

    public void startProduction(ImageConsumer ic) {
    }

    public void requestTopDownLeftRightResend(ImageConsumer ic) {
    }
}
