package si.quasara.common.gui.panel;

import static org.junit.Assert.assertEquals;

import java.awt.Color;

import javax.swing.JLabel;

import org.junit.Test;

import si.quasara.blagajna.AdvantikConstants;

/**
 * The touch-screen dialogs' panel, which has no image and paints its labels white.
 */
public class ImagePanelTest {

	@Test
	public void aPanelWithNoImagePaintsItsColourBehindItsWhiteLabels() {
		JLabel label = new JLabel("Login unsuccessful");
		ImagePanel panel = new ImagePanel(null, AdvantikConstants.CASH_REGISTER_DIALOG_BACKGROUND_COLOR, label);
		assertEquals(Color.WHITE, label.getForeground());
		assertEquals(AdvantikConstants.CASH_REGISTER_DIALOG_BACKGROUND_COLOR, panel.getBackground());
	}
}
