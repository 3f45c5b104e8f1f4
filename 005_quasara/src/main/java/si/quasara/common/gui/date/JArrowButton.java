package si.quasara.common.gui.date;

import si.quasara.blagajna.common.exception.ArrowIcon;
import si.quasara.common.gui.mgwidget.MgButton;

public class JArrowButton extends MgButton {

	/**
	 * Creates a button with an arrow of the specified direction
	 */
	public JArrowButton(int direction) {
		this(direction, null);
	}

	public JArrowButton(int direction, String actionCommand) {
		// Empty text so only the arrow icon shows; actionCommand may be null.
		super("", actionCommand);
		setIcon(new ArrowIcon(this, direction, ArrowIcon.Style.TRIANGLE));
	}

}
