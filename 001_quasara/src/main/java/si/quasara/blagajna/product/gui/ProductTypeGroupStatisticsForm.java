/*
 * Charts the sales and purchase amounts of one product group over the chosen date interval. The
 * group comes from a combo box that the form builds lazily as its manual data selector, so
 * getManualDataSelector must run before getStatisticData. getStatisticData stores the selected
 * group in a field and rejects an empty selection with a UserException. It then runs one invoice
 * query and one receipt query in a single Hibernate session and fills two per-date series keyed by
 * localized legend names. getEntityNameForReport reuses the group stored by the last
 * getStatisticData call, and setData is refused because selection goes through the combo.
 */
package si.quasara.blagajna.product.gui;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.product.data.ProductTypeGroup;
import si.quasara.blagajna.sale.gui.EntityStatisticsForm;
import si.quasara.common.UserException;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.hibernate.HibernateUtils;

public class ProductTypeGroupStatisticsForm extends EntityStatisticsForm<ProductTypeGroup> {
	private ProductTypeGroupComboBox productTypeGroupComboBox;
	private MgLabel productTypeGroupLabel;
	/**
	 * Set from the combo by each getStatisticData call, including to null when nothing is
	 * selected; getEntityNameForReport reads it afterwards.
	 */
	private ProductTypeGroup productTypeGroup;

	public ProductTypeGroupStatisticsForm() {
		putClientProperty("title", getTitle());
	}

	@Override
	public MgLabel getManualDataSelectorLabel() {
		if (productTypeGroupLabel == null)
			productTypeGroupLabel = new MgLabel(I18n.widgetI18n(
				"EntityStatisticsForm.ProductTypeGroupLabel", "Product type group:"));
		return productTypeGroupLabel;
	}

	@Override
	public JComponent getManualDataSelector() {
		if (productTypeGroupComboBox == null)
			productTypeGroupComboBox = new ProductTypeGroupComboBox();
		return productTypeGroupComboBox;
	}

	@Override
	public Map<String, Map<Date, BigDecimal>> getStatisticData() {
		String categorySale = I18n.i18n("ProductTypeGroupStatisticsForm.LegendSaleKey", "Sale excluding VAT");
		String categoryPurchase = I18n.i18n("ProductTypeGroupStatisticsForm.LegendPurchaseKey", "Purchase excluding VAT");
		Map<String, Map<Date, BigDecimal>> map = new HashMap<>();
		Session session = HibernateUtils.createSession();
		try {
			// Read before validation, so an empty combo also clears the group stored by an earlier
			// call, and a later report name request then fails as well.
			productTypeGroup = productTypeGroupComboBox.getProductTypeGroup();
			validateProductGroupSelected();
			ArrayList<DateTimeInterval> intervalArrayList = new ArrayList<>();
			// The condition builder takes a list of intervals; here the list holds only the one
			// interval picked in the form.
			intervalArrayList.add(getDateInterval());

			Map<Date, BigDecimal> saleMap = new HashMap<>();
			Map<Date, BigDecimal> purchaseMap = new HashMap<>();
			// Each series is put into the result before it is filled, which works because the
			// result map holds a reference to the same HashMap that iterateResultSet writes into.
			map.put(categorySale, saleMap);

			// Sales: the discounted net amount of the group's order lines on invoices that are not
			// cancelled, one row per date bucket of the invoice timestamp. The same date
			// expression is used in SELECT and GROUP BY, so each returned date matches its group.
			String s = "SELECT " + Order.Hql.netTotalWithBothDiscounts("o", "ol") + ", \n" +
					getHQLDateField("i.documentTimestamp") + " \n" +
					"FROM Invoice i \n" +
					"JOIN i.orderLines ol \n" +
					"JOIN ol.order o \n" +
					"JOIN ol.productType pt \n" +
					"JOIN pt.productTypeGroup ptg \n" +
					"WHERE i.cancelled = false \n" +
					"AND ptg = :productTypeGroup \n" +
					DateTimeInterval.Hql.createDateIntervalsCondition("AND",
						intervalArrayList, "i.documentTimestamp") +
					" GROUP BY " + getHQLDateField("i.documentTimestamp");
			Query saleQuery = session.createQuery(s);
			saleQuery.setParameter("productTypeGroup",productTypeGroup);
			iterateResultSet(intervalArrayList, saleMap, saleQuery);
			map.put(categoryPurchase, purchaseMap);
			// Purchases: the same amount expression over the order lines of receipt events whose
			// receipt document is not cancelled, bucketed by the document timestamp. Unlike the
			// sales result, this one is handed to iterateResultSet with an extra true flag.
			Query purchaseQuery = session.createQuery("SELECT \n" +
					Order.Hql.netTotalWithBothDiscounts("o", "ol") + ", \n" +
					getHQLDateField("rd.documentTimestamp") + " \n" +
					"FROM ReceiptEvent re \n" +
					"JOIN re.orderLines ol\n" +
					"JOIN re.receiptDocument rd\n" +
					"JOIN re.order o\n" +
					"JOIN ol.productType pt \n" +
					"JOIN pt.productTypeGroup ptg \n" +
					"WHERE rd.cancelled = false \n" +
					DateTimeInterval.Hql.createDateIntervalsCondition("AND",
						intervalArrayList, "rd.documentTimestamp") +
					" AND ptg = :productTypeGroup \n" +
					"GROUP BY " + getHQLDateField("rd.documentTimestamp"));
			purchaseQuery.setParameter("productTypeGroup",productTypeGroup);
			iterateResultSet(intervalArrayList, purchaseMap, purchaseQuery, true);
		} finally {
			// Closed in finally, so the session is released even when validation throws before any
			// query runs.
			session.close();
		}
		return map;
	}

	@Override
	public String getRangeAxisLabel() {
		// The {0} placeholder takes the organization unit's currency symbol, so a euro setting
		// gives "Amount [€]".
		return I18n.i18n("ProductTypeGroupStatisticsForm.RangeAxis", "Amount [{0}]",
			new Object[] {OrganizationUnitSettings.getInstance().getCurrency().getSymbol()});
	}

	@Override
	public void setData(ProductTypeGroup data) {
		throw new UnsupportedOperationException("Manual selector in use.");
	}


	@Override
	public String getTitle() {
		return I18n.i18n("ProductTypeGroupStatisticsForm.Title", "Product group statistics");
	}

	@Override
	public boolean isDataMoney() {
		return true;
	}

	@Override
	public String getEntityNameForReport() {
		// Throws the same UserException as the statistics call when the last fetch had no group
		// selected.
		validateProductGroupSelected();
		return productTypeGroup.getName();
	}

	private void validateProductGroupSelected() {
		if (productTypeGroup == null)
			throw new UserException(I18n.i18n("ProductTypeGroupStatisticsForm.PleaseSelectProduct",
				"Please select product group first and hit show button."));
	}
}
