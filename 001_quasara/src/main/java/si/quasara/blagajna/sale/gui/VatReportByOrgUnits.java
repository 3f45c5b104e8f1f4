/*
 * Builds the data for a VAT report printed with JasperReports, for either sales or purchases over
 * a date interval, optionally limited to chosen organization units. The constructor fills a map of
 * report parameters and then creates the data source. The data source queries the database through
 * Hibernate, folds in advance payments for sales, sorts the rows and writes per-tax totals into
 * that same parameter map, so the totals exist only once it is built. Each row is a
 * VatReportSummary that sums gross amounts per organization unit, tax type and currency, and per
 * document when details are shown. The report engine then reads the rows through next and
 * getFieldValue.
 */
package si.quasara.blagajna.sale.gui;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.report.AbstractReportData;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.order.data.AdvancePaymentDocument;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.TaxLine;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.party.PartyUtils;
import si.quasara.blagajna.party.dao.PartyDAO;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.common.UserException;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.ObjectUtils;
import si.quasara.common.util.PriceUtils;

/**
 * Davčno poročilo o DDV, razdeljeno po organizacijskih enotah
 */
public class VatReportByOrgUnits extends AbstractReportData {
	/**
	 * Shared with the data source, which adds the four taxSum entries after the constructor's own
	 * entries; getParameters returns this same map, so callers also see those totals.
	 */
	private Map<String, Object> parameters = new HashMap<String, Object>();
	private JRDataSource dataSource;

	public VatReportByOrgUnits(boolean salesReport, List<Party> organizationUnits, DateTimeInterval dateInterval,
			ReportDateType reportDateType, boolean showDocumentDetails) {
		// The title depends on whether the default party has any sub-units, not on how many units
		// were selected.
		super("/si/quasara/blagajna/sale/report/vat_report.jasper",
				PartyUtils.findSubUnits(Party.defaultParty()).size() > 0 ? I18n.i18n("VatReport.ReportTitle",
						"VAT Report") : I18n.i18n("VatReport.ReportTitleSIngleOrgUnit", "VAT Report"), dateInterval);

		// The interval limits are formatted here for display only; the queries bind the raw dates.
		parameters.put("fromDate", I18n.i18n(dateInterval.getFromDate(), DateFormatKey.SHORT_DATETIME));
		parameters.put("toDate", I18n.i18n(dateInterval.getToDate(), DateFormatKey.SHORT_DATETIME));
		parameters.put("printDate", I18n.i18n(new Date(), DateFormatKey.SHORT_DATETIME));
		parameters.put("showDocumentDetails", showDocumentDetails);
		parameters.put("salesVatReport", salesReport);
		parameters.put(
				"salesOrPurchaseReportLabel",
				salesReport ? I18n.i18n("VatReportByOrgUnitsForm.SalesLabel", "Sales tax report") : I18n.i18n(
						"VatReportByOrgUnitsForm.PurchasingLabel", "Purchasing tax report"));
		parameters.put(
				"reportDateTypeLabel",
				reportDateType.equals(ReportDateType.ISSUED_DATE) ? I18n.i18n("VatReportByOrgUnitsForm.ByIssedDateLabel", "By issued date") : I18n.i18n("VatReportByOrgUnitsForm.ByVATDateLabel", "By vat date"));

		// For sales this column shows the purchaser's VAT-liable flag, for purchases whether the
		// line's tax can be deducted.
		parameters.put("vatDeductibleHeading", salesReport ? I18n.i18n("VatReportByOrgUnits.VatLiableParty", "Zavezanec") : I18n.i18n("VatReportByOrgUnits.CanSubtract", "Se odbije"));
		parameters.put("documentNumberTitle", I18n.i18n("VatReportByOrgUnits.InvoiceNumber", "Invoice nr."));
		if (salesReport) {
			parameters.put("title", I18n.i18n("VatReportByOrgUnits.OutgoingVatByOrgUnit", "Obračunani DDV po organizacijskih enotah"));
		} else {
			parameters.put("title", I18n.i18n("VatReportByOrgUnits.IncomingVatByOrgUnit", "Vstopni DDV po organizacijskih enotah"));
		}
		
		// A null list means no unit filter: the label reads All and the queries leave out the IN
		// clause. Otherwise the label lists the names one per line, e.g. units A and B give
		// "A\nB\n".
		if (organizationUnits == null) {
			parameters.put("allOrgUnits", I18n.i18n("VatReportByOrgUnits.AllUnitsLabel", "All"));
		} else {
			StringBuilder allSelectedOrgUnits = new StringBuilder();
			for (Party organizationUnit : organizationUnits) {
				allSelectedOrgUnits.append(organizationUnit.getName()).append("\n");
			}
			parameters.put("allOrgUnits", allSelectedOrgUnits.toString());
		}
		parameters.put("defaultCurrency", OrganizationUnitSettings.getInstance().getCurrency().getCode());
		// Must come after every put above, because the data source adds the tax totals into the
		// same map while it is being built.
		dataSource = new MyDataSource(salesReport, organizationUnits, dateInterval, reportDateType, showDocumentDetails, parameters);
	}

	public Map<String, Object> getParameters() {
		return parameters;
	}

	public JRDataSource getDataSource() {
		return dataSource;
	}

	/**
	 * Loads, adjusts and sorts all rows eagerly in its constructor inside one Hibernate session,
	 * then serves them one at a time; orgUnitNames maps each unit id found in the rows to its
	 * name, for sorting and for the orgUnitName field.
	 */
	private static class MyDataSource implements JRDataSource {
		private Iterator<VatReportSummary> iterator;
		private VatReportSummary vatReportSummary;
		private Map<Long, String> orgUnitNames;

		public MyDataSource(boolean salesReport, Collection<Party> orgUnits, DateTimeInterval dateInterval, ReportDateType reportDateType,
				boolean showDocumentDetails, Map<String, Object> parameters) {

			// Closed in the finally block whether the queries and checks succeed or throw.
			Session session = HibernateUtils.createSession();
			List<VatReportSummary> list;
			try {
				Query query;
				if (salesReport) {
					// A sales row counts as VAT-liable only when the purchaser is VAT-liable and
					// the invoice is a VAT invoice; a missing purchaser, from the left join, gives
					// false. The same expression is repeated in GROUP BY so rows split on it.
					String vatLiableValue = "(CASE WHEN pps.vatLiable = true AND i.vatInvoice = true THEN true ELSE false END)";
					// Sums order-line gross amounts after both discount kinds per vendor unit, tax
					// type, liability flag and currency, and per invoice when details are shown;
					// the select targets the 6-argument or 10-argument constructor with type 'I'.
					// Cancelled invoices are excluded and the date filter uses the issued or the
					// VAT timestamp as chosen.
					query = session.createQuery("SELECT new si.quasara.blagajna.sale.gui.VatReportByOrgUnits$VatReportSummary(p.id, tt,\n"+
							Order.Hql.grossTotalWithBothDiscounts("o2", "ol") + ",\nol.grossUnitPrice.currency," +
							'\n' + vatLiableValue + ", 'I'\n" +
							(showDocumentDetails ? ", i.number, i.documentTimestamp, i.vatTimestamp, i.id" : "") + 
							")\nFROM Invoice i\nJOIN i.order o\nJOIN i.orderLines ol\nLEFT JOIN ol.taxOnLine.taxType tt\nJOIN ol.order o2 \nLEFT JOIN o.purchaser pps\nJOIN o.vendorParty p\nWHERE " +
							(reportDateType == ReportDateType.ISSUED_DATE ? "i.documentTimestamp" : "i.vatTimestamp") +
							" BETWEEN :fromDate AND :toDate AND i.cancelled = false\n" +
							(orgUnits == null ? "" : "AND p IN (:orgUnits)\n") +
							"GROUP BY p.id, "+vatLiableValue + ", "+
							(showDocumentDetails ? "i.number, i.documentTimestamp, i.vatTimestamp, i.id, " : "") +							
							"tt, ol.grossUnitPrice.currency ");
				} else {
					// Purchase rows come from non-cancelled received invoices joined to their
					// non-consignment purchase orders, grouped per delivery receiver unit, tax
					// type, deductibility and currency. They use the 5-argument or 8-argument
					// constructor, so vatLiable is false and type is a blank. The period always
					// filters on the received date, whatever reportDateType says, and with details
					// that date is shown as the VAT date.
					query = session.createQuery("SELECT new si.quasara.blagajna.sale.gui.VatReportByOrgUnits$VatReportSummary(p.id, tt,\n" +
							Order.Hql.grossTotalWithOnlyOrderLineDiscount("po", "ol") + ",\n" +
							"ol.grossUnitPrice.currency, " +
							"ol.vatDeductible\n" +
							(showDocumentDetails ? ", rd.number, rd.documentTimestamp, rd.invoiceReceivedDate" : "") + ")\n" +
							"FROM ReceivedInvoice rd,\nPurchaseOrder po\n" +
							"LEFT JOIN po.deliveryReceiverParty p\n" +
							"JOIN po.orderLines ol\nLEFT JOIN ol.taxOnLine.taxType tt\n" +
							"WHERE rd.cancelled = false AND rd.invoiceReceivedDate BETWEEN :fromDate AND :toDate AND po.purchaseOrderType <> 'CONSIGNMENT_PURCHASE' AND po = rd.order\n" +
							(orgUnits == null ? "" : " AND p IN (:orgUnits)\n") +
							"GROUP BY p.id, tt, ol.vatDeductible, " +
							(showDocumentDetails ? "rd.number, rd.documentTimestamp, rd.invoiceReceivedDate, " : "") +							
							"ol.grossUnitPrice.currency ");
				}
				// The named parameter exists only when the IN clause was added to the query text
				// above.
				if (orgUnits != null) {
					query.setParameterList("orgUnits", orgUnits);
				}
				query.setTimestamp("fromDate", dateInterval.getFromDate());
				query.setTimestamp("toDate", dateInterval.getToDate());
				list = query.list();
				// Advance payments change only the sales report.
				if (salesReport) {
					addAdvancePayments(session, dateInterval, orgUnits, showDocumentDetails, list, reportDateType);
				}

				orgUnitNames = new HashMap<Long, String>();
				PartyDAO partyDAO = PartyDAO.getInstance(session);
				// Every row must have a unit: a null id stops the whole report with a message for
				// the user. Each distinct unit's name is loaded once.
				for (VatReportSummary reportSummary : list) {
					if (reportSummary.getOrgUnitId() == null) {
						throw new UserException(salesReport ? I18n.i18n("VatReportByOrgUnits.InvoiceWithoutPurchaser",
								"Invoice {0} has no puchaser. Please edit order and set purchaser.",
								new Object[] { reportSummary.documentNumber }) : I18n.i18n(
								"VatReportByOrgUnits.PurchaseOrderWithoutDeliveryReceiver",
								"Purchase order {0} has no delivery reciever. Please edit order and set delivery receiver.",
								new Object[] { reportSummary.documentNumber }));
					}
					if (!orgUnitNames.containsKey(reportSummary.getOrgUnitId())) {
						Party p = partyDAO.findById(reportSummary.getOrgUnitId(), false);
						orgUnitNames.put(reportSummary.getOrgUnitId(), p.getName());
					}
				}
				// Orders rows by unit name, within one unit by tax percentage from highest to
				// lowest, with no tax type counting as 0, then by document number; e.g. rows at
				// 22% and 9.5% of one unit come out 22% first. When o1 has no document number it
				// is placed first.
				Collections.sort(list, new Comparator<VatReportSummary>() {
					public int compare(VatReportSummary o1, VatReportSummary o2) {
						if (o1.getOrgUnitId().equals(o2.getOrgUnitId())) {
							BigDecimal taxPercentage1 = o1.getTaxPercentage();
							BigDecimal taxPercentage2 = o2.getTaxPercentage();
							if (taxPercentage2.compareTo(taxPercentage1) == 0) {
								if (o1.getDocumentNumber() == null) {
									return -1;
								}
								return o1.getDocumentNumber().compareTo(o2.getDocumentNumber());
							}
							return taxPercentage2.compareTo(taxPercentage1);
						}
						String orgUnitName1 = orgUnitNames.get(o1.getOrgUnitId());
						String orgUnitName2 = orgUnitNames.get(o2.getOrgUnitId());
						return orgUnitName1.compareTo(orgUnitName2);
					}
				});
				// Keyed by tax type id, with null grouping the rows that have no tax type. Only
				// deductible rows count, which for sales is every row because the constructors
				// used there set vatDeductible to true.
				Map<Long, TaxTotalSummary> totalSummaries = new HashMap<Long, TaxTotalSummary>();
				for (VatReportSummary summary : list) {
					if (summary.isVatDeductible()) {
						Long taxId = summary.getTaxId();
						if (!totalSummaries.containsKey(taxId)) {
							totalSummaries.put(taxId, new TaxTotalSummary(summary.getTaxType()));
						}
						totalSummaries.get(taxId).add(summary.getGrossAmount());
					}
				}

				// Ordered by TaxTotalSummary.compareTo, which puts entries without a tax type
				// last.
				List<TaxTotalSummary> taxTotalSummaries = new ArrayList<TaxTotalSummary>(totalSummaries.values());
				Collections.sort(taxTotalSummaries);

				// Four parallel multi-line columns (name, net, tax, gross), one line per tax type
				// in the same order, so the template can print them side by side.
				StringBuilder[] taxSums = new StringBuilder[] { new StringBuilder(), new StringBuilder(),
						new StringBuilder(), new StringBuilder() };
				for (TaxTotalSummary taxTotalSummary : taxTotalSummaries) {
					taxSums[0].append(taxTotalSummary.getTaxName()).append("\n");
					taxSums[1].append(I18n.i18n(taxTotalSummary.getNetAmount())).append("\n");
					taxSums[2].append(I18n.i18n(taxTotalSummary.getTaxAmount())).append("\n");
					taxSums[3].append(I18n.i18n(taxTotalSummary.getGrossAmount())).append("\n");
				}
				parameters.put("taxSumTaxName", taxSums[0].toString());
				parameters.put("taxSumTaxBasis", taxSums[1].toString());
				parameters.put("taxSumTaxValue", taxSums[2].toString());
				parameters.put("taxSumTaxTotal", taxSums[3].toString());
			} finally {
				session.close();
			}
			// Created after the session is closed; next walks it only once, so the rows can be
			// read a single time.
			iterator = list.iterator();
		}

		/**
		 * Accumulates the gross amounts of one tax type in a TaxLine, from which the net and tax
		 * totals are derived.
		 */
		private class TaxTotalSummary implements Comparable<TaxTotalSummary> {
			private TaxLine taxLine;

			public TaxTotalSummary(TaxType taxType) {
				taxLine = new TaxLine(taxType);
			}
			
			public void add(Money grossAmount) {
				taxLine.add(grossAmount);
			}

			public String getTaxName() {
				String taxName = taxLine.getTaxName();
				// An empty tax name is shown as 0%, the same label rows without a tax type get.
				return taxName.isEmpty() ? "0%" : taxName;
			}

			public Money getNetAmount() {
				return taxLine.getNetTotal();
			}

			public Money getTaxAmount() {
				return taxLine.getTaxTotal();
			}

			@Override
			public int compareTo(TaxTotalSummary o) {
				// Compares the other entry's type with this one's, which reverses TaxType's
				// natural order; an entry without a type sorts after all typed ones.
				TaxType type1 = o.taxLine.getType();
				TaxType type2 = taxLine.getType();
				if (type1 == null) {
					if (type2 == null) {
						return 0;
					}
					return -1;
				}
				if (type2 == null) {
					return 1;
				}
				return type1.compareTo(type2);
			}

			public Money getGrossAmount() {
				return taxLine.getGrossTotal();
			}
		}

		/**
		 * Adjusts sales rows for advance payments in two passes. First, for each non-cancelled
		 * invoice in the period whose order has non-cancelled advances dated no later than toDate,
		 * each advance tax line is subtracted from the rows it matches. Second, every advance
		 * dated inside the period is added as a positive amount. E.g. without details, an advance
		 * of 122 and an invoice row of 500 for the same unit, tax and liability, both in the
		 * period, end at 500 − 122 + 122 = 500.
		 */
		private void addAdvancePayments(Session session, DateTimeInterval dateInterval, Collection<Party> orgUnits,
				boolean showDocumentDetails, List<VatReportSummary> list, ReportDateType reportDateType) {
			Query query = session.createQuery("SELECT DISTINCT p.id, i.id, apd, pps.vatLiable FROM Invoice i\n" +
					"JOIN i.order o\nLEFT JOIN o.purchaser pps\nJOIN o.vendorParty p,\nAdvancePaymentDocument apd\n" +
					"WHERE apd.order = i.order AND " +
					(reportDateType == ReportDateType.ISSUED_DATE ? "i.documentTimestamp" : "i.vatTimestamp") +
					" BETWEEN :fromDate AND :toDate AND i.cancelled = false AND " +
					"apd.cancelled = false AND " +
					"apd.documentTimestamp <= :toDate " +
					(orgUnits == null ? "" : "AND p IN (:orgUnits)"));
			if (orgUnits != null) {
				query.setParameterList("orgUnits", orgUnits);
			}
			query.setTimestamp("fromDate", dateInterval.getFromDate());
			query.setTimestamp("toDate", dateInterval.getToDate());
			for (Object o : query.list()) {
				Object[] row = (Object[]) o;
				Long orgUnitId = (Long) row[0];
				Long invoiceId = (Long) row[1];
				AdvancePaymentDocument apd = (AdvancePaymentDocument) row[2];
				// A missing purchaser or flag counts as not liable.
				boolean purchaserVatLiable = ObjectUtils.coalesce((Boolean) row[3], false);

				for (TaxLine taxLine : apd.getTaxLines()) {
					boolean done = false;
					// With details a match also needs the same invoice id, so the amount comes off
					// that invoice's rows only; without details it comes off the rows for that
					// unit, liability and tax type.
					if (showDocumentDetails) {
						for (VatReportSummary reportSummary : list) {
							if (matchSummary(orgUnitId, invoiceId, purchaserVatLiable, taxLine, reportSummary)) {
								// Every matching row is reduced, not only the first; e.g. a row of
								// 500 and a tax line of 122 leave 378.
								reportSummary.setGrossAmount(reportSummary.getGrossAmount().subtract(
										taxLine.getGrossTotal()));
								done = true;
							}
						}
					} else {
						for (VatReportSummary reportSummary : list) {
							if (matchSummary(orgUnitId, purchaserVatLiable, taxLine, reportSummary)) {
								reportSummary.setGrossAmount(reportSummary.getGrossAmount().subtract(
										taxLine.getGrossTotal()));
								done = true;
							}
						}
					}
					if (!done) {
						// nobena postavka se ne ujema, zato ga dodamo kot
						// novo postavko z negativnim zneskom
						list.add(new VatReportSummary(orgUnitId, taxLine.getType(), taxLine.getGrossTotal().getAmount()
								.negate(), apd.getMoneyPaid().getCurrency(), purchaserVatLiable, "A", apd.getNumber(), apd.getDocumentTimestamp(), apd.getDocumentTimestamp(), invoiceId));
					}
				}
			}

			// Second pass covers advances issued inside the period, filtered on their own
			// timestamp; the vendor unit comes from a left join, so a missing vendor gives a null
			// id that the caller then rejects.
			query = session.createQuery("SELECT DISTINCT apd, p.id, pps.vatLiable FROM AdvancePaymentDocument apd\n"
					+ "JOIN apd.order o LEFT JOIN o.purchaser pps LEFT JOIN o.vendorParty p WHERE apd.documentTimestamp BETWEEN :fromDate AND :toDate AND apd.cancelled = false "
					+ (orgUnits == null ? "" : "AND o.vendorParty IN (:orgUnits)"));
			if (orgUnits != null) {
				query.setParameterList("orgUnits", orgUnits);
			}
			query.setTimestamp("fromDate", dateInterval.getFromDate());
			query.setTimestamp("toDate", dateInterval.getToDate());
			for (Object o : query.list()) {
				Object[] row = (Object[]) o;
				AdvancePaymentDocument apd = (AdvancePaymentDocument) row[0];
				Long vendorPartyId = (Long) row[1];
				boolean purchaserVatLiable = ObjectUtils.coalesce((Boolean) row[2], false);

				for (TaxLine taxLine : apd.getTaxLines()) {
					// With details each advance tax line becomes its own 'A' row without an
					// invoice id; without details it is added into the matching rows or, if none
					// match, into a new 'I' row.
					if (showDocumentDetails) {
						list.add(new VatReportSummary(vendorPartyId, taxLine.getType(),
								taxLine.getGrossTotal().getAmount(), apd.getMoneyPaid().getCurrency(),
								purchaserVatLiable, "A", apd.getNumber(), apd.getDocumentTimestamp(), apd
								.getDocumentTimestamp(), null));
					} else {
						boolean done = false;
						for (VatReportSummary reportSummary : list) {
							if (matchSummary(vendorPartyId, purchaserVatLiable, taxLine, reportSummary)) {
								reportSummary.setGrossAmount(reportSummary.getGrossAmount().add(taxLine.getGrossTotal()));
								done = true;
							}
						}
						if (!done) {
							list.add(new VatReportSummary(vendorPartyId, taxLine.getType(), taxLine.getGrossTotal()
									.getAmount(), apd.getMoneyPaid().getCurrency(), purchaserVatLiable, "I"));
						}
					}
				}
			}
		}

		/**
		 * Rows match on unit id, liability flag and tax type id, with two null ids counting as
		 * equal; currency is not compared.
		 */
		private boolean matchSummary(Long orgUnitId, boolean purchaserVatLiable, TaxLine taxLine,
				VatReportSummary reportSummary) {
			return compareLongs(reportSummary.getOrgUnitId(), orgUnitId) == 0 &&
					reportSummary.getVatLiable() == purchaserVatLiable &&
					compareLongs(reportSummary.getTaxId(), taxLine.getType().getId()) == 0;
		}

		private boolean matchSummary(Long orgUnitId, Long invoiceId, boolean purchaserVatLiable, TaxLine taxLine,
				VatReportSummary reportSummary) {
			// Same test as above, plus the invoice id.
			return matchSummary(orgUnitId, purchaserVatLiable, taxLine, reportSummary) && 
					compareLongs(reportSummary.getInvoiceId(), invoiceId) == 0;
		}

		/**
		 * Moves to the next row; getFieldValue reads the row set here, so it belongs after a call
		 * that returned true.
		 */
		public boolean next() throws JRException {
			if (!iterator.hasNext()) {
				return false;
			}
			vatReportSummary = iterator.next();
			return true;
		}

		/**
		 * Maps each report field name to a value of the current row; unknown names give null.
		 */
		public Object getFieldValue(JRField field) throws JRException {
			if ("orgUnitName".equals(field.getName())) {
				return orgUnitNames.get(vatReportSummary.getOrgUnitId());
			} else if ("taxTypeName".equals(field.getName())) {
				return vatReportSummary.getTaxName();
			} else if ("totalAmount".equals(field.getName())) {
				// Non-deductible rows report zero net and tax amounts, while their vatDeductible
				// field still shows No.
				return vatReportSummary.isVatDeductible() ? vatReportSummary.getNetAmount() : BigDecimal.ZERO;
			} else if ("taxAmount".equals(field.getName())) {
				return vatReportSummary.getTaxAmount() != null && vatReportSummary.isVatDeductible() ? vatReportSummary
						.getTaxAmount() : BigDecimal.ZERO;
			} else if ("defaultCurrency".equals(field.getName())) {
				// Returns the row's own currency code, while the parameter of the same name holds
				// the currency from the organization unit settings.
				return vatReportSummary.getCurrency().getCode();
			} else if ("vatLiable".equals(field.getName())) {
				return vatReportSummary.getVatLiable() ? I18n.i18n("VatReportByOrgUnits.YesLabel", "Yes") : I18n
						.i18n("VatReportByOrgUnits.NoLabel", "Ne");
			} else if ("vatDeductible".equals(field.getName())) {
				return vatReportSummary.isVatDeductible() ? I18n.i18n("VatReportByOrgUnits.YesLabel", "Yes")
						: I18n.i18n("VatReportByOrgUnits.NoLabel", "Ne");
			} else if ("invoiceNumber".equals(field.getName())) {
				// Advance rows get " (A)" appended to the document number's text.
				return vatReportSummary.getDocumentNumber() == null ? null : vatReportSummary.getDocumentNumber()
						.toString() + (vatReportSummary.getType() == 'A' ? " (A)" : "");
			} else if ("issuedDate".equals(field.getName())) {
				return vatReportSummary.getIssuedDate() == null ? null : I18n.i18n(vatReportSummary.getIssuedDate(),
						DateFormatKey.SHORT_DATE);
			} else if ("vatDate".equals(field.getName())) {
				return vatReportSummary.getVatDate() == null ? null : I18n.i18n(vatReportSummary.getVatDate(),
						DateFormatKey.SHORT_DATE);
			}
			return null;
		}
	}

	/**
	 * One report row. type is 'I' for invoice rows and for sales-side advance sums, 'A' for rows
	 * tied to one advance payment document, and a blank for purchase rows. grossAmount can be
	 * changed later by the advance adjustment, while net and tax are derived from it each time
	 * they are read.
	 */
	private static class VatReportSummary {
		char type;
		Long orgUnitId;
		TaxType taxType;
		Money grossAmount;
		Currency currency;
		boolean vatLiable;
		DocumentNumber documentNumber;
		Date issuedDate;
		Date vatDate;
		Long invoiceId;
		private boolean vatDeductible;

		/**
		 * Full constructor, also the sales query's target; it marks the row deductible and keeps
		 * only the first character of type.
		 */
		public VatReportSummary(Long orgUnitId, TaxType taxType, BigDecimal grossAmount, Currency currency,
				boolean vatLiable, String type, DocumentNumber invoiceNumber, Date issuedDate, Date vatDate, Long invoiceId) {
			this.orgUnitId = orgUnitId;
			this.grossAmount = new Money(grossAmount, currency);
			this.currency = currency;
			this.vatLiable = vatLiable;
			this.type = type.charAt(0);
			this.documentNumber = invoiceNumber;
			this.issuedDate = issuedDate;
			this.vatDate = vatDate;
			this.invoiceId = invoiceId;
			this.vatDeductible = true;
			this.taxType = taxType;
		}

		/**
		 * Purchase rows: liability is fixed at false and type at a blank, then deductibility is
		 * taken from the order line.
		 */
		public VatReportSummary(Long orgUnitId, TaxType taxType, BigDecimal grossAmount, Currency currency,
				boolean vatDeductible, DocumentNumber documentNumber, Date issuedDate, Date vatDate) {
			this(orgUnitId, taxType, grossAmount, currency, false, " ", documentNumber, issuedDate, vatDate, null);
			this.vatDeductible = vatDeductible;
		}

		/**
		 * Sales rows without document details.
		 */
		public VatReportSummary(Long orgUnitId, TaxType taxType, BigDecimal grossAmount, Currency currency,
				boolean vatLiable, String type) {
			this(orgUnitId, taxType, grossAmount, currency, vatLiable, type, null, null, null, null);
		}

		/**
		 * Purchase rows without document details.
		 */
		public VatReportSummary(Long orgUnitId, TaxType taxType, BigDecimal grossAmount, Currency currency,
				boolean vatDeductible) {
			this(orgUnitId, taxType, grossAmount, currency, vatDeductible, null, null, null);
		}

		public Long getOrgUnitId() {
			return orgUnitId;
		}

		public void setOrgUnitId(Long orgUnitId) {
			this.orgUnitId = orgUnitId;
		}

		public Long getTaxId() {
			// A row without a tax type has no tax id, which the totals and matchSummary treat as a
			// group of its own.
			return taxType == null ? null : taxType.getId();
		}

		public BigDecimal getTaxPercentage() {
			return taxType == null ? BigDecimal.ZERO : taxType.getPercentage();
		}

		public String getTaxName() {
			return taxType == null ? "0%" : taxType.getName();
		}

		public Money getGrossAmount() {
			return grossAmount;
		}

		public void setGrossAmount(Money grossAmount) {
			this.grossAmount = grossAmount;
		}

		public BigDecimal getTaxAmount() {
			// Computes the tax in the gross amount from the percentage, 0 when there is no tax
			// type, then rounds it.
			return PriceUtils.calculateTax(grossAmount, getTaxPercentage()).round().getAmount();
		}

		public boolean getVatLiable() {
			return vatLiable;
		}

		public void setVatLiable(boolean vatLiable) {
			this.vatLiable = vatLiable;
		}

		public DocumentNumber getDocumentNumber() {
			return documentNumber;
		}

		public void setDocumentNumber(DocumentNumber documentNumber) {
			this.documentNumber = documentNumber;
		}

		public Date getIssuedDate() {
			return issuedDate;
		}

		public void setIssuedDate(Date issuedDate) {
			this.issuedDate = issuedDate;
		}

		public Date getVatDate() {
			return vatDate;
		}

		public void setVatDate(Date vatDate) {
			this.vatDate = vatDate;
		}

		public Currency getCurrency() {
			return currency;
		}

		public void setCurrency(Currency currency) {
			this.currency = currency;
		}

		public char getType() {
			return type;
		}

		public void setType(char type) {
			this.type = type;
		}

		public Long getInvoiceId() {
			return invoiceId;
		}

		public boolean isVatDeductible() {
			return vatDeductible;
		}

		public BigDecimal getNetAmount() {
			// Converts the gross amount to net for the row's tax type, then rounds it.
			return PriceUtils.convertToNet(grossAmount, taxType).round().getAmount();
		}

		public TaxType getTaxType() {
			return taxType;
		}
	}

	/**
	 * Orders null before any value and treats two nulls as equal, so optional ids compare without
	 * separate null checks.
	 */
	private static int compareLongs(Long long1, Long long2) {
		if (long1 == null && long2 == null) {
			return 0;
		}
		if (long1 == null) {
			return -1;
		}
		if (long2 == null) {
			return 1;
		}
		return long1.compareTo(long2);
	}
}
