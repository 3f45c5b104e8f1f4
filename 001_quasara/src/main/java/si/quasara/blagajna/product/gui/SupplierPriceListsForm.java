/*
 * Master list of supplier price lists. It combines a JSuperTable built from
 * getTableColumnProviders, a filter form and SupplierPriceListForm as the editor for a selected or
 * new list. Deleting requires the DELETE_SUPPLIERS_PRICELIST privilege.
 */
package si.quasara.blagajna.product.gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.LastModifiedColumns;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.product.data.SupplierPriceList;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.common.gui.renderer.MgTableCellRenderer;
import si.quasara.common.i18n.DateFormatKey;

/**
 * Form for managing {@link SupplierPriceList}s.
 */
@SuppressWarnings("serial")
public class SupplierPriceListsForm extends JTableAndEditForm<SupplierPriceListForm, SupplierPriceList> {
	
	public SupplierPriceListsForm() {
		super(I18n.i18n("SupplierPriceListsForm.Title", "Supplier price lists"), 
				new JSuperTable(getTableColumnProviders()), new SupplierPriceListsFilterForm(),
				true, true, true, true);
		// Delete is tied to its own privilege, separate from the rest of the form's actions.
		getDeleteAction().setPrivilege(Privilege.DELETE_SUPPLIERS_PRICELIST);
	}
	
	/**
	 * Static because it is called inside the super(...) arguments, before the instance exists.
	 * Columns in order are supplier name from supplier.party.name, valid-from and valid-to dates
	 * shown in the zero-padded short date format, contract number and comment, with the
	 * last-modified columns appended after them.
	 */
	private static List<? extends TableColumnProvider> getTableColumnProviders() {
		List<TableColumnProvider> list = new ArrayList<TableColumnProvider>();
		list.addAll(Arrays.asList(
				new PropertyPathTableColumnProvider(I18n.i18n("SupplierPriceListsForm.SupplierName", 
				"Name"), String.class, "supplier.party.name")
				,new PropertyPathTableColumnProvider(I18n.i18n("SupplierPriceListsForm.DateFrom",  
				"Valid from"), Date.class, "fromDate", new MgTableCellRenderer(
						I18n.getDateFormat(DateFormatKey.SHORT_DATE_ZEROPAD)
						))
				,new PropertyPathTableColumnProvider(I18n.i18n("SupplierPriceListsForm.DateTo",  
				"Valid to"), Date.class, "toDate", new MgTableCellRenderer(
						I18n.getDateFormat(DateFormatKey.SHORT_DATE_ZEROPAD)
						))
				,new PropertyPathTableColumnProvider(I18n.i18n("SupplierPriceListsForm.ContractNumber",  
				"Contract number"), String.class, "contractNumber")
				,new PropertyPathTableColumnProvider(I18n.i18n("SupplierPriceListsForm.Comment",  
				"Comment"), String.class, "comment")
				));
		LastModifiedColumns.addTo(list);
		return list;
	}

	@Override
	protected SupplierPriceListForm createEditForm() {
		// Each call builds a new SupplierPriceListForm, which sets up its own lines table and
		// listeners.
		return new SupplierPriceListForm();
	}

}
