/*
 * Builds the ordered list of buttons for one catalog category and turns the entry for the parent
 * category into a back button. The list is computed in a static method before the superclass
 * constructor runs, and it depends on whether the workstation shows a separate category grid and
 * whether the catalog is flattened. Products and comments are always included, each group sorted
 * by button text with ties broken by id.
 */
package si.quasara.blagajna.order.gui.touchscreen.productselector.catalog;

import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.product.catalog.data.CatalogCategory;
import si.quasara.blagajna.product.catalog.data.CatalogEntry;
import si.quasara.common.i18n.I18n;
import si.quasara.common.util.StringUtils;

@SuppressWarnings("serial")
public class CatalogCategoryProductButtonPanelModel extends ProductButtonPanelModel {
	private final CatalogCategory category;

	public CatalogCategoryProductButtonPanelModel(CatalogCategory category, boolean catalogFlattenedInPos, ActionListener actionListener) {
		super(getCatalogEntries(category, catalogFlattenedInPos), actionListener);
		this.category = category;
	}

	/**
	 * Static because its result is passed to super(...) before any instance field exists. The four
	 * cases run as follows. With no category rows and an unflattened catalog: parent, children,
	 * products, comments. With no category rows and a flattened catalog: parent, non-empty
	 * descendants, products, comments. With category rows and an unflattened catalog: children,
	 * products, comments. With category rows and a flattened catalog: products and comments only.
	 */
	private static List<CatalogEntry> getCatalogEntries(CatalogCategory category, boolean catalogFlattenedInPos) {
		List<CatalogEntry> catalogEntries = new ArrayList<CatalogEntry>();
		Integer categoryRows = Workstation.currentWorkstation().getCategoryRows();
		// if the Workstation's category rows is 0, the category panel will
		// not be enabled and we should show the Categories children in this panel
		// if the catalog is flattened in pos, we will list the products and comments independent of the categories here
		if (categoryRows == 0 || !catalogFlattenedInPos) {
			// if this category has a parent, display it in the first position
			if (category.getParentCategory() != null && categoryRows == 0) {
				// The parent is added only when there is no separate category grid, because then
				// it is the only way back up from this grid.
				catalogEntries.add(category.getParentCategory());
			}
			catalogEntries.addAll(getSubCategories(category, catalogFlattenedInPos));
		}
		// Products and comments are sorted into new lists, so the category's own lists keep their
		// order.
		catalogEntries.addAll(sortByButtonText(category.getProducts(false, OrganizationUnitSettings.getInstance()
					.isInactiveProductsVisibleInPosCatalog())));
		catalogEntries.addAll(sortByButtonText(category.getComments(false)));
		return catalogEntries;
	}

	private static List<CatalogCategory> getSubCategories(CatalogCategory category, boolean catalogFlattenedInPos) {
		List<CatalogCategory> list = new ArrayList<CatalogCategory>();
		if (catalogFlattenedInPos) {
			category.fillListWithNonEmptyDescendantCategories(list);
		} else {
			list.addAll(category.getChildCategories(false));
		}
		return list;
	}

	private static List<CatalogEntry> sortByButtonText(List<? extends CatalogEntry> entries) {
		List<CatalogEntry> list = new ArrayList<CatalogEntry>(entries);
		Collections.sort(list, new ButtonTextComparator());
		return list;
	}

	@Override
	protected CatalogEntryButton createButton(CatalogEntry entry) {
		// Only the parent entry is drawn as a back button; for a root category the parent is null,
		// so every entry gets an ordinary button.
		return entry.equals(this.category.getParentCategory()) ? new BackButton(entry) : new CatalogEntryButton(entry);
	}

	private static class ButtonTextComparator implements Comparator<CatalogEntry> {
		@Override
		public int compare(CatalogEntry o1, CatalogEntry o2) {
			int compare = StringUtils.compare(o1.getButtonText(), o2.getButtonText());
			if (compare != 0) {
				return compare;
			}
			// Comparing ids when the texts are equal gives a fixed order even when several entries
			// share the same button text.
			return o1.getId().compareTo(o2.getId());
		}
	}

	private class BackButton extends CatalogEntryButton {
		public BackButton(CatalogEntry entry) {
			super(entry);
			setText(I18n.i18n("CatalogEntryButton.BackButton.Text", "<< Back"));
			// The bottom-right label is cleared so the back button shows only its text.
			setBottomRightLabel(null);
		}

		@Override
		public boolean isUseDisplayColor() {
			// Called from the CatalogEntryButton constructor while this object is being built; it
			// reads no field, so it is answered correctly even at that point.
			return false;
		}
	}
}
