/*
 * Callback, in the form of an EventListener, that receives a whole batch of scanned images in one
 * call.
 */
package si.quasara.blagajna.attachment.gui;

import java.util.EventListener;
import java.util.List;

import si.quasara.common.scanner.ScannedImage;

public interface ScanListener extends EventListener {
	public void imagesScanned(List<ScannedImage> images);
}
