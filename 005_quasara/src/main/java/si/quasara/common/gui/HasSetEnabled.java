package si.quasara.common.gui;

/**
 * Defines components that have an enabled state and can be enabled and disabled.
 */
public interface HasSetEnabled {

	/**
	 * @see javax.swing.JComponent#setEnabled(boolean)
	 */
	void setEnabled(boolean enabled);

	/**
	 * @see java.awt.Component#isEnabled()
	 */
	boolean isEnabled();

}
