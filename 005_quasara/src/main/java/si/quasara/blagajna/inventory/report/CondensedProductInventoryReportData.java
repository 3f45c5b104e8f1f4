/*
 * Builds the data for a condensed report of one product's stock movements in the current
 * workstation's default inventory. The constructor does all database work in a single session and
 * transaction. It reloads the product, reads its available quantity, fills the header parameters,
 * and queries daily sums of inventory events since the latest revision. getParameters returns the
 * stored map. getDataSource wraps the stored rows in a new source on each call, so the report can
 * be filled again without another query.
 */
package si.quasara.blagajna.inventory.report;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import org.hibernate.Session;
import org.hibernate.Transaction;

import static si.quasara.blagajna.common.I18n.i18n;
import si.quasara.blagajna.common.data.Quantity;
import si.quasara.blagajna.common.report.AbstractReportData;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.inventory.data.Inventory;
import si.quasara.blagajna.order.invoice.IteratorDataSource;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.common.UserException;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.DateFormatKey;

public class CondensedProductInventoryReportData extends AbstractReportData {

	private Map<String, Object> parameters = new HashMap<>();
	
	/**
	 * Rows of [day, summed amount], newest day first, at most 30. It is a raw list because the
	 * query result is untyped.
	 */
	private List eventSums;

	public CondensedProductInventoryReportData(ProductType productType) {
		super("/si/quasara/blagajna/sale/report/CondensedProductInventoryReport.jasper");
		Session session = HibernateUtils.createSession();
		try {
			Transaction t = null;
			try {
				t = session.beginTransaction();
				// The product is reattached to this session so that the entity passed to the query
				// and the name read below come from it.
				productType = HibernateUtils.loadInSession(session, productType);
				Inventory inventory = Workstation.currentWorkstation().getDefaultInventory(session);
				// Without a default inventory there is nothing to report. The exception is thrown
				// before any parameter is filled.
				if (inventory == null) {
					throw new UserException(
							i18n("CondensedProductInventoryReportData.ShowProductInventoryNoInventoryException",
									"Current worksation doesn't have an inventory set!"));
				}
				Quantity currentQuantity = inventory.getQuantityAvailable(productType);
				parameters.put("date", i18n(new Date(), DateFormatKey.SHORT_DATETIME));
				parameters.put("inventoryName", inventory.getName());
				parameters.put("productName", productType.getName());
				parameters.put("currentQuantity", currentQuantity.toLocalizedString());
				// Only events after the latest revision event count. With no revision, COALESCE
				// falls back to 1900-01-01, so every event counts. Revision events are shifted one
				// microsecond forward, so the latest revision itself passes the strict comparison
				// and its amount opens the sums. For example, a revision at 10:00 with amount 5
				// and a sale of -2 at 12:00 on the same day give that day a sum of 3.
				eventSums = session.createQuery(
						"SELECT CAST(timestamp AS date), SUM(amount) FROM InventoryEvent ie\n" + 
						"WHERE ie.productType = :pt AND ie.inventory = :inventory AND (CASE WHEN ie.inventoryRevision.id IS NULL THEN ie.timestamp ELSE date_add(ie.timestamp, '1 microsecond') END) > (\n" + 
						"    SELECT COALESCE(MAX(ie1.timestamp),'1900-01-01') "
						+ "    FROM InventoryEvent ie1 WHERE ie1.productType = :pt AND ie1.inventory = :inventory "
						+ "    AND ie1.inventoryRevision IS NOT NULL)\n" + 
						"GROUP BY CAST(timestamp AS date)\n" + 
						"ORDER BY CAST(timestamp AS date) DESC")
						.setParameter("pt", productType)
						.setParameter("inventory", inventory)
						.setMaxResults(30)
						.list();
			} finally {
				// The commit runs whenever a transaction was begun, even if the body threw. The
				// exception still propagates afterwards.
				if (t != null)
					t.commit();
			}
		} finally {
			// The session is closed in every case. eventSums is already a fetched list, so the
			// data source reads it without a session.
			session.close();
		}
	}
	
	@Override
	public Map<String, Object> getParameters() {
		return parameters;
	}

	@Override
	public JRDataSource getDataSource() {
		return new MyDataSource(eventSums);
	}

	/**
	 * Serves the stored query rows, one Object[] per day.
	 */
	private class MyDataSource extends IteratorDataSource<Object[]> {
		
		public MyDataSource(Collection<Object[]> collection) {
			super(collection);
		}

		@Override
		public Object getFieldValue(JRField field) throws JRException {
			Object[] row = getCurrentElement();
			if ("date".equals(field.getName())) {
				// row[0] is the day produced by the cast. row[1] is the BigDecimal sum, formatted
				// through i18n.
				return i18n((Date) row[0], DateFormatKey.SHORT_DATE);
			} else if ("quantity".equals(field.getName())) {
				return i18n((BigDecimal) row[1]);
			} else {
				// Fields the template asks for other than these two get null.
				return null;
			}
		}
		
	}

}
