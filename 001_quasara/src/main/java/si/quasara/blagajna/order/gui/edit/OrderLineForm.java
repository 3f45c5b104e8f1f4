/*
 * Edits one order line in a panel built by $$$setupUI$$$, which the constructor then trims to the
 * fields a subclass wants shown. Choosing a product or catalog product sets productType, then
 * refreshes the inventory value, the metric, the book-keeping account and the totals. Listeners on
 * price, quantity, discount and tax keep the net and gross unit prices and the totals in step.
 * updateForm loads a line or defaults with recalculation switched off. updateData checks the
 * product, quantity, price and discount, then writes every field back into data, creating the
 * OrderLine when there is none.
 */
package si.quasara.blagajna.order.gui.edit;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.DocumentEvent;

import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.data.Metric;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.data.Quantity;
import si.quasara.blagajna.common.gui.ObjectAbstractEditForm;
import si.quasara.blagajna.common.gui.OrganizationUnitComboBox;
import si.quasara.blagajna.accounting.gui.selectors.JBookKeepingAccountField;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.inventory.data.Inventory;
import si.quasara.blagajna.inventory.gui.InventoryComboBox;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.TaxOnLine;
import si.quasara.blagajna.order.gui.selectors.JPartySummaryField;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.catalog.gui.JCatalogProductField;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.blagajna.product.gui.JProductTypeField;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.common.FieldValidationException;
import si.quasara.common.gui.JDiscountField;
import si.quasara.common.gui.JMoneyField;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgDecimalField;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgQuantityField;
import si.quasara.common.gui.mgwidget.MgSimpleDocumentListener;
import si.quasara.common.gui.mgwidget.MgTextArea;
import si.quasara.common.gui.ui.JMoneyFieldChangeListener;
import si.quasara.common.util.PriceUtils;

/**
 * Edit form for one order line: the product (from the product list or from the catalog), the
 * quantity, the unit price with and without tax, the discount and the tax, and the totals that
 * follow from them. A change of one price field recalculates the others; the *Changing flag keeps
 * the recalculation from feeding back into the field that started it. Sales and purchase lines
 * add their own price sources and checks.
 */
public abstract class OrderLineForm extends ObjectAbstractEditForm<OrderLine> {
	private JPanel mainPanel;
	protected JProductTypeField productTypeField;
	protected JCatalogProductField catalogProductField;
	protected MgQuantityField amountOrderedField;
	protected JMoneyField netPricePerUnitField;
	protected JMoneyField grossPricePerUnitField;
	protected JDiscountField discountField;
	protected JMoneyField discountedNetUnitPriceField;
	protected JMoneyField discountedGrossUnitPriceField;
	protected TaxTypeComboBox outputTaxRateComboBox;
	protected JMoneyField netTotalField;
	protected JMoneyField grossTotalField;
	protected JMoneyField additionalChargesField;
	protected MgButton additionalChargesButton;
	protected MgDecimalField salesMarginField;
	protected JMoneyField inventoryUnitValueField;
	protected MgCheckBox vatDeductibleCheckBox;
	protected JPartySummaryField deliveryReceiverField;
	protected OrganizationUnitComboBox orgUnitComboBox;
	protected InventoryComboBox inventoryComboBox;
	protected JBookKeepingAccountField bookKeepingAccountField;
	protected MgTextArea descriptionTextArea;
	protected JPanel salesPricesPanel;
	protected MgLabel priceLabel;
	protected MgLabel totalLabel;
	protected MgLabel discountedPriceLabel;
	protected MgLabel salesPriceLabel;
	protected MgLabel deliveryReceiverLabel;
	private MgLabel productLabel;
	private MgLabel catalogProductLabel;
	private MgLabel salesMarginLabel;
	private MgLabel bookKeepingAccountLabel;
	private MgLabel additionalChargesLabel;

	/**
	 * Supplies the order's language for catalog product names.
	 */
	protected final OrderInfoProvider orderInfoProvider;
	/**
	 * Supplies the inventories offered on the line and the default inventory used when none is
	 * chosen.
	 */
	protected final OrderLineInventorySelectionProvider inventorySelectionProvider;
	/**
	 * The product chosen for the line. It is null until one is picked or loaded, and updateData
	 * refuses to save without it.
	 */
	protected ProductType productType;
	/**
	 * The catalog product behind the line, if any; its max discount is passed to checkDiscount.
	 */
	protected CatalogProduct catalogProduct;
	protected Currency currency;
	/** The product's inventory unit value at the dispatch date. */
	protected Money inventoryPrice;
	/** Tax types that expired before this date are not offered. */
	protected Date taxTypeExpiryDate;
	/**
	 * Raised while a listener or updateForm sets fields, so the change events those sets fire
	 * return at once instead of starting another recalculation.
	 */
	private boolean pricesAreChanging;

	protected OrderLineForm(String title, boolean showSalesMargin, OrderLineInventorySelectionProvider inventorySelectionProvider,
	                        OrderInfoProvider orderInfoProvider) {
		super(title);
		this.inventorySelectionProvider = inventorySelectionProvider;
		this.orderInfoProvider = orderInfoProvider;
		// Builds every component before the following lines change visibility or add listeners;
		// until then the fields are null.
		$$$setupUI$$$();
		add(mainPanel);

		// The margin and the inventory unit value appear together, and only when the subclass asks
		// for the sales margin.
		salesMarginField.setVisible(showSalesMargin);
		inventoryUnitValueField.setVisible(showSalesMargin);
		salesMarginLabel.setVisible(showSalesMargin);
		// Sales prices, VAT deductible and the organization unit start hidden here.
		salesPriceLabel.setVisible(false);
		salesPricesPanel.setVisible(false);
		vatDeductibleCheckBox.setVisible(false);
		orgUnitComboBox.setVisible(false);
		boolean deliveryReceiverVisible = isDeliveryReceiverVisible();
		deliveryReceiverLabel.setVisible(deliveryReceiverVisible);
		deliveryReceiverField.setVisible(deliveryReceiverVisible);
		// The account row appears only with the book-keeping module. Product selection and
		// updateData skip the account whenever it is hidden.
		boolean bookKeeping = GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.BOOKKEEPING);
		bookKeepingAccountLabel.setVisible(bookKeeping);
		bookKeepingAccountField.setVisible(bookKeeping);
		// Additional charges are display only; updateForm computes them from the line.
		additionalChargesField.setEditable(false);
		additionalChargesButton.setEnabled(false);
		// Exactly one of the catalog product field and the product field is shown.
		// setProductFromBarcode and the missing-product error both pick the visible one.
		boolean catalogProductFieldVisible = isCatalogProductFieldVisible();
		catalogProductLabel.setVisible(catalogProductFieldVisible);
		catalogProductField.setVisible(catalogProductFieldVisible);
		productLabel.setVisible(!catalogProductFieldVisible);
		productTypeField.setVisible(!catalogProductFieldVisible);
		// Runs after visibility is set; by default it does nothing.
		configureProductTypeField();

		productTypeField.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Other actions of the product field are ignored; only a completed selection sets
				// productType.
				if (!"ProductTypeSelected".equals(e.getActionCommand()))
					return;
				productType = productTypeField.getProductType(session);
				handleProductSelected();
			}
		});
		catalogProductField.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				CatalogProduct selected = catalogProductField.getCatalogProduct(session);
				// Only a newly chosen catalog product sets the line again.
				if (selected != null && !selected.equals(catalogProduct)) {
					catalogProduct = selected;
					handleCatalogProductSelected();
				}
			}
		});
		// Registered last, once all fields exist.
		configurePriceFieldCalculationListeners();
	}

	/**
	 * The service agent of a line can be chosen only with the service agents module.
	 */
	public static boolean isServiceAgentFieldVisible() {
		return GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.SERVICE_AGENTS);
	}

	/**
	 * Date at which the product's inventory value is taken; null means now.
	 */
	protected abstract Date getDispatchDate();

	/**
	 * Decides which of the product's default accounts fills the account field.
	 */
	protected abstract DocumentType getBookKeepingDocumentType();

	protected abstract boolean isDeliveryReceiverVisible();

	/**
	 * When true, updateData rejects a missing or zero quantity; otherwise an empty quantity is
	 * saved as zero.
	 */
	protected abstract boolean shouldValidateQuantity();

	/**
	 * Loaded into the tax combo box on every updateForm; a single option is preselected for a new
	 * line.
	 */
	protected abstract List<TaxType> getTaxTypeOptions();

	protected abstract boolean isCatalogProductFieldVisible();

	/**
	 * Throws when the discount is not allowed for the product or the user.
	 */
	protected abstract void checkDiscount(Discount maxProductDiscount, Discount discount);

	/**
	 * Hook called once from the constructor; it does nothing by default.
	 */
	protected void configureProductTypeField() {
	}

	public void setCatalog(Catalog catalog) {
		catalogProductField.setCatalog(catalog);
	}

	/**
	 * The currency of new prices; null leaves the default currency.
	 */
	public void setCurrency(Currency currency) {
		this.currency = currency;
		if (currency != null) {
			netPricePerUnitField.setDefaultCurrency(currency);
			grossPricePerUnitField.setDefaultCurrency(currency);
		}
	}

	public void setTaxTypeExpiryDate(Date taxTypeExpiryDate) {
		this.taxTypeExpiryDate = taxTypeExpiryDate;
	}

	/**
	 * Prefills the line with the values of an imported or scanned product, before the user picks
	 * the product itself.
	 */
	public void setQuantity(BigDecimal quantity) {
		amountOrderedField.setValue(quantity);
	}

	public void setMoney(Money netPrice) {
		netPricePerUnitField.setMoney(netPrice);
	}

	public void setTaxType(TaxType taxType) {
		outputTaxRateComboBox.setTaxType(taxType);
	}

	public void setDiscount(Discount discount) {
		discountField.setDiscount(discount);
	}

	public void setProductName(String productName) {
		// Sets only the text, so productType stays as it was until a selection is completed.
		productTypeField.getTextField().setText(productName);
	}

	public void setProductFromBarcode(String barcode) {
		// Searches in whichever product field the constructor made visible.
		if (catalogProductField.isVisible()) {
			catalogProductField.selectProductFromBarcode(barcode);
		} else {
			productTypeField.selectProductFromBarcode(barcode);
		}
	}

	/**
	 * A price change recalculates the other price and the totals, a quantity or discount change the
	 * totals only.
	 */
	protected void configurePriceFieldCalculationListeners() {
		netPricePerUnitField.addChangeListener(new JMoneyFieldChangeListener() {
			@Override
			public void changeOccured() {
				// Returns when this change was itself made by a recalculation, which stops net and
				// gross from updating each other endlessly.
				if (pricesAreChanging)
					return;
				pricesAreChanging = true;
				try {
					grossPricePerUnitField.setMoney(toGross(netPricePerUnitField.getMoney()));
					updateTotalPrices();
				} finally {
					// Cleared in finally so that an exception in a conversion does not leave every
					// listener silenced.
					pricesAreChanging = false;
				}
			}
		});
		grossPricePerUnitField.addChangeListener(new JMoneyFieldChangeListener() {
			@Override
			public void changeOccured() {
				if (pricesAreChanging)
					return;
				pricesAreChanging = true;
				try {
					// The mirror case: a typed gross price sets the net price.
					netPricePerUnitField.setMoney(toNet(grossPricePerUnitField.getMoney()));
					updateTotalPrices();
				} finally {
					pricesAreChanging = false;
				}
			}
		});
		// One listener is shared by the discount and quantity fields, since they change neither
		// unit price, only the totals.
		MgSimpleDocumentListener totalsUpdater = new MgSimpleDocumentListener() {
			@Override
			public void documentChanged(DocumentEvent e) {
				if (pricesAreChanging)
					return;
				pricesAreChanging = true;
				try {
					updateTotalPrices();
				} finally {
					pricesAreChanging = false;
				}
			}
		};
		discountField.getDocument().addDocumentListener(totalsUpdater);
		amountOrderedField.getDocument().addDocumentListener(totalsUpdater);
		// A new tax keeps the net price and recomputes the gross price from it.
		outputTaxRateComboBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (pricesAreChanging)
					return;
				pricesAreChanging = true;
				try {
					grossPricePerUnitField.setMoney(toGross(netPricePerUnitField.getMoney()));
					updateTotalPrices();
				} finally {
					pricesAreChanging = false;
				}
			}
		});
	}

	/**
	 * The net total divided by the quantity and by what the discount leaves gives the net unit
	 * price.
	 */
	protected class NetTotalChangeListener extends JMoneyFieldChangeListener {
		@Override
		public void changeOccured() {
			if (pricesAreChanging)
				return;
			pricesAreChanging = true;
			try {
				Money netUnitPrice = unitPriceFromTotal(netTotalField.getMoney());
				// With no usable quantity, or with a full discount, the other fields are left as
				// they are.
				if (netUnitPrice != null) {
					netPricePerUnitField.setMoney(netUnitPrice);
					grossPricePerUnitField.setMoney(toGross(netUnitPrice));
					// The gross total is converted from the typed net total itself, not from the
					// rounded unit price.
					grossTotalField.setMoney(toGross(netTotalField.getMoney()));
				}
			} finally {
				pricesAreChanging = false;
			}
		}
	}

	/**
	 * The gross total divided by the quantity and by what the discount leaves gives the gross unit
	 * price.
	 */
	protected class GrossTotalChangeListener extends JMoneyFieldChangeListener {
		@Override
		public void changeOccured() {
			if (pricesAreChanging)
				return;
			pricesAreChanging = true;
			try {
				Money grossUnitPrice = unitPriceFromTotal(grossTotalField.getMoney());
				if (grossUnitPrice != null) {
					grossPricePerUnitField.setMoney(grossUnitPrice);
					netPricePerUnitField.setMoney(toNet(grossUnitPrice));
					// Same as the net case, with net and gross swapped.
					netTotalField.setMoney(toNet(grossTotalField.getMoney()));
				}
			} finally {
				pricesAreChanging = false;
			}
		}
	}

	/**
	 * Null without a total or a non-zero quantity, or with a full discount.
	 */
	private Money unitPriceFromTotal(Money total) {
		BigDecimal amount = amountOrderedField.getValue();
		// A null or zero quantity returns null rather than dividing by zero.
		if (total == null || amount == null || amount.signum() == 0)
			return null;
		Discount discount = discountField.getDiscount();
		// remaining is the fraction the discount leaves, for example 0.9 when the discount's math
		// value is 0.1.
		BigDecimal remaining = discount == null ? BigDecimal.ONE : BigDecimal.ONE.subtract(discount.getMathValue());
		if (remaining.signum() == 0)
			return null;
		// Divides to 8 decimals, the scale the net price field accepts. A total of 90 for quantity
		// 3 with 0.9 remaining gives 90 / 2.7 = 33.33333333.
		return new Money(total.getAmount().divide(amount.multiply(remaining), 8, RoundingMode.HALF_UP), total.getCurrency());
	}

	private Money toGross(Money netPrice) {
		TaxType taxType = outputTaxRateComboBox.getTaxType();
		// Without a tax type, or without a price, the value passes through unchanged, so net and
		// gross stay equal.
		return netPrice == null || taxType == null ? netPrice : PriceUtils.convertToGross(netPrice, taxType);
	}

	private Money toNet(Money grossPrice) {
		TaxType taxType = outputTaxRateComboBox.getTaxType();
		// Follows the same pass-through rule as toGross.
		return grossPrice == null || taxType == null ? grossPrice : PriceUtils.convertToNet(grossPrice, taxType);
	}

	/**
	 * Totals are the discounted unit prices times the quantity; they stay empty until both are
	 * entered.
	 */
	protected void updateTotalPrices() {
		BigDecimal amount = amountOrderedField.getValue();
		Discount discount = discountField.getDiscount();
		Money netPrice = netPricePerUnitField.getMoney();
		Money grossPrice = grossPricePerUnitField.getMoney();
		// Net and gross totals are each computed from their own unit price, not converted from one
		// another.
		netTotalField.setMoney(netPrice == null || amount == null ? null : Discount.apply(netPrice, discount).multiply(amount));
		grossTotalField.setMoney(grossPrice == null || amount == null ? null : Discount.apply(grossPrice, discount).multiply(amount));
	}

	/**
	 * A catalog product brings its product.
	 */
	protected void handleCatalogProductSelected() {
		productType = catalogProduct.getProductType();
		// The product field shows the catalog product's product, even when it is hidden, before
		// the shared product handling runs.
		productTypeField.setProductType(productType);
		handleProductSelected();
	}

	protected void handleProductSelected() {
		updateInventoryPrice();
		updateMetricLabel();
		// The account is filled from the product's default only when its field is shown.
		if (bookKeepingAccountField.isVisible())
			updateBookKeepingAccountFields();
		updateTotalPrices();
	}

	protected void updateInventoryPrice() {
		// Without a dispatch date, the product is valued as of now.
		Date date = getDispatchDate() == null ? new Date() : getDispatchDate();
		inventoryPrice = productType == null ? null : productType.getUnitValue(date);
		inventoryUnitValueField.setMoney(inventoryPrice);
	}

	protected Money getInventoryPrice() {
		return inventoryPrice;
	}

	protected Inventory getDefaultInventory() {
		return inventorySelectionProvider.getDefaultInventory();
	}

	protected void updateMetricLabel() {
		// The quantity field takes the product's metric as its unit, or none when no product is
		// chosen.
		amountOrderedField.setMetric(productType == null ? null : productType.getMetric());
	}

	protected void updateBookKeepingAccountFields() {
		// Uses the product's default account for the document type the subclass reports; with no
		// product, the account is cleared.
		bookKeepingAccountField.setBookKeepingAccount(productType == null ? null
				: productType.getDefaultBookKeepingAccount(getBookKeepingDocumentType()));
	}

	protected boolean isMetricEur(Metric metric) {
		return metric != null && metric.isEUR();
	}

	/**
	 * The line takes the catalog product and, when there is one, its name in the order's language.
	 */
	protected void updateOrderLineFromCatalogProduct(CatalogProduct catalogProduct) {
		// A null catalog product is also written, clearing it, and the product name is then left
		// as it was.
		data.setCatalogProduct(catalogProduct);
		if (catalogProduct != null) {
			data.setProductName(catalogProduct.getName(orderInfoProvider.getLanguage()));
		}
	}

	@Override
	protected void updateForm(boolean isClone) {
		List<TaxType> taxTypes = getTaxTypeOptions();
		// Options and inventories are loaded before the values, so setTaxType and setInventory
		// find their items among them.
		outputTaxRateComboBox.setModel(new DefaultComboBoxModel(taxTypes.toArray()));
		inventoryComboBox.setModel(new DefaultComboBoxModel(inventorySelectionProvider.getInventories(data).toArray()));
		// Raised for the whole load, so setting the price, quantity and discount fields fires no
		// recalculation; the totals are computed once at the end.
		pricesAreChanging = true;
		try {
			if (data == null) {
				productType = null;
				catalogProduct = null;
				productTypeField.setProductType(null);
				catalogProductField.setCatalogProduct(null);
				// For a new line, every input is reset and the chosen products are forgotten.
				amountOrderedField.reset();
				netPricePerUnitField.reset();
				grossPricePerUnitField.reset();
				discountField.reset();
				// A tax type is preselected only when it is the single option.
				outputTaxRateComboBox.setTaxType(taxTypes.size() == 1 ? taxTypes.get(0) : null);
				descriptionTextArea.setText(null);
				deliveryReceiverField.reset();
				// A new line starts in the provider's default inventory.
				inventoryComboBox.setInventory(getDefaultInventory());
				bookKeepingAccountField.setBookKeepingAccount(null);
				additionalChargesField.setMoney(null);
			} else {
				// Both products also come from the line, so a save without a new selection keeps
				// them.
				productType = data.getProductType();
				catalogProduct = data.getCatalogProduct();
				productTypeField.setProductType(productType);
				catalogProductField.setCatalogProduct(catalogProduct);
				amountOrderedField.setQuantity(data.getQuantity());
				outputTaxRateComboBox.setTaxType(data.getTaxType());
				// Both stored unit prices are loaded as saved, rather than one being converted
				// from the other.
				netPricePerUnitField.setMoney(data.getNetUnitPrice());
				grossPricePerUnitField.setMoney(data.getGrossUnitPrice());
				discountField.setDiscount(data.getDiscount());
				descriptionTextArea.setText(data.getDescription());
				deliveryReceiverField.setPartySummary(data.getDeliveryReceiver());
				inventoryComboBox.setInventory(data.getInventory());
				bookKeepingAccountField.setBookKeepingAccount(data.getBookKeepingAccount());
				// Shows only the part added by additional charges: the total with charges minus
				// the total without, for example 120 - 100 = 20. It is null when the line has no
				// total with charges.
				additionalChargesField.setMoney(data.getNetTotalWithBothDiscountsAndAdditionalCharges() == null ? null
						: data.getNetTotalWithBothDiscountsAndAdditionalCharges().subtract(data.getNetTotalWithBothDiscounts()));
			}
			// Inventory value, metric and totals are refreshed from the loaded values while
			// recalculation is still off.
			updateInventoryPrice();
			updateMetricLabel();
			updateTotalPrices();
		} finally {
			pricesAreChanging = false;
		}
	}

	@Override
	protected void updateData() {
		// All checks run before data is touched, so a rejected save leaves the line unchanged. The
		// error points at whichever product field is visible.
		if (productType == null)
			throw new FieldValidationException(I18n.i18n("OrderLineForm.ProductNotSelected", "Please select a product!"),
					catalogProductField.isVisible() ? catalogProductField : productTypeField);
		BigDecimal amount = amountOrderedField.getValue();
		// A zero or empty quantity is an error only when the subclass validates quantity.
		if (shouldValidateQuantity() && (amount == null || amount.signum() == 0))
			throw new FieldValidationException(I18n.i18n("OrderLineForm.AmountOrderedNotEntered", "Please enter the amount ordered!"), amountOrderedField);
		if (netPricePerUnitField.getMoney() == null)
			throw new FieldValidationException(I18n.i18n("OrderLineForm.NetPriceNotEnteredException", "Please enter price"), netPricePerUnitField);
		Discount discount = discountField.getDiscount();
		// A line without a catalog product has no product limit, so null is passed as the max
		// discount.
		checkDiscount(catalogProduct == null ? null : catalogProduct.getMaxDiscount(), discount);

		if (data == null) {
			// A new line is created from the product; an existing one only has its product
			// replaced.
			data = new OrderLine(productType);
		} else {
			data.setProductType(productType);
		}
		updateOrderLineFromCatalogProduct(catalogProduct);
		// An empty quantity that was not validated is saved as zero in the product's metric.
		data.setQuantity(new Quantity(amount == null ? BigDecimal.ZERO : amount, productType.getMetric()));
		TaxType taxType = outputTaxRateComboBox.getTaxType();
		// With no tax type chosen, the line gets no tax.
		data.setTaxOnLine(taxType == null ? null : new TaxOnLine(taxType));
		// Only the net unit price is written; the gross price shown in the form is not stored
		// here.
		data.setNetUnitPrice(netPricePerUnitField.getMoney());
		data.setDiscount(discount);
		data.setDescription(descriptionTextArea.getText());
		// Hidden fields are not read, so a hidden receiver or account keeps the line's earlier
		// value.
		if (deliveryReceiverField.isVisible())
			data.setDeliveryReceiver(deliveryReceiverField.getPartySummary(session));
		Inventory inventory = inventoryComboBox.getInventory();
		// With no inventory chosen, the provider's default is used.
		data.setInventory(inventory == null ? getDefaultInventory() : inventory);
		if (bookKeepingAccountField.isVisible())
			data.setBookKeepingAccount(bookKeepingAccountField.getBookKeepingAccount(session));
	}

	@Override
	public boolean isModified() {
		if (data == null)
			return productType != null || amountOrderedField.getValue() != null || netPricePerUnitField.getMoney() != null;
		// Product and tax type are compared by identity and the other values with equals; a null
		// description and an empty one count as the same.
		return productType != data.getProductType()
				|| !equal(amountOrderedField.getQuantity(), data.getQuantity())
				|| !equal(netPricePerUnitField.getMoney(), data.getNetUnitPrice())
				|| !equal(discountField.getDiscount(), data.getDiscount())
				|| outputTaxRateComboBox.getTaxType() != data.getTaxType()
				|| !equal(emptyIfNull(descriptionTextArea.getText()), emptyIfNull(data.getDescription()));
	}

	/**
	 * Equality that accepts null: two nulls are equal, and null never equals a value.
	 */
	private static boolean equal(Object value, Object otherValue) {
		return value == null ? otherValue == null : value.equals(otherValue);
	}

	private static String emptyIfNull(String text) {
		return text == null ? "" : text;
	}

	private void $$$setupUI$$$() {
		mainPanel = new JPanel();
		// Fifteen rows by three columns: labels in column 0, the main and net values in column 1,
		// and gross values and extras in column 2.
		mainPanel.setLayout(new GridLayoutManager(15, 3, new Insets(0, 0, 0, 0), -1, -1));
		productLabel = new MgLabel();
		productLabel.setText("Product:");
		productLabel.setZz_i18n("OrderLineForm.ProductLabel");
		mainPanel.add(productLabel, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
		productTypeField = new JProductTypeField();
		mainPanel.add(productTypeField, new GridConstraints(0, 1, 1, 2, 0, 1, 3, 3, null, null, null, 0, false));
		catalogProductLabel = new MgLabel();
		catalogProductLabel.setText("Catalog product:");
		catalogProductLabel.setZz_i18n("OrderLineForm.CatalogProductLabel");
		mainPanel.add(catalogProductLabel, new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
		catalogProductField = new JCatalogProductField();
		mainPanel.add(catalogProductField, new GridConstraints(1, 1, 1, 2, 0, 1, 3, 3, null, null, null, 0, false));
		MgLabel amountLabel = new MgLabel();
		amountLabel.setText("Quantity:");
		amountLabel.setZz_i18n("OrderLineForm.AmountOrderedLabel");
		mainPanel.add(amountLabel, new GridConstraints(2, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
		amountOrderedField = new MgQuantityField();
		amountOrderedField.setColumns(8);
		mainPanel.add(amountOrderedField, new GridConstraints(2, 1, 1, 1, 8, 0, 4, 0, null, null, null, 0, false));
		priceLabel = new MgLabel();
		priceLabel.setText("Price per unit:");
		priceLabel.setZz_i18n("OrderLineForm.PriceLabel");
		mainPanel.add(priceLabel, new GridConstraints(3, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
		netPricePerUnitField = new JMoneyField();
		// Net unit prices accept 8 fraction digits, the scale unitPriceFromTotal divides to.
		netPricePerUnitField.setMaxNumberOfFractionDigits(8);
		mainPanel.add(netPricePerUnitField, new GridConstraints(3, 1, 1, 1, 8, 0, 4, 0, null, null, null, 0, false));
		grossPricePerUnitField = new JMoneyField();
		mainPanel.add(grossPricePerUnitField, new GridConstraints(3, 2, 1, 1, 8, 0, 4, 0, null, null, null, 0, false));
		MgLabel discountLabel = new MgLabel();
		discountLabel.setText("Discount:");
		discountLabel.setZz_i18n("OrderLineForm.DiscountLabel");
		mainPanel.add(discountLabel, new GridConstraints(4, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
		discountField = new JDiscountField();
		mainPanel.add(discountField, new GridConstraints(4, 1, 1, 1, 8, 0, 4, 0, null, null, null, 0, false));
		discountedPriceLabel = new MgLabel();
		discountedPriceLabel.setText("Price with discount:");
		discountedPriceLabel.setZz_i18n("OrderLineForm.DiscountedPriceLabel");
		mainPanel.add(discountedPriceLabel, new GridConstraints(5, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
		discountedNetUnitPriceField = new JMoneyField();
		discountedNetUnitPriceField.setAmountEditable(false);
		mainPanel.add(discountedNetUnitPriceField, new GridConstraints(5, 1, 1, 1, 8, 0, 4, 0, null, null, null, 0, false));
		discountedGrossUnitPriceField = new JMoneyField();
		discountedGrossUnitPriceField.setAmountEditable(false);
		mainPanel.add(discountedGrossUnitPriceField, new GridConstraints(5, 2, 1, 1, 8, 0, 4, 0, null, null, null, 0, false));
		MgLabel taxLabel = new MgLabel();
		taxLabel.setText("Tax:");
		taxLabel.setZz_i18n("OrderLineForm.TaxLabel");
		mainPanel.add(taxLabel, new GridConstraints(6, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
		outputTaxRateComboBox = new TaxTypeComboBox();
		mainPanel.add(outputTaxRateComboBox, new GridConstraints(6, 1, 1, 1, 8, 0, 2, 0, null, null, null, 0, false));
		totalLabel = new MgLabel();
		totalLabel.setText("Total:");
		totalLabel.setZz_i18n("OrderLineForm.TotalLabel");
		mainPanel.add(totalLabel, new GridConstraints(7, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
		netTotalField = new JMoneyField();
		// The totals start disabled and are filled by updateTotalPrices.
		netTotalField.setEnabled(false);
		mainPanel.add(netTotalField, new GridConstraints(7, 1, 1, 1, 8, 0, 4, 0, null, null, null, 0, false));
		grossTotalField = new JMoneyField();
		grossTotalField.setEnabled(false);
		mainPanel.add(grossTotalField, new GridConstraints(7, 2, 1, 1, 8, 0, 4, 0, null, null, null, 0, false));
		additionalChargesLabel = new MgLabel();
		additionalChargesLabel.setText("Additional charges:");
		additionalChargesLabel.setZz_i18n("OrderLineForm.AdditionalChargesLabel");
		mainPanel.add(additionalChargesLabel, new GridConstraints(8, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
		additionalChargesField = new JMoneyField();
		mainPanel.add(additionalChargesField, new GridConstraints(8, 1, 1, 1, 8, 0, 4, 0, null, null, null, 0, false));
		additionalChargesButton = new MgButton();
		additionalChargesButton.setText("...");
		mainPanel.add(additionalChargesButton, new GridConstraints(8, 2, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
		salesMarginLabel = new MgLabel();
		salesMarginLabel.setText("Sales margin:");
		salesMarginLabel.setZz_i18n("OrderLineForm.SalesMarginLabel");
		mainPanel.add(salesMarginLabel, new GridConstraints(9, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
		salesMarginField = new MgDecimalField();
		salesMarginField.setEditable(false);
		salesMarginField.setSuffix("%");
		mainPanel.add(salesMarginField, new GridConstraints(9, 1, 1, 1, 8, 0, 4, 0, null, null, null, 0, false));
		inventoryUnitValueField = new JMoneyField();
		inventoryUnitValueField.setAmountEditable(false);
		inventoryUnitValueField.setToolTipText("Inventory unit value");
		mainPanel.add(inventoryUnitValueField, new GridConstraints(9, 2, 1, 1, 8, 0, 4, 0, null, null, null, 0, false));
		MgLabel inventoryLabel = new MgLabel();
		inventoryLabel.setText("Inventory:");
		inventoryLabel.setZz_i18n("OrderLineForm.InventoryLabel");
		mainPanel.add(inventoryLabel, new GridConstraints(10, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
		inventoryComboBox = new InventoryComboBox();
		mainPanel.add(inventoryComboBox, new GridConstraints(10, 1, 1, 1, 8, 0, 2, 0, null, null, null, 0, false));
		vatDeductibleCheckBox = new MgCheckBox();
		vatDeductibleCheckBox.setText("VAT deductible");
		mainPanel.add(vatDeductibleCheckBox, new GridConstraints(10, 2, 1, 1, 8, 0, 3, 0, null, null, null, 0, false));
		deliveryReceiverLabel = new MgLabel();
		deliveryReceiverLabel.setText("Delivery receiver:");
		deliveryReceiverLabel.setZz_i18n("OrderLineForm.DeliveryReceiverLabel");
		mainPanel.add(deliveryReceiverLabel, new GridConstraints(11, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
		deliveryReceiverField = new JPartySummaryField();
		mainPanel.add(deliveryReceiverField, new GridConstraints(11, 1, 1, 1, 0, 1, 3, 3, null, null, null, 0, false));
		orgUnitComboBox = new OrganizationUnitComboBox();
		mainPanel.add(orgUnitComboBox, new GridConstraints(11, 2, 1, 1, 8, 0, 2, 0, null, null, null, 0, false));
		bookKeepingAccountLabel = new MgLabel();
		bookKeepingAccountLabel.setText("Book-keeping account:");
		bookKeepingAccountLabel.setZz_i18n("OrderLineForm.BookKeepingAccountLabel");
		mainPanel.add(bookKeepingAccountLabel, new GridConstraints(12, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
		bookKeepingAccountField = new JBookKeepingAccountField();
		mainPanel.add(bookKeepingAccountField, new GridConstraints(12, 1, 1, 2, 0, 1, 3, 3, null, null, null, 0, false));
		MgLabel descriptionLabel = new MgLabel();
		descriptionLabel.setText("Description:");
		descriptionLabel.setZz_i18n("OrderLineForm.DescriptionLabel");
		mainPanel.add(descriptionLabel, new GridConstraints(13, 0, 1, 1, 9, 0, 0, 0, null, null, null, 0, false));
		JScrollPane scrollPane1 = new JScrollPane();
		mainPanel.add(scrollPane1, new GridConstraints(13, 1, 1, 2, 0, 3, 5, 2, null, null, null, 0, false));
		descriptionTextArea = new MgTextArea();
		descriptionTextArea.setRows(3);
		scrollPane1.setViewportView(descriptionTextArea);
		salesPriceLabel = new MgLabel();
		salesPriceLabel.setText("Sales prices:");
		salesPriceLabel.setZz_i18n("OrderLineForm.SalesPricesLabel");
		mainPanel.add(salesPriceLabel, new GridConstraints(14, 0, 1, 1, 9, 0, 0, 0, null, null, null, 0, false));
		salesPricesPanel = new JPanel();
		mainPanel.add(salesPricesPanel, new GridConstraints(14, 1, 1, 2, 0, 3, 3, 3, null, null, null, 0, false));
		productLabel.setLabelFor(productTypeField);
		catalogProductLabel.setLabelFor(catalogProductField);
		amountLabel.setLabelFor(amountOrderedField);
		priceLabel.setLabelFor(netPricePerUnitField);
		discountLabel.setLabelFor(discountField);
		taxLabel.setLabelFor(outputTaxRateComboBox);
		totalLabel.setLabelFor(grossTotalField);
		inventoryLabel.setLabelFor(inventoryComboBox);
		deliveryReceiverLabel.setLabelFor(deliveryReceiverField);
		descriptionLabel.setLabelFor(descriptionTextArea);
	}

	public JComponent $$$getRootComponent$$$() {
		return mainPanel;
	}
}
