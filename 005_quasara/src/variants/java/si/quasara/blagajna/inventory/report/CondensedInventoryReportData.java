/*
 * Collects the rows and totals for a condensed inventory report from an open inventory entries
 * form. The rows are taken as currently sorted in the form's table. The header values come from
 * the form's filter. Parameters are computed once in the constructor. The data source serves the
 * same row list on every call, and each row yields product name, quantity and rounded unit value.
 */
package si.quasara.blagajna.inventory.report;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import static si.quasara.blagajna.common.I18n.i18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.report.AbstractReportData;
import si.quasara.blagajna.inventory.gui.InventoryEntriesFilterForm;
import si.quasara.blagajna.inventory.gui.InventoryEntriesForm;
import si.quasara.blagajna.inventory.gui.InventoryEntriesForm.InventoryEntrySummary;
import si.quasara.blagajna.inventory.gui.InventoryEntrySearchData;
import si.quasara.blagajna.order.invoice.IteratorDataSource;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.Sum;

public class CondensedInventoryReportData extends AbstractReportData {

	private Map<String, Object> parameters = new HashMap<>();
	private final List<InventoryEntrySummary> list;
	
	public CondensedInventoryReportData(InventoryEntriesForm inventoryEntriesForm) {
		super("/si/quasara/blagajna/sale/report/CondensedInventoryReport.jasper");
		// The form's filter must be an InventoryEntriesFilterForm; any other type fails the cast.
		InventoryEntrySearchData searchData = ((InventoryEntriesFilterForm) inventoryEntriesForm.getFilter()).getFilterData();
		// Rows follow the user's chosen sort, so the printed order matches the table.
		list = inventoryEntriesForm.getSuperTable().getObjectsAsSortedByUser();
		Date date = searchData.getDate();
		// With no date in the filter, the current time is shown.
		parameters.put("date", i18n(date == null ? new Date() : date, DateFormatKey.SHORT_DATETIME));
		// Only the first selected inventory is named. At least one must be selected, or
		// iterator().next() throws.
		parameters.put("inventoryName", searchData.getInventories().iterator().next().getName());
		// Tells printers of this report not to emit product group headings.
		parameters.put("useProducTypeGroups", false);
		// Adds the value of every row. A null total from Sum is passed on as a null totalValue.
		Sum<Money> totalValue = new Sum<>();
		for (InventoryEntrySummary ies : list) {
			totalValue.add(ies.getValue());
		}
		parameters.put("totalValue", totalValue.getValue() == null ? null : totalValue.getValue().roundToCalculation());
	}

	@Override
	public Map<String, Object> getParameters() {
		return parameters;
	}

	@Override
	public JRDataSource getDataSource() {
		return new MyDataSource(list);
	}

	private class MyDataSource extends IteratorDataSource<InventoryEntrySummary> {
		
		public MyDataSource(List<InventoryEntrySummary> list) {
			super(list);
		}

		@Override
		public Object getFieldValue(JRField field) throws JRException {
			InventoryEntrySummary ies = getCurrentElement();
			if ("productName".equals(field.getName())) {
				return ies.getProductName();
			} else if ("quantity".equals(field.getName())) {
				// A missing quantity is reported as zero, so totals and printouts need no null
				// check.
				return ies.getQuantity() == null ? BigDecimal.ZERO : ies.getQuantity().getAmount();
			} else if ("unitValue".equals(field.getName())) {
				Money unitValue = ies.getUnitValue();
				// The unit value is rounded to calculation precision. A missing one stays null.
				return unitValue == null ? null : unitValue.roundToCalculation();
			} else {
				return null;
			}
		}
		
	}

}
