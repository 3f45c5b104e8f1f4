/*
 * Feeds a JasperReports template with inventory event summaries for one product over a period. The
 * caller supplies the summaries, product name, quantity and interval; nothing is queried here.
 * getParameters builds a new map from the stored fields on every call. getDataSource returns a new
 * iterator-backed source each time, so the report can be filled repeatedly. Each template field
 * maps to one getter of the current summary.
 */
package si.quasara.blagajna.inventory.report;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JasperReport;

import static si.quasara.blagajna.common.I18n.i18n;
import si.quasara.blagajna.common.data.Quantity;
import si.quasara.blagajna.common.report.AbstractReportData;
import si.quasara.blagajna.inventory.data.InventoryEventSummary;
import si.quasara.common.data.DateTimeInterval;

/**
 * Diagram gibanja zalog v obdobju
 */
public class InventoryEntryReport extends AbstractReportData {

	/**
	 * The caller's list, held as given. Rows are reported in its order.
	 */
	private List<InventoryEventSummary> inventoryEntrySummaries;
	private String productTypeName;
	private Quantity quantity;
	private DateTimeInterval dateInterval;
	
	public InventoryEntryReport(List<InventoryEventSummary> inventoryEntrySummaries, String productTypeName, Quantity quantity, DateTimeInterval dateInterval) {
		// The second argument is the localized window title.
		super("/si/quasara/blagajna/inventory/report/InventoryEntryReport.jasper", i18n("InventoryEntryReport.WindowTitle", "Inventory Entry Report"));
		this.inventoryEntrySummaries = inventoryEntrySummaries;
		this.productTypeName = productTypeName;
		this.quantity = quantity;
		this.dateInterval = dateInterval;
	}
	
	/**
	 * This override only delegates to the superclass.
	 */
	@Override
	public JasperReport getReport() throws JRException {
		return super.getReport();
	}

	@Override
	public Map<String, Object> getParameters() {
		Map<String, Object> parameters = new HashMap<>();
		parameters.put("productTypeName", productTypeName);
		// quantity and dateInterval must be non-null, because their localized strings are taken
		// directly.
		parameters.put("quantity", quantity.toLocalizedString());
		parameters.put("dateInterval", dateInterval.toLocalizedString());
		return parameters;
	}

	@Override
	public JRDataSource getDataSource() {
		return new MyDataSource();
	}

	private class MyDataSource implements JRDataSource {

		private Iterator<InventoryEventSummary> iterator;
		/**
		 * The summary returned by the last next(). getFieldValue needs next() to have returned
		 * true first.
		 */
		private InventoryEventSummary row;

		public MyDataSource() {
			iterator = inventoryEntrySummaries.iterator();
		}

		@Override
		public boolean next() throws JRException {
			if (iterator.hasNext() == false)
				return false;
			row = iterator.next();
			return true;
		}

		@Override
		public Object getFieldValue(JRField field) throws JRException {
			if ("date".equals(field.getName())) {
				return row.getTimestamp();
			} else if ("type".equals(field.getName())) {
				return row.getType();
			} else if ("newAmount".equals(field.getName())) {
				return row.getAmountAvailable();
			} else if ("amountIncrease".equals(field.getName())) {
				return row.getAmountIncrease();
			} else if ("amountDecrease".equals(field.getName())) {
				return row.getAmountDecrease();
			} else if ("actualPrice".equals(field.getName())) {
				return row.getActualPrice();
			} else if ("inventoryPrice".equals(field.getName())) {
				return row.getUnitValue();
			} else if ("number".equals(field.getName())) {
				// The order number is optional, and its absence is passed on as null.
				return row.getOrderNumber() == null ? null : row.getOrderNumber().getFullNumber();
			} else if ("customer".equals(field.getName())) {
				return row.getPartyName();
			} else if ("salesAgent".equals(field.getName())) {
				return row.getSalesAgentName();
			} else if ("warehouse".equals(field.getName())) {
				// Every summary is expected to carry an inventory, since its name is read without
				// a check.
				return row.getInventory().getName();
			} else {
				// Fields unknown to this source get null.
				return null;
			}
		}
		
	}
	
}
