/*
 * Configures the generic order line form for selling: it restricts products to the sold role,
 * hides purchase-only fields, and shows net or gross price fields according to the global price
 * input option. Selecting a catalog product offers its active prices, computed from a rule context
 * of purchaser and service points, and preselects the first one. A product that is not visible on
 * receipt locks price entry with the net price at zero. Discounts are checked against product,
 * user and full-discount caps unless the user has unlimited discount.
 */
package si.quasara.blagajna.order.gui.edit;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.CurrencyConverter;
import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.PriceInputOption;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.catalog.data.CatalogProductPrice;
import si.quasara.blagajna.product.dao.TaxTypeDAO;
import si.quasara.blagajna.product.data.ProductRole;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.blagajna.rule.data.RuleContext;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.BusinessException;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.util.PriceUtils;

public class SalesOrderLineForm extends OrderLineForm {

	public SalesOrderLineForm(OrderInfoProvider orderInfoProvider, OrderLineInventorySelectionProvider inventorySelectionProvider) {
		// The boolean passed to the base form is whether the current user holds VIEW_SALES_MARGIN.
		super(I18n.i18n("SalesOrderLineForm.Title", "Sales order line"), User.currentUser().hasPrivilege(Privilege.VIEW_SALES_MARGIN), inventorySelectionProvider, orderInfoProvider);
		productTypeField.setProductRole(ProductRole.SOLD);
		
		additionalChargesField.setVisible(false);
		additionalChargesButton.setVisible(false);
		discountedPriceLabel.setVisible(false);
		discountedNetUnitPriceField.setVisible(false);
		discountedGrossUnitPriceField.setVisible(false);

		boolean isNetPriceVisible = GlobalSettings.getInstance().getPriceInputOption().containsNet();
		netPricePerUnitField.setVisible(isNetPriceVisible);
		netTotalField.setVisible(isNetPriceVisible);
		// The price label points to the net field when it is shown, otherwise to the gross field.
		priceLabel.setLabelFor(isNetPriceVisible ? netPricePerUnitField : grossPricePerUnitField);

		boolean isGrossPriceVisible = GlobalSettings.getInstance().getPriceInputOption().containsGross();
		grossPricePerUnitField.setVisible(isGrossPriceVisible);
		grossTotalField.setVisible(isGrossPriceVisible);
		// The total label prefers the gross total and falls back to the net total.
		totalLabel.setLabelFor(isGrossPriceVisible ? grossTotalField : netTotalField);

		// The tax rate selector is shown only when the default party is VAT-liable.
		outputTaxRateComboBox.setVisible(Party.defaultParty().isVatLiable());
	}

	@Override
	protected Date getDispatchDate() {
		return orderInfoProvider.getDispatchDate();
	}

	@Override
	protected void updateTotalPrices() {
		// The margin is recomputed after the totals so it reflects the latest net price.
		super.updateTotalPrices();
		updateSalesMarginField();
	}

	@Override
	protected DocumentType getBookKeepingDocumentType() {
		return DocumentType.INVOICE;
	}

	@Override
	protected boolean isDeliveryReceiverVisible() {
		return OrganizationUnitSettings.getInstance().isUseDeliveryReceiverOnSalesOrderLine();
	}

	@Override
	protected boolean shouldValidateQuantity() {
		return true;
	}

	@Override
	public void updateForm(boolean isClone) {
		super.updateForm(isClone);
		updateSalesMarginField();
		// Passing false suppresses the dialog when the form is refreshed; only a fresh catalog
		// selection shows it.
		handleProductVisibleOnReceipt(false);
	}

	@Override
	protected List<TaxType> getTaxTypeOptions() {
		return TaxTypeDAO.getInstance(session).findSelling(taxTypeExpiryDate);
	}

	@Override
	protected boolean isCatalogProductFieldVisible() {
		// Write-offs hide the catalog product field.
		return !orderInfoProvider.isWriteOff();
	}

	@Override
	protected void handleCatalogProductSelected() {
		super.handleCatalogProductSelected();
		
		List<Money> grossList = getActivePrices(true);
		List<Money> netList = getActivePrices(false);

		grossPricePerUnitField.setPredefinedOptions(grossList);
		netPricePerUnitField.setPredefinedOptions(netList);
		
		// The NET option fills the net field. Any other option fills the gross field, in each case
		// only when a price exists.
		if (GlobalSettings.getInstance().getPriceInputOption() == PriceInputOption.NET) {
			if (!netList.isEmpty()) {
				netPricePerUnitField.setMoney(netList.get(0));
			}
		} else {
			if (!grossList.isEmpty()) {
				grossPricePerUnitField.setMoney(grossList.get(0));
			}
		}

		// Runs after the prices are set, so a product hidden on receipt overwrites the net price
		// with zero.
		handleProductVisibleOnReceipt(true);

		catalogProductField.setText(catalogProduct.getName(orderInfoProvider.getLanguage()));
		descriptionTextArea.setText(catalogProduct.getDescription(orderInfoProvider.getLanguage()));
	}

	private Money getActivePrice(boolean gross) {
		List<Money> prices = getActivePrices(gross);
		// Returns the first active price, or null when there is none.
		return prices.isEmpty() ? null : prices.get(0);
	}
	
	private List<Money> getActivePrices(boolean gross) {
		return catalogProductField.getCatalogProduct().getActivePrices(getRuleContext(), gross);
	}

	private RuleContext getRuleContext() {
		// A new context is built on each call, so it reflects the purchaser and service points at
		// the moment of lookup.
		return new RuleContext(orderInfoProvider.getPurchaser(), orderInfoProvider.getServicePoints());
	}
	
	private void handleProductVisibleOnReceipt(boolean showMessage) {
		// A null catalog product counts as visible. Each price field is enabled only if it is
		// shown.
		if (catalogProduct == null || catalogProduct.isVisibleOnReceipt()) {
			netPricePerUnitField.setEnabled(netPricePerUnitField.isVisible());
			grossPricePerUnitField.setEnabled(grossPricePerUnitField.isVisible());
		} else {
			netPricePerUnitField.setMoney(new Money(BigDecimal.ZERO));
			netPricePerUnitField.setEnabled(false);
			grossPricePerUnitField.setEnabled(false);
			
			if (showMessage) {
				MgOptionPane.showMessageDialog(this,
						I18n.i18n("SalesOrderLineForm.SelectedProductNotShownOnReceiptMessage", "You have selected a product, which is set as not visible on receipt, so you will not be able to enter a price!"),
						I18n.i18n("SalesOrderLineForm.SelectedProductNotShownOnReceiptTitle", "Product is not visible on receipt"),
						MgOptionPane.MessageType.INFORMATION_MESSAGE);
			}
		}
	}

	@Override
	protected void handleProductSelected() {
		updateInventoryPrice();

		// For a write-off, the tax comes from the product type's input tax type and the net price
		// from the inventory price. The super call is skipped on this path, and also when no
		// catalog product is selected.
		if (orderInfoProvider.isWriteOff()) {
			outputTaxRateComboBox.setData(productType == null ? null : productType.getInputTaxType());
			netPricePerUnitField.setMoney(getInventoryPrice());

		} else if (catalogProduct != null) {
			CatalogProductPrice productPrice = catalogProduct.getPrice(null);
			outputTaxRateComboBox.setData(CatalogProductPrice.getActualTaxType(catalogProduct, productPrice));
			
			Money netPrice = productPrice == null ? null : productPrice.getNetPrice();
			if (netPrice != null) {
				// A price in another currency is converted into the form's currency; with no form
				// currency set, it is used as is.
				if (currency != null && !netPrice.getCurrency().equals(currency)) {
					netPrice = CurrencyConverter.exchange(netPrice, currency);
				}
				netPricePerUnitField.setMoney(netPrice);
				updateSalesMarginField();
			} else {
				netPricePerUnitField.setMoney(null);
			}
			
			super.handleProductSelected();
		}
	}

	private void updateSalesMarginField() {
		// Skipped when the field is hidden, so no margin is calculated for users who cannot see
		// it.
		if (!salesMarginField.isVisible()) {
			return;
		}
		salesMarginField.setValue(PriceUtils.calculateSalesMargin(
				netPricePerUnitField.getMoney(), discountField.getDiscount(),
				orderInfoProvider == null ? null : orderInfoProvider.getDiscount(),
				inventoryPrice));
	}

	@Override
	protected void checkDiscount(Discount maxProductDiscount, Discount discount) {
		// The checks run in order: a null discount, or a user with unlimited discount, passes.
		// Otherwise the product cap, then the user cap, then the full-discount cap are checked.
		// For example, with a 10% product cap, a 20% user cap and a 15% discount, the product-cap
		// error is thrown first.
		if (discount == null) {
			return;
		}
		
		if (User.currentUser().isUnlimitedDiscount()) {
			return;
		}

		if (maxProductDiscount != null && discount.compareTo(maxProductDiscount) > 0) {
			throw new BusinessException(I18n.i18n("OrderLineForm.DiscountExceedsMaxProductDiscount", "The maximum discount for this product is {0}%", maxProductDiscount.getPercentage()));
		}
		Discount maxUserDiscount = User.currentUser().getMaxDiscount();
		if (maxUserDiscount != null && discount.compareTo(maxUserDiscount) > 0) {
			throw new BusinessException(I18n.i18n("OrderLineForm.DiscountExceedsMaxUserDiscount", "The maximum discount you are allowed to give is {0}%", maxUserDiscount.getPercentage()));
		}

		if (discount.compareTo(Discount.FULL_DISCOUNT) > 0) {
			throw new BusinessException(I18n.i18n("OrderLineForm.DiscountTooBigException", "Maximum discount is {0}%", Discount.FULL_DISCOUNT.getPercentage()));
		}
	}

	@Override
	protected void updateOrderLineFromCatalogProduct(CatalogProduct catalogProduct) {
		super.updateOrderLineFromCatalogProduct(catalogProduct);

		if (catalogProduct == null) {
			return;
		}
		// Copies the catalog product's sales agent award points onto the line; a null product
		// leaves the points as the base method set them.
		data.setPoints(catalogProduct.getSalesAgentAwardPoints());
	}

}
