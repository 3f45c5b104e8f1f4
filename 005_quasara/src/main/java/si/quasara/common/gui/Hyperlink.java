/*
 * Clickable label: every text set, including in the constructor, is wrapped as an HTML anchor, the
 * cursor is a hand, and each mouse click calls the subclass's handleClick.
 */
package si.quasara.common.gui;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import si.quasara.common.gui.mgwidget.MgLabel;

public abstract class Hyperlink extends MgLabel {

	protected Hyperlink() {
		this(null);
	}

	protected Hyperlink(String text) {
		setText(text);
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				handleClick();
			}
		});
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	}

	protected abstract void handleClick();

	@Override
	public void setText(String text) {
		super.setText("<html><a href>" + text + "</a>");
	}

}
