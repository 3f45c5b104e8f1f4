/*
 * Builds the localized multi-line tooltip for a catalog product button. It shows an explanation
 * line, stock quantity when the product keeps inventory and the user may view it, the gross price,
 * and the sales margin when the user holds that privilege and privacy is not compromised. Data is
 * read in a session opened and closed on each call.
 */
package si.quasara.blagajna.order.gui.touchscreen.productselector;

import java.math.BigDecimal;
import java.util.Date;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.PrivacyManager;
import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.data.Quantity;
import si.quasara.blagajna.order.gui.touchscreen.orderlinestable.OrderLinesTable;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.catalog.data.CatalogProductPrice;
import si.quasara.blagajna.product.data.InventoryKeepingMethod;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.blagajna.rule.data.RuleContext;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.PriceUtils;

public class ProductInfoTooltipHelper {
	public static String getTooltip(CatalogProduct catalogProduct) {
		// The product is reloaded by id, so it is read in the new session below rather than
		// through the passed object.
		return ProductInfoTooltipHelper.getTooltip(catalogProduct.getId());
	}

	public static String getTooltip(long catalogProductId) {
		// Without an order lines table there is no tooltip at all, because the stock quantity
		// below is read through that table.
		if (OrderLinesTable.getInstance() == null) {
			return null;
		}

		Session session = HibernateUtils.createSession();
		try {
			CatalogProduct catalogProduct = (CatalogProduct) session.load(CatalogProduct.class, catalogProductId);
			ProductType productType = catalogProduct.getProductType();
			// The active price is resolved with a new RuleContext, not one taken from the
			// surrounding screen.
			CatalogProductPrice activeNetPrice = catalogProduct.getActivePrice(new RuleContext());
			// When there is no active price, grossPrice stays null and is still passed to the
			// price line and the margin calculation.
			Money grossPrice = activeNetPrice == null ? null : activeNetPrice.getGrossPrice();
			// The tax type comes from both the product and its active price and is used only to
			// convert the gross price to net for the margin.
			TaxType taxType = CatalogProductPrice.getActualTaxType(catalogProduct, activeNetPrice);

			String tooltip = I18n
					.i18n("CatalogEntryButton.CatalogProduct",
							"This is a product button.\nPress this button to add '{0}' to the order.",
							catalogProduct.getName()) + "\n\n";
			if (productType.getInventoryKeepingMethod() != InventoryKeepingMethod.NO_INVENTORY
					&& User.currentUser().hasPrivilege(Privilege.VIEW_CURRENT_PHYSICAL_INVENTORY)) {
				Quantity quantity = OrderLinesTable.getInstance().getProductQuantityOnStock(productType);
				tooltip += I18n.i18n("CatalogEntryButton.CatalogProduct.QuantityLine", "Quantity on stock: {0}",
						I18n.i18n(quantity))
						+ "\n\n";
			}
			tooltip += I18n.i18n("CatalogEntryButton.CatalogProduct.PriceLine", "Price: {0}", I18n.i18n(grossPrice));
			if (User.currentUser().hasPrivilege(Privilege.VIEW_SALES_MARGIN)
					&& !PrivacyManager.getInstance().isPrivacyCompromised()) {
				// The inventory unit value is taken as of the moment the tooltip is built.
				Money inventoryUnitPrice = productType.getUnitValue(new Date());
				// The margin compares the net price, with two zero discounts, against the
				// inventory unit value; a null result is shown as the unknown-margin line.
				BigDecimal salesMargin = PriceUtils.calculateSalesMargin(
						PriceUtils.convertToNet(grossPrice, taxType), new Discount(BigDecimal.ZERO), new Discount(
								BigDecimal.ZERO), inventoryUnitPrice);
				tooltip += "\n"
						+ (salesMargin == null ? I18n.i18n("CatalogEntryButton.CatalogProduct.SalesMarginLine.Unknown",
								"Sales margin: unknown") : I18n.i18n(
								"CatalogEntryButton.CatalogProduct.SalesMarginLine", "Sales margin: {0}%",
								I18n.i18n(salesMargin)));
			}

			return tooltip;
		} finally {
			// The session is closed in finally even when building the text fails.
			session.close();
		}
	}
}
