/*
 * Builds the screen that lists selling product types. Its table's columns depend on global
 * settings and on the current user, it has a filter form, and it uses SellingProductTypeForm to
 * edit a row. The columns are chosen once, when the table is created in the constructor, so a
 * settings change only shows up in a newly built instance.
 */
package si.quasara.blagajna.product.gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.AbstractTableColumnProvider;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.LastModifiedColumns;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.product.catalog.data.CatalogCategory;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.gui.mgwidget.BigForm;

public class SellingProductTypesForm extends JTableAndEditForm<SellingProductTypeForm, ProductType> implements BigForm {
	
	public SellingProductTypesForm() {
		super(I18n.i18n("SellingProductTypesForm.Title", "Selling products"),
			  new JSuperTable(getTableColumnProviders()),
			  new SellingProductTypesFilterForm(),
			  false,
			  false,
			  true,
			  false);
		// Shows 15 rows. The name is given so the table can be told apart from other tables.
		getSuperTable().getTable().setVisibleRowCount(15);
		getSuperTable().getTable().setName("SellingProductTypesFormTable");
		setPrivileges(Privilege.EDIT_PRODUCT_TYPE);
		setNavigationPanelVisible(false);
	}

	@Override
	protected SellingProductTypeForm createEditForm() {
		return new SellingProductTypeForm();
	}

	/**
	 * A column whose option is turned off is left as a null entry in the list rather than being
	 * removed.
	 */
	private static List<? extends TableColumnProvider> getTableColumnProviders() {
		GlobalSettings settings = GlobalSettings.getInstance();
		// The fixed-size list from Arrays.asList is copied into an ArrayList so that
		// LastModifiedColumns.addTo can append its columns to the end.
		List<TableColumnProvider> list = new ArrayList<>(Arrays.<AbstractTableColumnProvider>asList(
				settings.isCodeOnProductTypeOptionVisible() ?
					new PropertyPathTableColumnProvider("productTypeCode", I18n.i18n("ProductListForm.CodeColumn", "Code"), String.class, "code") :
					null,
				settings.isBarcodeOnProductTypeOptionVisible() ?
					new PropertyPathTableColumnProvider("productTypeBarcode", I18n.i18n("ProductListForm.BarcodeColumn", "Barcode"), String.class, "barcode") :
					null,
				new PropertyPathTableColumnProvider("productName", I18n.i18n("ProductListForm.NameColumn", "Product name"), String.class, "name"),
				settings.isUseProductTypesGroups() ?
					new PropertyPathTableColumnProvider("productTypeGroupName", I18n.i18n("ProductListForm.ProductTypeGroup", "Group"), String.class, "productTypeGroup.name") :
					null,
				new InCatalogsColumnProvider(),
				isDeletedColumnProvider(false)
		));

		LastModifiedColumns.addTo(list);
		return list;
	}

	/**
	 * Returns null, so no column is added, unless the current user is hardcoded. The
	 * visibleDefault argument is only used when a column is built.
	 */
	protected static PropertyPathTableColumnProvider isDeletedColumnProvider(boolean visibleDefault) {
		if (!User.currentUser().isHardcoded()) {
			return null;
		}
		return new PropertyPathTableColumnProvider("deleted", I18n.i18n("OrganizationsForm.isDeletedColumn", "Is deleted"), String.class, "deleted", visibleDefault);
	}

	static class InCatalogsColumnProvider extends AbstractTableColumnProvider {

		public InCatalogsColumnProvider() {
			super("inCatalogs", I18n.i18n("ProductListForm.InCatalogs", "Catalog"), String.class);
		}

		@Override
		public Object getData(int rowIndex, Object object) {
			ProductType productType = (ProductType) object;
			if (!productType.isInCatalog()) {
				return "";
			}
			StringBuilder sbuf = new StringBuilder();
			for (CatalogProduct catalogProduct : productType.getNotDeletedCatalogProducts()) {
				CatalogCategory category = catalogProduct.getParentCategory();
				sbuf.append(category.getCatalog().getName() + ", ");
			}
			// Drops the trailing ", ". For example, "Bar, Food, " becomes "Bar, Food". An empty
			// builder is left as it is.
			if (sbuf.length() > 2) {
				sbuf.setLength(sbuf.length() - 2);
			}
			return sbuf.toString().trim();
		}

	}
}
