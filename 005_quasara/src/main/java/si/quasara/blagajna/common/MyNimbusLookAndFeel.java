package si.quasara.blagajna.common;

import javax.swing.plaf.nimbus.NimbusLookAndFeel;

import javax.swing.UIDefaults;

/**
 * A Nimbus look-and-feel that allows you to set the default font size.
 */
public class MyNimbusLookAndFeel extends NimbusLookAndFeel {
	
	/**
	 * Null keeps the stock Nimbus size. It must be set before getDefaults() runs to take effect.
	 */
	private Float fontSize;
	
	@Override
	public UIDefaults getDefaults() {
		UIDefaults ret = super.getDefaults();
		if (fontSize != null) {
			// Only the size of "defaultFont" changes; its family and style are kept.
			ret.put("defaultFont", ret.getFont("defaultFont").deriveFont(fontSize.floatValue()));
		}
		return ret;
	}
	
	public void setDefaultFontSize(float fontSize) {
		this.fontSize = fontSize;
	}
	
}
