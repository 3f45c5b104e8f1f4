/*
 * Forwards two table action commands to the sales form, a language change and the closing of the
 * service point selector, and ignores every other command.
 */
package si.quasara.blagajna.order.gui.touchscreen.orderform;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class OrderLinesTableActionListener implements ActionListener {

	private TouchScreenSalesOrderForm tssof;

	public OrderLinesTableActionListener(TouchScreenSalesOrderForm tssof) {
		this.tssof = tssof;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if ("LanguageChanged".equals(e.getActionCommand())) {
			tssof.handleLanguageChanged();
		} else if ("ServicePointSelectorClosed".equals(e.getActionCommand())) {
			tssof.handleServicePointSelectorClosed();
		}
	}

}
