/*
 * Checks that the image viewer can still paint after a mouse press starts a zoom rectangle. The
 * test takes the image panel out of the viewer's scroll pane, presses at 5,5 and paints onto an
 * off-screen image; it passes as long as no exception is thrown.
 */
package si.quasara.common.gui.image;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.JScrollPane;

import org.junit.Test;

public class ImageViewerPanelTest {

	@Test
	public void theImageStillPaintsWhileAZoomRectangleIsDrawn() {
		ImageViewerPanel viewer = new ImageViewerPanel(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB));
		// The scroll pane is the root component's second child, and its viewport view is the panel
		// that draws the image.
		JComponent imagePanel = (JComponent) ((JScrollPane) viewer.$$$getRootComponent$$$().getComponent(1)).getViewport().getView();
		// Mouse events reach the panel once anything listens to them, as a tooltip does.
		imagePanel.addMouseListener(new MouseAdapter() {});
		// The panel is never laid out in a window, so it is given the 40 by 30 size of the image
		// by hand.
		imagePanel.setSize(40, 30);
		imagePanel.dispatchEvent(new MouseEvent(imagePanel, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, false));
		BufferedImage screen = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		imagePanel.paint(screen.createGraphics());
	}
}
