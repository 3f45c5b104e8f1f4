/*
 * Lines table of a supplier price list, using SupplierPriceListLineForm as its row editor. It
 * stores the last organization unit list it received. setOrganizationUnits updates that list and
 * every existing edit form, and createEditForm hands it to each new form, so forms made before or
 * after a selection change see the same units.
 */
package si.quasara.blagajna.product.gui;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.data.SupplierPriceListLine;

@SuppressWarnings("serial")
public class SupplierPriceListLinesTable extends JTableAndEditForm<SupplierPriceListLineForm, 
		SupplierPriceListLine> {
	
	/**
	 * Starts as an empty list, so forms created before any unit is chosen get an empty list rather
	 * than null.
	 */
	private List<Party> organizationUnits = Collections.emptyList();

	public SupplierPriceListLinesTable() {
		// Column property paths, including the nested productType.barcode that the barcode row
		// action updates.
		super(SupplierPriceListLineForm.class, SupplierPriceListLine.class, 
				Arrays.asList("code", "name", "description", "productType", "productType.barcode", "netUnitPrice", "inputTaxType",
						"grossUnitPrice", "comment", "conversionRatio", "lastModifiedBy", "lastModifiedTimestamp"));
	}
	
	public void setOrganizationUnits(List<Party> organizationUnits) {
		this.organizationUnits = organizationUnits;
		for (SupplierPriceListLineForm form : getEditForms()) {
			form.setOrganizationUnits(organizationUnits);
		}
	}
	
	@Override
	protected SupplierPriceListLineForm createEditForm() {
		SupplierPriceListLineForm form = super.createEditForm();
		form.setOrganizationUnits(organizationUnits);
		return form;
	}

}
