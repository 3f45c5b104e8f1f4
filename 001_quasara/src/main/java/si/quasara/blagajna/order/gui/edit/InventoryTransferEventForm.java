/*
 * Edits a single event that moves an order's goods out of or into its inventory, showing only a
 * date and a note. Subclasses supply how an event is issued from the order and how its description
 * is read and written. updateForm fills the fields from an event or from defaults. updateData
 * either issues a new event through the order or changes the date of the existing one, then writes
 * the note.
 */
package si.quasara.blagajna.order.gui.edit;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.util.Date;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.inventory.data.Inventory;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.data.event.InventoryTransferOrderEvent;
import si.quasara.common.FieldValidationException;
import si.quasara.common.gui.date.JDateChooser;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgTextArea;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.ObjectUtils;

/**
 * Document form of a reverse or lease order's event that moves the goods out of the order's
 * inventory or back into it: its date and note. The inventory is the order's, set when the order
 * is saved.
 */
public abstract class InventoryTransferEventForm<EVENT extends InventoryTransferOrderEvent> extends DocumentEventForm<EVENT> {
	private JPanel mainPanel;
	private JDateChooser dateField;
	private MgTextArea descriptionTextArea;
	/**
	 * Supplies the order and its default inventory when a new event is issued.
	 */
	protected final SalesOrderForm salesOrderForm;

	protected InventoryTransferEventForm(SalesOrderForm salesOrderForm) {
		// Builds mainPanel and its fields first; mainPanel is null until this call, and the next
		// lines add it.
		$$$setupUI$$$();
		setLayout(new BorderLayout(5, 5));
		add(mainPanel);
		this.salesOrderForm = salesOrderForm;
	}

	/**
	 * Creates the event on the order; updateData calls it only when no event exists yet.
	 */
	protected abstract EVENT issue(SalesOrder order, Date date, Inventory inventory);

	protected abstract String getDescription(EVENT event);

	protected abstract void setDescription(EVENT event, String description);

	@Override
	public boolean isEDocumentPossible() {
		// These events have no electronic document, so both checks answer false.
		return false;
	}

	@Override
	public boolean isEDocumentEnabled() {
		return false;
	}

	@Override
	public void updateForm(EVENT data) {
		super.updateForm(data);
		// A new event starts at the current time with an empty note.
		dateField.setDate(data == null ? DateUtils.now() : data.getTimestamp());
		descriptionTextArea.setText(data == null ? "" : getDescription(data));
	}

	@Override
	public EVENT updateData(EVENT data) {
		if (data == null) {
			// A new event is issued on the order with the entered date and the order form's
			// default inventory. An existing event only gets the new date and keeps its inventory.
			data = issue(salesOrderForm.getSalesOrder(), dateField.getDate(), salesOrderForm.getDefaultInventory());
		} else {
			data.setTimestamp(dateField.getDate());
		}
		// The note is written in both cases, once the event exists.
		setDescription(data, descriptionTextArea.getText());
		return data;
	}

	@Override
	public void assertFormDataValid(EVENT data) {
		// Only the date is required; an empty note is allowed.
		if (dateField.getDate() == null)
			throw new FieldValidationException(I18n.i18n("InventoryTransferEventForm.NoDateEntered", "Please enter the date!"), dateField);
	}

	@Override
	public boolean isModified(EVENT data) {
		// With no event yet, any entered date or non-empty note counts as a change.
		if (data == null)
			return dateField.isEntered() || ObjectUtils.isDifferent(descriptionTextArea.getText(), "");
		// Otherwise the form is modified when its date or note differs from the event's.
		return ObjectUtils.isDifferent(dateField.getDate(), data.getTimestamp())
				|| ObjectUtils.isDifferent(descriptionTextArea.getText(), getDescription(data));
	}

	/**
	 * The goods are moved by the event itself, so it is not voided apart from its order.
	 */
	@Override
	public boolean canDocumentBeVoided(EVENT document) {
		return false;
	}

	@Override
	public boolean canDocumentBeRestored(EVENT document) {
		// Restoring is refused for the same reason as voiding.
		return false;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// The fields follow the enabled state, so a disabled form shows its values read-only.
		dateField.setEditable2(enabled);
		descriptionTextArea.setEditable(enabled);
	}

	private void $$$setupUI$$$() {
		mainPanel = new JPanel();
		// Two rows by two columns: labels on the left, date and note on the right. The note's
		// scroll pane is the only cell that fills and grows.
		mainPanel.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1));
		final MgLabel mgLabel1 = new MgLabel();
		mgLabel1.setText("Date:");
		mgLabel1.setZz_i18n("InventoryTransferEventForm.DateLabel");
		mainPanel.add(mgLabel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		dateField = new JDateChooser();
		mainPanel.add(dateField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final MgLabel mgLabel2 = new MgLabel();
		mgLabel2.setText("Note:");
		mgLabel2.setZz_i18n("InventoryTransferEventForm.DescriptionLabel");
		mainPanel.add(mgLabel2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final JScrollPane scrollPane1 = new JScrollPane();
		mainPanel.add(scrollPane1, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
		descriptionTextArea = new MgTextArea();
		descriptionTextArea.setLineWrap(true);
		descriptionTextArea.setRows(3);
		scrollPane1.setViewportView(descriptionTextArea);
		mgLabel1.setLabelFor(dateField);
		mgLabel2.setLabelFor(descriptionTextArea);
	}

	public JComponent $$$getRootComponent$$$() {
		return mainPanel;
	}
}
