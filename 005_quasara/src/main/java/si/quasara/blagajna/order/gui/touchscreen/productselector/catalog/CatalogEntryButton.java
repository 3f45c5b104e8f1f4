/*
 * A sales button bound to one catalog entry (a category, product or comment) that takes its text,
 * decoration and, if allowed, its background colour from that entry. A null entry gives a blank
 * button with no label or background. The tooltip is rebuilt from the entry's type on every
 * request.
 */
package si.quasara.blagajna.order.gui.touchscreen.productselector.catalog;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.order.gui.touchscreen.productselector.ProductInfoTooltipHelper;
import si.quasara.blagajna.order.gui.touchscreen.productselector.SalesButton;
import si.quasara.blagajna.product.catalog.data.CatalogCategory;
import si.quasara.blagajna.product.catalog.data.CatalogComment;
import si.quasara.blagajna.product.catalog.data.CatalogEntry;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;

public class CatalogEntryButton extends SalesButton {

	private CatalogEntry catalogEntry;

	public CatalogEntryButton(CatalogEntry catalogEntry) {
		this.catalogEntry = catalogEntry;

		if (catalogEntry == null) {
			setText("");
			setBottomRightLabel(null);
			setBackground(null);
		} else {
			setText(catalogEntry.getButtonText());
			decorateButton(catalogEntry);
			// This overridable check runs during construction; subclasses such as the back button
			// return false to keep the default background.
			if (isUseDisplayColor()) {
				setBackground(catalogEntry.getDisplayColor(true));
			}
		}
	}

	@Override
	public String getToolTipText() {
		// Each kind of entry gets its own text, and any other kind, or a null entry, gets no
		// tooltip.
		if (catalogEntry instanceof CatalogCategory) {
			return I18n.i18n("CatalogEntryButton.CatalogCategory", "This is a category button.\nPress the button to open the category '{0}' and see its contents.", new Object[]
				{ (catalogEntry).getName() });
		} else if (catalogEntry instanceof CatalogProduct) {
			return ProductInfoTooltipHelper.getTooltip((CatalogProduct) catalogEntry);
		} else if (catalogEntry instanceof CatalogComment) {
			CatalogComment comment = ((CatalogComment) catalogEntry);
			return I18n.i18n("CatalogEntryButton.CatalogComment", "This is a comment button.\nPress the button to add the comment '{0}' to the currently selected order line.",
						new Object[]
				{ comment.getText() });
		}
		return null;
	}

	public CatalogEntry getCatalogEntry() {
		return catalogEntry;
	}

	public void refreshPrice() {
		// Recomputes the price display from the entry this button was built with.
		this.refreshPrice(catalogEntry);
	}
}
