package si.quasara.blagajna.order.gui.touchscreen;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;

import javax.swing.JPanel;

import si.quasara.blagajna.AdvantikConstants;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.gui.ForwardingActionListener;
import si.quasara.blagajna.common.gui.JOkCancel;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.common.ValidationException;
import si.quasara.common.gui.keyboard.NumPadPanel;
import si.quasara.common.gui.mgwidget.MgDecimalField;
import si.quasara.common.gui.mgwidget.MgLabel;

/**
 * Asks for a price and a discount on the touch screen. The price shown is the gross unit price of
 * a line, or the order total for an order discount; the discount field is prefilled with the
 * line's discount, or the order's in ORDER mode. "OK" or "Cancel" is forwarded to the listeners.
 */
public class PriceAndDiscountInputForm extends JPanel {

	/**
	 * What the discount is for: one order line, the whole order, or every line of the order.
	 */
	public enum Mode {
		ORDERLINE, ORDER, ALL_ORDER_LINES
	}

	private final Money price;
	private final MgDecimalField priceField = new MgDecimalField();
	private final MgDecimalField discountField = new MgDecimalField();
	private final MgLabel discountedPriceLabel = new MgLabel();

	public PriceAndDiscountInputForm(Mode mode, boolean priceEditable, boolean discountEditable, Money price,
	                                 Money inventoryUnitPrice, Discount lineDiscount, Discount orderDiscount, TaxType taxType) {
		super(new BorderLayout(5, 5));
		this.price = price;
		setBorder(AdvantikConstants.CONTENT_PANE_BORDER);

		JPanel fieldsPanel = new JPanel(new GridLayout(0, 2, 5, 5));
		fieldsPanel.add(new MgLabel(I18n.i18n("PriceAndDiscountInputForm.Price", "Price")));
		priceField.setValue(price == null ? null : price.getAmount());
		priceField.setEditable(priceEditable);
		fieldsPanel.add(priceField);
		fieldsPanel.add(new MgLabel(I18n.i18n("PriceAndDiscountInputForm.Discount", "Discount %")));
		Discount discount = mode == Mode.ORDER ? orderDiscount : lineDiscount;
		discountField.setValue(discount == null ? null : discount.getPercentage());
		discountField.setEditable(discountEditable);
		fieldsPanel.add(discountField);
		fieldsPanel.add(new MgLabel(I18n.i18n("PriceAndDiscountInputForm.DiscountedPrice", "Price with discount")));
		fieldsPanel.add(discountedPriceLabel);
		if (inventoryUnitPrice != null) {
			fieldsPanel.add(new MgLabel(I18n.i18n("PriceAndDiscountInputForm.InventoryPrice", "Inventory price")));
			fieldsPanel.add(new MgLabel(I18n.i18n(inventoryUnitPrice)));
		}
		if (taxType != null) {
			fieldsPanel.add(new MgLabel(I18n.i18n("PriceAndDiscountInputForm.Tax", "Tax")));
			fieldsPanel.add(new MgLabel(taxType.getName()));
		}
		add(fieldsPanel, BorderLayout.NORTH);
		add(new NumPadPanel(priceEditable ? priceField : discountField), BorderLayout.CENTER);

		JOkCancel okCancel = new JOkCancel();
		okCancel.setFocusable(false);
		okCancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if ("OK".equals(e.getActionCommand())) {
					getDiscount();
				}
				ForwardingActionListener.forwardActionEvent(PriceAndDiscountInputForm.this, e, true);
			}
		});
		add(okCancel, BorderLayout.SOUTH);
		updateDiscountedPrice();
		ActionListener updater = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				updateDiscountedPrice();
			}
		};
		priceField.addActionListener(updater);
		discountField.addActionListener(updater);
	}

	/**
	 * The entered price in the currency of the price given, or null when none is entered.
	 */
	public Money getPrice() {
		BigDecimal value = priceField.getValue();
		if (value == null) {
			return null;
		}
		return price == null ? new Money(value) : new Money(value, price.getCurrency());
	}

	/**
	 * Null when no discount is entered. A percentage outside 0 to 100 is refused.
	 */
	public Discount getDiscount() {
		BigDecimal value = discountField.getValue();
		if (value == null) {
			return null;
		}
		if (value.signum() < 0 || value.compareTo(Discount.FULL_DISCOUNT.getPercentage()) > 0) {
			throw new ValidationException(I18n.i18n("PriceAndDiscountInputForm.InvalidDiscount",
					"Discount must be between 0 and 100 %."));
		}
		return new Discount(value);
	}

	private void updateDiscountedPrice() {
		Money enteredPrice = getPrice();
		BigDecimal value = discountField.getValue();
		if (enteredPrice == null) {
			discountedPriceLabel.setText("");
		} else if (value == null || value.signum() < 0 || value.compareTo(Discount.FULL_DISCOUNT.getPercentage()) > 0) {
			discountedPriceLabel.setText(I18n.i18n(enteredPrice));
		} else {
			discountedPriceLabel.setText(I18n.i18n(new Discount(value).applyTo(enteredPrice)));
		}
	}

	public void addActionListener(ActionListener actionListener) {
		listenerList.add(ActionListener.class, actionListener);
	}
}
