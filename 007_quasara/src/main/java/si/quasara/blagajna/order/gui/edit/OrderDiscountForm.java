/*
 * Edits a sales order's discounts as a column of discount fields: one per existing DiscountLine,
 * one empty field, then a read-only total built by multiplying the entered discounts together.
 * Typing a discount into the last field appends a fresh empty field, recomputes the total and
 * fires a "discount" property change. updateForm must run first, because it builds the total field
 * that recalculation and the listeners use. updateData and isModified compare each field with the
 * DiscountLine stored on it as a client property.
 */
package si.quasara.blagajna.order.gui.edit;

import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;

import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.data.InvalidDiscountException;
import si.quasara.blagajna.order.data.DiscountLine;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.common.gui.JDiscountField;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgSimpleDocumentListener;
import si.quasara.common.gui.widget.FormLayout;
import si.quasara.common.i18n.I18n;

class OrderDiscountForm extends JPanel {

	/**
	 * Fields in display order. After updateForm this always holds at least one entry, the trailing
	 * empty field.
	 */
	private List<JDiscountField> discountFields = new ArrayList<>();
	private JDiscountField totalDiscountField;
	private MgLabel totalDiscountLabel;
	private JPanel totalDiscountPanel;

	public OrderDiscountForm() {
		setLayout(new FormLayout(3, 0, 0));
	}

	public void updateForm(SalesOrder data, boolean clone) {
		// Rebuilds from scratch, so the fields from an earlier call are dropped along with their
		// links to old discount lines.
		removeAll();
		discountFields.clear();
		if (data != null) {
			//existing discount fields
			for (DiscountLine discountLine : data.getDiscountLines()) {
				addDiscountField(discountLine, clone);
			}
		}
		//add empty discount field by default
		addDiscountField(null, clone);
		//--- total discount field
		totalDiscountField = new JDiscountField();
		totalDiscountField.setEditable(false);
		totalDiscountLabel = new MgLabel(I18n.widgetI18n("OrderDiscountForm.TotalDiscountLabel", "Total discount:"));
		totalDiscountLabel.setLabelFor(totalDiscountField);
		add(totalDiscountLabel);
		totalDiscountPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 1, 0));
		totalDiscountPanel.add(totalDiscountField);
		add(totalDiscountPanel);
		recalculateTotalDiscount();
	}

	public void addDiscountField(DiscountLine discountLine, boolean clone) {
		//new label
		boolean isFirst = getComponentCount() == 0;
		if (isFirst) {
			add(new MgLabel(I18n.widgetI18n("OrderDiscountForm.BaseDiscountLabel", "Discount:")));
		} else {
			add(new MgLabel(I18n.widgetI18n("OrderDiscountForm.AdditionalDiscountLabel", "Additional discount:")));
		}

		//new field
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 1, 0));
		final JDiscountField discountField = new JDiscountField();
		// In clone mode no line is linked, so updateData treats every entered discount as new and
		// appends it instead of replacing the original line.
		if (!clone) {
			discountField.putClientProperty(DiscountLine.class, discountLine);
		}
		// The initial value is set before the listener is registered, so loading an existing
		// discount neither appends a field nor fires an event.
		discountField.setDiscount(discountLine == null ? null : discountLine.getDiscount());
		discountField.getDocument().addDocumentListener(new MgSimpleDocumentListener() {
			@Override
			public void documentChanged(DocumentEvent e) {
				// If the edited text does not parse, the exception skips both the recalculation
				// and the event, and the previous total stays shown.
				try {
					//if the last discount field is changed, add a new discount field
					if (discountField.getDiscount() != null) {
						boolean isLastField = discountFields.get(discountFields.size() - 1) == discountField;
						if (isLastField) {
							//add new label, field and total discount by calling this method again
							remove(totalDiscountLabel);
							remove(totalDiscountPanel);
							addDiscountField(null, false);
							add(totalDiscountLabel);
							add(totalDiscountPanel);
						}
					}
					//recalculate total discount and fire event saying that our discount changed
					Discount discount = recalculateTotalDiscount();
					firePropertyChange("discount", null, discount);
				} catch (InvalidDiscountException ex) {
				}
			}
		});
		discountFields.add(discountField);
		panel.add(discountField);
		add(panel);
		panel.revalidate();
		panel.repaint();
	}

	/**
	 * Folds the valid entries together with multiply, starting from null. Empty and unparsable
	 * fields are skipped.
	 */
	private Discount recalculateTotalDiscount() {
		int numberOfEnteredFields = 0;
		Discount totalDiscount = null;
		for (JDiscountField field : discountFields) {
			try {
				Discount discount = field.getDiscount();
				if (discount != null) {
					numberOfEnteredFields++;
					totalDiscount = discount.multiply(totalDiscount);
				}
			} catch (InvalidDiscountException ex) {
			}
		}
		// With only one entered discount, the total would just repeat that field, so the total is
		// hidden.
		totalDiscountField.setVisible(numberOfEnteredFields > 1);
		totalDiscountField.setDiscount(totalDiscount);
		return totalDiscount;
	}

	/**
	 * A cleared field removes its linked line, and a new entry appends a fresh line. A changed
	 * entry replaces the linked line at the same index, so line order is kept. The method always
	 * returns false.
	 */
	public boolean updateData(Order order) {
		for (JDiscountField discountField : discountFields) {
			DiscountLine discountLine = (DiscountLine) discountField.getClientProperty(DiscountLine.class);
			Discount newDiscount = discountField.getDiscount();
			if (newDiscount == null) {
				order.getDiscountLines().remove(discountLine);
			} else {
				if (discountLine == null) { //add new discount line
					discountLine = new DiscountLine(null, newDiscount);
					order.getDiscountLines().add(discountLine);
				} else if (!discountLine.getDiscount().equals(newDiscount)) { //discount line changed
					//replace with a new discount line at the same position
					order.getDiscountLines().set(order.getDiscountLines().indexOf(discountLine), new DiscountLine(null, newDiscount));
				}
			}
		}
		return false;
	}

	/**
	 * Mirrors updateData's cases without touching the order. The trailing empty field, which has
	 * no linked line, never counts as a change.
	 */
	public boolean isModified() {
		for (JDiscountField discountField : discountFields) {
			DiscountLine discountLine = (DiscountLine) discountField.getClientProperty(DiscountLine.class);
			Discount newDiscount = discountField.getDiscount();
			if (newDiscount == null) {
				if (discountLine != null) {
					return true;
				}
			} else if (discountLine == null || !discountLine.getDiscount().equals(newDiscount)) { //discount line is changed or added
				return true;
			}
		}
		return false;
	}

	/**
	 * Computes the same product as recalculateTotalDiscount, but an InvalidDiscountException from
	 * a field is not caught here and reaches the caller.
	 */
	public Discount getDiscount() {
		Discount totalDiscount = null;
		for (JDiscountField field : discountFields) {
			Discount discount = field.getDiscount();
			if (discount != null) {
				totalDiscount = discount.multiply(totalDiscount);
			}
		}
		return totalDiscount;
	}

	public List<Discount> getDiscounts() {
		return getDiscounts(discountFields);
	}

	private List<Discount> getDiscounts(List<JDiscountField> discountFields) {
		List<Discount> list = new ArrayList<>();
		for (JDiscountField field : discountFields) {
			try {
				Discount discount = field.getDiscount();
				if (discount != null) {
					list.add(discount);
				}
			} catch (InvalidDiscountException ex) {
				//ignore
			}
		}
		return list;
	}

	/**
	 * Requires updateForm to have run. It always creates at least one field, so index 0 exists.
	 */
	public JDiscountField getFirstDiscountField() {
		return discountFields.get(0);
	}

}
