/*
 * Turns product selector events into changes on the current order lines. Every event first clears
 * the form's last issued document. A selected catalog entry is checked for being active. A product
 * is then reloaded in the form's session and given a quantity from a barcode, from the form's
 * weight lookup, or from a dialog, and an optional tax selection may follow before the form adds
 * it. Comments, custom properties, course changes and product types are passed straight to the
 * current order lines table.
 */
package si.quasara.blagajna.order.gui.touchscreen.orderform;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Set;

import si.quasara.blagajna.AdvantikConstants;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.CustomProperty;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.data.Quantity;
import si.quasara.blagajna.common.workstation.data.NegativeStockSaleOption;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.order.gui.touchscreen.SelectTaxForm;
import si.quasara.blagajna.order.gui.touchscreen.productselector.TouchScreenProductSelector;
import si.quasara.blagajna.product.catalog.data.CatalogCategory;
import si.quasara.blagajna.product.catalog.data.CatalogComment;
import si.quasara.blagajna.product.catalog.data.CatalogEntry;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.hibernate.HibernateUtils;

class ProductSelectorActionListener implements ActionListener {

	private TouchScreenSalesOrderForm touchScreenSalesOrderForm;

	public ProductSelectorActionListener(
			TouchScreenSalesOrderForm touchScreenSalesOrderForm) {
		this.touchScreenSalesOrderForm = touchScreenSalesOrderForm;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		touchScreenSalesOrderForm.clearLastIssuedDocument();
		if ("CatalogEntrySelected".equals(e.getActionCommand())) {
			handleCatalogEntrySelected();
		} else if ("CustomPropertiesSelected".equals(e.getActionCommand())) {
			handleCustomPropertiesSelected();
		} else if ("CourseSelected".equals(e.getActionCommand())) {
			handleCourseSelected();
        } else if ("ProductTypeSelected".equals(e.getActionCommand())) {
			handleProductTypeSelected();
		}
	}

	private void handleCatalogEntrySelected() {
		CatalogEntry selectedCatalogEntry = getProductSelector()
				.getSelectedCatalogEntry();
		if (selectedCatalogEntry == null) return;
		// Categories skip the active check and then match neither branch below, so selecting one
		// adds nothing here. An inactive product or comment is never added, even if the user
		// chooses to reactivate it.
		if (!(selectedCatalogEntry instanceof CatalogCategory) &&
				selectedCatalogEntry.isActive(true) == false) {
			MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(touchScreenSalesOrderForm,
					I18n.i18n("TouchScreenSalesOrderForm.CatalogEntryNotActive.Message", "This product/comment is not active (it has been removed from sales). Would you like to reactivate it?"),
					I18n.i18n("TouchScreenSalesOrderForm.CatalogEntryNotActive.Title", "Product/comment not active"), MgOptionPane.OptionType.YES_NO_OPTION, MgOptionPane.MessageType.QUESTION_MESSAGE);
			if(answer == MgOptionPaneAnswer.YES) {
				touchScreenSalesOrderForm.showInactiveProductsForm();
			}
			return;
		}
		if (selectedCatalogEntry instanceof CatalogProduct) {
			handleCatalogProductSelected((CatalogProduct) selectedCatalogEntry);
		} else if (selectedCatalogEntry instanceof CatalogComment) {
			handleCatalogCommentSelected((CatalogComment) selectedCatalogEntry);
		}
	}

	private TouchScreenProductSelector getProductSelector() {
		return touchScreenSalesOrderForm.getProductSelector();
	}

	private void handleCatalogCommentSelected(CatalogComment catalogComment) {
		touchScreenSalesOrderForm.getCurrentOrderLinesTable().addComment
				(catalogComment);
	}

	private void handleCatalogProductSelected(
			CatalogProduct catalogProduct) {
		// The product is reloaded in the form's Hibernate session, so later access to its product
		// type and other associations goes through that session.
		final CatalogProduct selectedCatalogProduct = (CatalogProduct)
				HibernateUtils.loadInSession(touchScreenSalesOrderForm.getSession(),
				catalogProduct);
		final ProductType productType = selectedCatalogProduct.getProductType();
		// The barcode quantity is read and cleared on every product selection, so a stale value
		// cannot carry over to the next product even when it is not used.
		BigDecimal amountFromBarcode = getProductSelector().getAndClearQuantityFromBarcode();
		BigDecimal amount;
		if(productType.isEanCodeEncoded() && amountFromBarcode != null) {
			amount = amountFromBarcode;
		} else {
			amount = touchScreenSalesOrderForm.getNetWeight(selectedCatalogProduct,
				touchScreenSalesOrderForm.getGrossPrice(selectedCatalogProduct), true);
		}
		// When the quantity must be entered, the dialog starts from zero with the barcode or
		// weight amount as the proposal, and cancelling it adds nothing. Otherwise the amount
		// defaults to one and is checked against availability before the line is added.
		if (productType.isQuantitySetAtSale() || hasDecimalQuantityAndLowStock(productType)) {
			amount = touchScreenSalesOrderForm.showEnterQuantityDialog
					(productType, BigDecimal.ZERO, amount);
			if (amount == null) return;
		} else {
			if (amount == null) {
				amount = BigDecimal.ONE;
			}
			touchScreenSalesOrderForm.getOrderLinesTable().checkProductTypeAvailability(
					productType, BigDecimal.ZERO, amount);
		}
		if (selectedCatalogProduct.isSetTaxAtSale() == true) {
			// The tax form's OK adds the product with the chosen tax type; any other command only
			// closes the dialog.
			final SelectTaxForm form = new SelectTaxForm(selectedCatalogProduct,
					touchScreenSalesOrderForm.getSession());
			final MgDialog dialog = new MgDialog(touchScreenSalesOrderForm,
					I18n.i18n("TouchScreenSalesOrderForm.SelectTaxForm","Select tax"),form);
			// The anonymous listener can only capture an effectively final variable, and amount is
			// reassigned above, so it is copied here.
			final BigDecimal productAmount = amount;
			form.setBorder(AdvantikConstants.CONTENT_PANE_BORDER);
			form.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					dialog.dispose();
					if ("OK".equals(e.getActionCommand())) {
						touchScreenSalesOrderForm.handleProductSelected(selectedCatalogProduct,
								form.getSelectedTaxType(), productAmount);
					}
				}
			});
			dialog.setVisible(true);
		} else {
			touchScreenSalesOrderForm.handleProductSelected
					(selectedCatalogProduct, null, amount);
		}
	}

	/**
	 * True only for decimal-quantity products when negative stock sales are not allowed and the
	 * known stock is below one unit. For example, 0.4 kg on stock returns true, so the user must
	 * type the quantity instead of getting the default of 1. Unknown (null) stock returns false.
	 */
	private boolean hasDecimalQuantityAndLowStock(ProductType productType) {
		if(productType.isQuantityDecimal() && OrganizationUnitSettings.getInstance().getNegativeStockSaleOption() ==
				NegativeStockSaleOption.NOT_ALLOWED) {
			Quantity quantity = touchScreenSalesOrderForm.getOrderLinesTable().getProductQuantityOnStock(productType);
			return quantity != null && quantity.getAmount().compareTo(BigDecimal.ONE) < 0;
		}
		return false;
	}

	private void handleCustomPropertiesSelected() {
		Set<CustomProperty> customProperties = getProductSelector().getSelectedCustomProperties();
		touchScreenSalesOrderForm.getCurrentOrderLinesTable().addCustomProperties(customProperties);
	}

	private void handleCourseSelected() {
		int course = getProductSelector().getSelectedCourse();
		touchScreenSalesOrderForm.getCurrentOrderLinesTable().changeCourse(course);
	}

	private void handleProductTypeSelected() {
		ProductType selectedProductType = getProductSelector().getSelectedProductType();
		if(selectedProductType == null) return;
		// The unit value is taken for the current date, and a missing value becomes zero money so
		// the line can still be added with quantity one and the product type's input tax type.
		Money unitValue = selectedProductType.getUnitValue(new Date());
		if(unitValue == null) {
			unitValue = new Money(BigDecimal.ZERO);
		}
		touchScreenSalesOrderForm.getCurrentOrderLinesTable().addProduct(
				selectedProductType, unitValue, selectedProductType.getInputTaxType(), BigDecimal.ONE);
	}

}
