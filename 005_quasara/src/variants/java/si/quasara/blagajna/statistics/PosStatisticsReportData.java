/*
 * Builds the data for a Jasper report of sales totals by product, which can be grouped by product
 * type group. The constructor fills the report parameters: print time, formatted interval,
 * workstation name, total value, the grouping flag and a label of the included document types.
 * getDataSource wraps the same rows in an inner source that serves product name, quantity, group
 * name and value for each row.
 */
package si.quasara.blagajna.statistics;

import static java.math.BigDecimal.ZERO;
import static si.quasara.blagajna.common.I18n.i18n;
import static si.quasara.common.i18n.DateFormatKey.SHORT_DATETIME;
import static si.quasara.common.i18n.DateFormatKey.SHORT_DATETIME_ZEROPAD;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.report.AbstractReportData;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.invoice.IteratorDataSource;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.blagajna.statistics.StatisticsUtils.SumTradeByProductTypeData;
import si.quasara.common.data.DateTimeInterval;

public class PosStatisticsReportData extends AbstractReportData
{
	private Map<String, Object>                      parameters;
	private List<SumTradeByProductTypeData>          data;

	public PosStatisticsReportData(List<SumTradeByProductTypeData> dataArray, DateTimeInterval dateInterval, boolean useProductTypeGroups)
	{
		// A null set of document types makes the report label read as issued invoices.
		this(dataArray, dateInterval, useProductTypeGroups, null);
	}

	/**
	 * @param dataArray          data to be used as data source
	 * @param dateInterval       selected date interval
	 * @param useProductTypeGroups whether rows are grouped by product type group
	 * @param documentTypes      included document types; if null, the report is labelled as issued invoices
	 */
	public PosStatisticsReportData(List<SumTradeByProductTypeData> dataArray, DateTimeInterval dateInterval, boolean useProductTypeGroups,
			Set<DocumentType> documentTypes)
	{
		super("/si/quasara/blagajna/sale/report/CondensedInventoryReport.jasper");

		data = dataArray;

		parameters = new HashMap<>();
		parameters.put("date", i18n(new Date(), SHORT_DATETIME));
		// The key is present with a null value.
		parameters.put("inventoryName", null);
		parameters.put("dateInterval", i18n(dateInterval, SHORT_DATETIME_ZEROPAD));
		parameters.put("workstation", Workstation.currentWorkstation().getName());
		// getTotal reads data, so data must be assigned first. The total is built from unrounded
		// row values and rounded once, whereas the data source rounds each row's value.
		parameters.put("totalValue", getTotal().roundToCalculation());
		// The key spelling must match the report parameter name exactly.
		parameters.put("useProducTypeGroups", useProductTypeGroups);

		StringBuilder includedDocumentTypes = new StringBuilder();
		if (documentTypes != null) {
			//with more than one type, the issued invoices label comes first
			if ( documentTypes.size() > 1 ) {
				includedDocumentTypes
						.append( i18n("PosStatisticsReportData.DocumentTypeIssuedInvoices", "Issued invoices"));
			}
			// The comma is added only when the set has more than one element. For types A and B
			// the label is "Issued invoices, A, B"; for a single type A it is just "A"; an empty
			// set gives an empty label.
			for ( DocumentType documentType : documentTypes ) {
				if ( documentTypes.size() > 1 )
					includedDocumentTypes.append(", ");
				// A null element in a multi-element set still leaves its ", " separator behind.
				if (documentType != null) {
					includedDocumentTypes.append( documentType.toLocalizedString() );
				}
			}

		}

		parameters.put("documentType",
				documentTypes == null ? i18n("PosStatisticsReportData.DocumentTypeIssuedInvoices", "Issued invoices") : includedDocumentTypes.toString());
	}

	private Money getTotal()
	{
		// The sum starts from zero, so an empty list gives a zero total rather than null.
		Money totalSum = new Money(ZERO);
		for (SumTradeByProductTypeData row : data) {
			totalSum = totalSum.add(row.getMoneyValue());
		}
		return totalSum;
	}

	@Override public Map<String, Object> getParameters()
	{
		return parameters;
	}

	@Override public JRDataSource getDataSource()
	{
		return new MyDataSource(data);
	}


	private class MyDataSource  extends IteratorDataSource<SumTradeByProductTypeData>
	{
		public MyDataSource(List<SumTradeByProductTypeData> entries)
		{
			super(entries);
		}

		@Override public Object getFieldValue(JRField jrField) throws JRException
		{
			SumTradeByProductTypeData entry = getCurrentElement();
			if ("productName".equals(jrField.getName())) {
				return entry.getProductName();
			}
			else if ("quantity".equals(jrField.getName())) {
				BigDecimal amount = entry.getQuantity().getAmount();
				// A quantity with no amount is reported as zero rather than null.
				return amount == null ? ZERO : amount;
			}
			else if ("productTypeGroupName".equals(jrField.getName())) {
				return entry.getProductGroupName();
			}
			else if ("unitValue".equals(jrField.getName())) {
				Money unitValue = entry.getMoneyValue();
				return unitValue == null ? null : unitValue.roundToCalculation();
			}

			// Unknown field names yield null.
			return null;
		}

	}
}
