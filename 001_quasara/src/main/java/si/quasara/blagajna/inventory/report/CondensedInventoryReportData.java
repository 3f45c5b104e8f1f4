/*
 * Builds the parameters and row source for a compiled Jasper condensed inventory report from the
 * rows of an inventory entries table and its filter. The constructor gathers everything once: the
 * rows, a formatted date, the first filtered inventory's name, the product type grouping flag and
 * a rounded total value. getParameters returns that map, and getDataSource feeds the same rows to
 * the report through an inner iterator source that maps report field names to row values.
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

import si.quasara.blagajna.common.I18n;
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
	
	public CondensedInventoryReportData(InventoryEntriesForm inventoryEntriesForm, boolean useProducTypeGroups) {
		super("/si/quasara/blagajna/sale/report/CondensedInventoryReport.jasper");
		InventoryEntrySearchData filterData = ((InventoryEntriesFilterForm) inventoryEntriesForm.getFilter()).getFilterData();
		// The same list serves both the total below and the report rows, so the printed total
		// covers exactly the printed rows.
		list = inventoryEntriesForm.getSuperTable().getObjectsAsSortedByUser();
		Date date = filterData.getDate();
		// Without a filter date, the report is stamped with the current time.
		parameters.put("date", I18n.i18n((date == null) ? new Date() : date, DateFormatKey.SHORT_DATETIME));
		// Takes only the first inventory of the filter, so the filter must hold at least one or
		// next() throws NoSuchElementException.
		parameters.put("inventoryName", filterData.getInventories().iterator().next().getName());
		parameters.put("useProducTypeGroups", useProducTypeGroups);
		Sum<Money> totalValue = new Sum<>();
		for (InventoryEntrySummary entry : list) {
			totalValue.add(entry.getValue());
		}
		// Sums every row's value. When the sum has no value the parameter is null; otherwise it is
		// rounded with roundToCalculation.
		parameters.put("totalValue", (totalValue.getValue() == null) ? null : totalValue.getValue().roundToCalculation());
	}
	
	@Override
	public Map<String, Object> getParameters() {
		return parameters;
	}
	
	@Override
	public JRDataSource getDataSource() {
		// Each call wraps the captured list in a new source instance.
		return new MyDataSource(list);
	}
	
	private class MyDataSource extends IteratorDataSource<InventoryEntrySummary> {
		
		public MyDataSource(List<InventoryEntrySummary> list) {
			super(list);
		}
		
		@Override
		public Object getFieldValue(JRField jrField) throws JRException {
			InventoryEntrySummary entry = getCurrentElement();
			if ("productName".equals(jrField.getName())) {
				return entry.getProductName();
			}
			if ("productTypeGroupName".equals(jrField.getName())) {
				return entry.getProductTypeGroupName();
			}
			if ("quantity".equals(jrField.getName())) {
				// A missing quantity is printed as zero, while a missing unit value below stays
				// null.
				return (entry.getQuantity() == null) ? BigDecimal.ZERO : entry.getQuantity().getAmount();
			}
			if ("unitValue".equals(jrField.getName())) {
				Money value = entry.getUnitValue();
				return (value == null) ? null : value.roundToCalculation();
			}
			return null;
		}
	}
}
