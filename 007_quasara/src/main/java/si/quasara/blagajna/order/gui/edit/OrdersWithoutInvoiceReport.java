/*
 * Feeds a Jasper report of delivered products without an invoice. The constructor fixes two
 * parameters: today's date and the data source's date interval. Each getDataSource call returns a
 * fresh cursor over the summaries held by OrdersWithoutInvoiceReportDataSource. As the engine
 * calls next, the cursor keeps running net and tax totals for the current receiver, keyed by tax
 * percentage. getFieldValue returns either a field of the current summary or those totals rendered
 * as newline-separated text, so totals depend on rows being read in the data source's sorted
 * order.
 */
package si.quasara.blagajna.order.gui.edit;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRRewindableDataSource;
import net.sf.jasperreports.engine.JasperReport;

import si.quasara.blagajna.common.Configuration;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.report.AbstractReportData;
import si.quasara.common.Pair;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.ReflectionUtils;
import si.quasara.common.util.StringUtils;

public class OrdersWithoutInvoiceReport extends AbstractReportData
{
	/**
	 * Filled once in the constructor, and the same map instance is returned by every getParameters
	 * call, so a change made by a caller stays for later fills.
	 */
	private Map<String, Object> parameters = new HashMap<String, Object>();
	private OrdersWithoutInvoiceReportDataSource dataSource;

	public OrdersWithoutInvoiceReport(OrdersWithoutInvoiceReportDataSource dataSource)
	{
		super("/si/quasara/blagajna/sale/report/OrdersWithoutInvoicesReport.jasper", I18n.i18n("OrdersWithoutInvoicesReport.Title", "Orders without invoice"));
		this.dataSource = dataSource;
		parameters.put("reportDate", I18n.i18n(new Date(), DateFormatKey.SHORT_DATE_ZEROPAD));
		// The data source constructor replaces a null or empty interval with the span of order
		// creation times, so the interval passed here is never null.
		parameters.put("dateRange", I18n.i18n(dataSource.getDateInterval(), DateFormatKey.SHORT_DATE));
	}

	@Override
	public JasperReport getReport() throws JRException
	{
		JasperReport jasperReport = super.getReport();
		// The template's top margin is written to 200 by reflection only when the configured
		// database name matches this one value; for any other name the compiled report is returned
		// unchanged.
		if (Configuration.getProperty("database.name").equals("advantik_drzavni_zbor"))
			ReflectionUtils.setFieldValue(jasperReport, "topMargin", 200);
		return jasperReport;
	}

	@Override
	public Map<String, Object> getParameters()
	{
		return parameters;
	}

	@Override
	public JRDataSource getDataSource()
	{
		// A new cursor per call starts with an empty totals map and no previous receiver.
		return new MyJRDataSource();
	}

	private class MyJRDataSource implements JRRewindableDataSource
	{
		private Iterator<OrdersWithoutInvoiceReportDataSource.DeliveredProductSummary> iterator;
		/**
		 * Current row, set by next; it is null until the first next call.
		 */
		private OrdersWithoutInvoiceReportDataSource.DeliveredProductSummary summary;
		/**
		 * Tax percentage mapped to a pair of (summed net price, summed tax amount) over the
		 * current receiver's rows read so far, including the current one.
		 */
		private Map<BigDecimal, Pair<BigDecimal, BigDecimal>> taxesByPercentages = new HashMap<BigDecimal, Pair<BigDecimal, BigDecimal>>();
		/**
		 * Receiver name of the previous row; the initial null compares as an empty name.
		 */
		private String deliveryReceiverName;

		private MyJRDataSource()
		{
			try
			{
				// moveFirst declares the checked JRException, so it is rethrown unchecked here.
				moveFirst();
			}
			catch (JRException e)
			{
				throw new RuntimeException("moveFirst", e);
			}
		}

		@Override
		public void moveFirst() throws JRException
		{
			// Only the iterator is restarted; the totals map and previous receiver name keep their
			// values.
			iterator = dataSource.iterator();
		}

		@Override
		public boolean next() throws JRException
		{
			if (iterator.hasNext())
			{
				summary = iterator.next();
				// tax totals are accumulated per delivery receiver
				// The reset relies on rows arriving sorted by receiver name, as the data
				// source sorts them, a missing name as empty. If a receiver's rows were not
				// contiguous, its totals would restart partway through.
				if (StringUtils.compare(StringUtils.emptyIfNull(deliveryReceiverName), StringUtils.emptyIfNull(summary.getDeliveryReceiverName())) != 0)
					taxesByPercentages.clear();
				deliveryReceiverName = summary.getDeliveryReceiverName();
				// Example: a receiver's rows at 22% with net 10 and tax 2.2, then net 5 and tax
				// 1.1, leave the entry 22 mapped to (15, 3.3).
				Pair<BigDecimal, BigDecimal> pair = taxesByPercentages.get(summary.getTaxPercentage());
				if (pair == null)
					pair = new Pair(summary.getNetPrice(), summary.getTaxAmount());
				else
					pair = new Pair(pair.getFirst().add(summary.getNetPrice()), pair.getSecond().add(summary.getTaxAmount()));
				taxesByPercentages.put(summary.getTaxPercentage(), pair);
				// Because totals include the current row, on a receiver's last row they hold that
				// receiver's full per-rate sums.
				return true;
			}
			return false;
		}

		@Override
		public Object getFieldValue(JRField field) throws JRException
		{
			// Names must match the template's field names; an unknown name yields null.
			if ("deliveryReceiverPartyId".equals(field.getName()))
				return summary.getDeliveryReceiverPartyId();
			else if ("deliveryReceiverName".equals(field.getName()))
				return summary.getDeliveryReceiverName();
			else if ("deliveryReceiverAddress".equals(field.getName()))
				return summary.getDeliveryReceiverAddress();
			else if ("deliveryReceiverCity".equals(field.getName()))
				return summary.getDeliveryReceiverCity();
			else if ("productName".equals(field.getName()))
				return summary.getProductName();
			else if ("amount".equals(field.getName()))
				return summary.getAmount();
			else if ("netPricePerUnit".equals(field.getName()))
				return summary.getNetPricePerUnit();
			else if ("netPrice".equals(field.getName()))
				return summary.getNetPrice();
			else if ("taxPercentage".equals(field.getName()))
				return summary.getTaxPercentage();
			else if ("taxValue".equals(field.getName()))
				return summary.getTaxAmount();
			else if ("grossPrice".equals(field.getName()))
				return summary.getGrossPrice();
			else if ("taxAmounts".equals(field.getName()))
			{
				// taxAmounts, netValues and taxNames all iterate the same unchanged map for a
				// given row, so their lines appear in the same order and line up by tax rate.
				StringBuilder builder = new StringBuilder();
				for (Map.Entry<BigDecimal, Pair<BigDecimal, BigDecimal>> entry : taxesByPercentages.entrySet())
				{
					builder.append("\n").append(I18n.i18n(entry.getValue().getSecond(), 2));
				}
				// Each entry adds a leading newline, which substring(1) removes; an empty map
				// gives an empty string.
				return builder.length() > 0 ? builder.substring(1) : "";
			}
			else if ("netValues".equals(field.getName()))
			{
				StringBuilder builder = new StringBuilder();
				for (Map.Entry<BigDecimal, Pair<BigDecimal, BigDecimal>> entry : taxesByPercentages.entrySet())
				{
					builder.append("\n").append(I18n.i18n(entry.getValue().getFirst(), 2));
				}
				return builder.length() > 0 ? builder.substring(1) : "";
			}
			else if ("taxNames".equals(field.getName()))
			{
				StringBuilder builder = new StringBuilder();
				for (Map.Entry<BigDecimal, Pair<BigDecimal, BigDecimal>> entry : taxesByPercentages.entrySet())
				{
					builder.append("\n").append(I18n.i18n(entry.getKey(), 2));
				}
				return builder.length() > 0 ? builder.substring(1) : "";
			}
			return null;
		}
	}
}
