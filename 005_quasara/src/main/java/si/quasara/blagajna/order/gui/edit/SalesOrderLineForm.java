/*
 * Adapts the generic order-line editor to sales lines. The constructor hides purchase-only
 * widgets, shows net and/or gross price fields according to the global price input option, and
 * shows the output tax rate only for a VAT-liable default party. Choosing a catalog product loads
 * its active prices as predefined options, evaluated for the order's purchaser and service points,
 * and preselects the first one. Choosing a product sets the tax type and net price. The sales
 * margin is recomputed after every totals update and form refresh. Discounts are checked against
 * product, user and full-discount limits.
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

  public SalesOrderLineForm(OrderInfoProvider orderInfoProvider,
      OrderLineInventorySelectionProvider orderLineInventorySelectionProvider) {
    super(I18n.i18n("SalesOrderLineForm.Title", "Sales order line"),
        User.currentUser().hasPrivilege(Privilege.VIEW_SALES_MARGIN),
        orderLineInventorySelectionProvider, orderInfoProvider);

    productTypeField.setProductRole(ProductRole.SOLD);

    additionalChargesField.setVisible(false);
    additionalChargesButton.setVisible(false);
    discountedPriceLabel.setVisible(false);
    discountedNetUnitPriceField.setVisible(false);
    discountedGrossUnitPriceField.setVisible(false);

    boolean netPriceVisible = GlobalSettings.getInstance().getPriceInputOption().containsNet();
    netPricePerUnitField.setVisible(netPriceVisible);
    netTotalField.setVisible(netPriceVisible);
    // When the option allows net prices the price label points to the net field, otherwise to the
    // gross field; the total label below prefers gross, so with both allowed the two labels point
    // at different kinds of field.
    priceLabel.setLabelFor(netPriceVisible ? netPricePerUnitField : grossPricePerUnitField);

    boolean grossPriceVisible = GlobalSettings.getInstance().getPriceInputOption().containsGross();
    grossPricePerUnitField.setVisible(grossPriceVisible);
    grossTotalField.setVisible(grossPriceVisible);
    totalLabel.setLabelFor(grossPriceVisible ? grossTotalField : netTotalField);

    // The output tax rate only matters when the default party charges VAT, so the selector is
    // hidden otherwise.
    outputTaxRateComboBox.setVisible(Party.defaultParty().isVatLiable());
  }

  @Override
  protected Date getDispatchDate() {
    return orderInfoProvider.getDispatchDate();
  }

  @Override
  protected void updateTotalPrices() {
    // Refreshing the margin here keeps it in step with every price, quantity or discount edit that
    // triggers a totals recalculation.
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
    // Passes false so refreshing or cloning an existing line never opens the receipt-visibility
    // dialog; only a new catalog selection does.
    handleProductVisibleOnReceipt(false);
  }

  @Override
  protected List<TaxType> getTaxTypeOptions() {
    return TaxTypeDAO.getInstance(session).findSelling(taxTypeExpiryDate);
  }

  @Override
  protected boolean isCatalogProductFieldVisible() {
    return !orderInfoProvider.isWriteOff();
  }

  @Override
  protected void handleCatalogProductSelected() {
    super.handleCatalogProductSelected();
    // Both lists are loaded so either price field can offer choices, whichever ones are visible.
    List<Money> grossPrices = getActivePrices(true);
    List<Money> netPrices = getActivePrices(false);
    grossPricePerUnitField.setPredefinedOptions(grossPrices);
    netPricePerUnitField.setPredefinedOptions(netPrices);

    // Only an exact NET option preselects a net price; any other option, including one that allows
    // both, preselects the first gross price. An empty list leaves the field unchanged.
    if (GlobalSettings.getInstance().getPriceInputOption() == PriceInputOption.NET) {
      if (!netPrices.isEmpty()) {
        netPricePerUnitField.setMoney(netPrices.get(0));
      }
    } else {
      if (!grossPrices.isEmpty()) {
        grossPricePerUnitField.setMoney(grossPrices.get(0));
      }
    }
    // Runs after the price preselection so that, for a product hidden on receipts, the just-chosen
    // net price is overwritten with zero and both fields are locked.
    handleProductVisibleOnReceipt(true);

    catalogProductField.setText(catalogProduct.getName(orderInfoProvider.getLanguage()));
    descriptionTextArea.setText(catalogProduct.getDescription(orderInfoProvider.getLanguage()));
  }

  private Money getActivePrice(boolean gross) {
    List<Money> prices = getActivePrices(gross);
    return prices.isEmpty() ? null : prices.get(0);
  }

  /**
   * Expects catalogProductField to hold a product; the rule context is rebuilt on each call, so
   * prices follow the current purchaser and service points.
   */
  private List<Money> getActivePrices(boolean gross) {
    return catalogProductField.getCatalogProduct().getActivePrices(getRuleContext(), gross);
  }

  private RuleContext getRuleContext() {
    return new RuleContext(orderInfoProvider.getPurchaser(), orderInfoProvider.getServicePoints());
  }

  /**
   * For no product, or a product visible on receipts, each price field is editable exactly when it
   * is visible; otherwise the net price is forced to zero and both fields are disabled.
   */
  private void handleProductVisibleOnReceipt(boolean showAlert) {
    if (catalogProduct == null || catalogProduct.isVisibleOnReceipt()) {
      netPricePerUnitField.setEnabled(netPricePerUnitField.isVisible());
      grossPricePerUnitField.setEnabled(grossPricePerUnitField.isVisible());
    } else {
      netPricePerUnitField.setMoney(new Money(BigDecimal.ZERO));
      netPricePerUnitField.setEnabled(false);
      grossPricePerUnitField.setEnabled(false);
      if (showAlert) {
        MgOptionPane.showMessageDialog(this,
            I18n.i18n("SalesOrderLineForm.SelectedProductNotShownOnReceiptMessage", "You have selected a product, which is set as not visible on receipt, so you will not be able to enter a price!"),
            I18n.i18n("SalesOrderLineForm.SelectedProductNotShownOnReceiptTitle", "Product is not visible on receipt"),
            MgOptionPane.MessageType.INFORMATION_MESSAGE);
      }
    }
  }

  @Override
  protected void handleProductSelected() {
    // Runs first because the write-off branch below reads getInventoryPrice().
    updateInventoryPrice();

    // Write-offs take the product type's input tax type and value the line at inventory price.
    // Neither this branch nor a null catalog product reaches super.handleProductSelected().
    if (orderInfoProvider.isWriteOff()) {
      outputTaxRateComboBox.setData(productType == null ? null : productType.getInputTaxType());
      netPricePerUnitField.setMoney(getInventoryPrice());
    } else if (catalogProduct != null) {
      CatalogProductPrice catalogProductPrice = catalogProduct.getPrice(null);
      outputTaxRateComboBox.setData(CatalogProductPrice.getActualTaxType(catalogProduct, catalogProductPrice));

      Money netPrice = catalogProductPrice == null ? null : catalogProductPrice.getNetPrice();

      if (netPrice != null) {
        // Conversion happens only when the form has a currency and it differs from the catalog
        // price's; with no form currency the catalog currency is kept as is.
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

  /**
   * Skipped while the field is hidden. The margin combines the net unit price, the line discount,
   * the order-level discount (null without an order provider) and the inventory unit value.
   */
  private void updateSalesMarginField() {
    if (!salesMarginField.isVisible()) {
      return;
    }
    salesMarginField.setValue(PriceUtils.calculateSalesMargin(netPricePerUnitField.getMoney(),
        discountField.getDiscount(),
        orderInfoProvider == null ? null : orderInfoProvider.getDiscount(),
        inventoryUnitValueField.getMoney()));
  }

  /**
   * Null discounts and users with unlimited discount skip every check. The limits are then tested
   * in order (product maximum, user maximum, full discount), and the first one exceeded throws.
   * Comparisons are strict, so a discount equal to a limit passes. Example: product max 10%, user
   * max 20%, discount 15% gives the product-maximum message.
   */
  @Override
  protected void checkDiscount(Discount productMaxDiscount, Discount discount) {
    if (discount == null) {
      return;
    }
    if (User.currentUser().isUnlimitedDiscount()) {
      return;
    }

    if (productMaxDiscount != null && discount.compareTo(productMaxDiscount) > 0) {
      throw new BusinessException(I18n.i18n("OrderLineForm.DiscountExceedsMaxProductDiscount",
          "The maximum discount for this product is {0}%", new Object[]{productMaxDiscount.getPercentage()}));
    }

    Discount userMaxDiscount = User.currentUser().getMaxDiscount();
    if (userMaxDiscount != null && discount.compareTo(userMaxDiscount) > 0) {
      throw new BusinessException(I18n.i18n("OrderLineForm.DiscountExceedsMaxUserDiscount",
          "The maximum discount you are allowed to give is {0}%", new Object[]{userMaxDiscount.getPercentage()}));
    }

    if (discount.compareTo(Discount.FULL_DISCOUNT) > 0) {
      throw new BusinessException(I18n.i18n("OrderLineForm.DiscountTooBigException",
          "Maximum discount is {0}%", new Object[]{Discount.FULL_DISCOUNT.getPercentage()}));
    }
  }

  @Override
  protected void updateOrderLineFromCatalogProduct(CatalogProduct catalogProduct) {
    super.updateOrderLineFromCatalogProduct(catalogProduct);
    if (catalogProduct == null) {
      return;
    }
    // Award points are copied only for a non-null catalog product; otherwise the line keeps
    // whatever the superclass left.
    data.setPoints(catalogProduct.getSalesAgentAwardPoints());
  }
}
