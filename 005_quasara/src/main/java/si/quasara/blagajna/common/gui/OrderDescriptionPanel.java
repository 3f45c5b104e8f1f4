package si.quasara.blagajna.common.gui;

import si.quasara.common.gui.mgwidget.MgTextArea;

/**
 * Displays an invoice comment and automatically hides when description is empty
 */
public class OrderDescriptionPanel extends MgTextArea
{
	public OrderDescriptionPanel() {
		setEditable(false);
		setVisible(false); // hidden until a non-empty description is set
	}

	public void setOrderDescription(String invoiceComment) {
		setText(invoiceComment);
		// Both null and an empty comment hide the panel.
		setVisible(invoiceComment != null && invoiceComment.length() >= 1);
	}
}
