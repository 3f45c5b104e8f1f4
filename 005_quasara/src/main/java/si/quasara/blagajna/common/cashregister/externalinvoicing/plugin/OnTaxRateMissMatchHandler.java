/*
 * Asks the user whether a catalog product's tax rate should be changed to the rate used by the
 * rest of its product type group, then hands the answer to a subclass. handle shows a yes/no
 * dialog owned by getParent(). A YES leads to onConfirm with the group's tax type, and any other
 * answer leads to onAbort. ExternalInvoicingValidator calls handle when a proposed rate differs
 * from the group's rate.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin;

import javax.swing.JComponent;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.data.ProductTypeGroup;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;

public abstract class OnTaxRateMissMatchHandler {

  void handle(CatalogProduct catalogProduct, ProductTypeGroup productTypeGroup,
      final TaxType otherProductsTaxType) {

    // Only an explicit YES confirms. NO, or any other answer the dialog returns, counts as abort.
    if (askToUpdateTaxRate(getParent(), catalogProduct, productTypeGroup, otherProductsTaxType)
        == MgOptionPaneAnswer.YES) {
      onConfirm(catalogProduct, otherProductsTaxType);
    } else {
      onAbort();
    }

  }

  MgOptionPaneAnswer askToUpdateTaxRate(JComponent parent, CatalogProduct catalogProduct,
      ProductTypeGroup productTypeGroup, TaxType productGroupTaxRate) {
    // A null argument shows as the text null in the message instead of failing. Placeholders {0},
    // {1} and {2} take the product name, the group name and the localized tax type.
    MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(parent,
        I18n.i18n("ProtelPlugin.ProductValidator.TaxTypesInsideGroupDifferentDialogMessage",
            "Tax rate on catalog product ({0}) is not the same as on other catalog products in "
                + "selected product group. Would you like to set the same tax rate on this "
                + "catalog product"
                + " to {2}, as it is set on other catalog products in product group {1}?",
            catalogProduct == null ? "null" : catalogProduct.getName(),
            productTypeGroup == null ? "null" : productTypeGroup.getName(),
            productGroupTaxRate == null ? "null" : productGroupTaxRate.toLocalizedString()),
        I18n.i18n("ProtelPlugin.ProductValidator.TaxTypesInsideGroupDifferentDialogTitle",
            "External invoicing plugin validation - Tax type"),
        MgOptionPane.OptionType.YES_NO_OPTION);
    return answer;
  }

  public abstract JComponent getParent();

  public abstract void onConfirm(CatalogProduct product, TaxType taxType);

  public abstract void onAbort();

}
