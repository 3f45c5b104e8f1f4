/*
 * Builds the invoice list for the Advantik export. One query returns invoice rows grouped per tax
 * type and product type with their gross totals, and a second query gathers accepted payments per
 * invoice. list walks the rows in document-timestamp order, turning each invoice into its own
 * summary or folding point-of-sale invoices into one summary per day or per sales interval. The
 * processedInvoices set, rebuilt on every list call, makes sure payments are attached only on an
 * invoice's first row and is finally handed to the callback. Sales intervals loaded by the base
 * class decide which POS invoices are skipped and which timestamp they are grouped under.
 */
package si.quasara.blagajna.common.util.export;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.hibernate.Query;
import org.hibernate.Session;
import org.jetbrains.annotations.Nullable;

import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.party.data.common.address.Country;
import si.quasara.blagajna.party.data.common.address.GeographicAddressFields;
import si.quasara.blagajna.party.data.organization.VatLiableType;
import si.quasara.blagajna.product.dao.TaxTypeDAO;
import si.quasara.blagajna.product.data.ProductTypeType;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.blagajna.sale.data.PaymentMethodType;
import si.quasara.blagajna.sale.data.SalesInterval;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.StringUtils;

/**
 * Data source for Advantik export document type.
 */
public class ExportAdvantikInvoiceDataSource extends ExportAdvantikDocumentDataSource {

  // enables the use of VAT timestamp instead of document timestamp
  private boolean useVatTimestamp = true;
  /**
   * Ids of invoices handled in the current list call; checked before adding payments, filled after
   * each row, and passed to the callback at the end.
   */
  private Set<Long> processedInvoices;

  public ExportAdvantikInvoiceDataSource(Session session) {
    super(session);
  }

  /**
   * Fetches invoices in date interval
   *
   * @param dateInterval            to be fetched.
   * @param messageHandler          handles messages and errors
   * @param processedInvoicesCallback receives the ids of processed invoices
   * @return a list of found invoices (instances of ExportInvoiceSummary class)
   */
  @Override
  public List<ExportInvoiceSummary> list(DateTimeInterval dateInterval, ExportDataSourceMessageHandler messageHandler, ExportProcessedInvoicesCallback processedInvoicesCallback) {
    // Reset here so ids from a previous export do not suppress payments in this one.
    processedInvoices = new HashSet<>();
    // Must run before the loop, since it fills the sales interval list consulted for POS invoices.
    final Date adaptedFromDate = initSalesIntervalsAndAdaptFromDate(dateInterval, messageHandler);

    // fetch all data related to this invoice
    final Query q = getSession().createQuery("SELECT i.id, i.number, i.documentTimestamp, i.paymentDueDate, \n" +
            Order.Hql.grossTotalWithBothDiscounts("o2", "ol") + ", \n" +
            "ol.grossUnitPrice.currency, tt.id, i.vatInvoice, i.reference, \n" +
            "pt.type, ptg.id, ptg.name, \n" +
            "pp.id, pp.code, p.name, p.geographicAddress, (CASE WHEN EXISTS (SELECT 1 FROM Organization org WHERE org.id = pp.id) THEN true ELSE false END), \n" +
            "vp.id, vp.code, v.name, v.geographicAddress.country, \n" +
            "i.dispatchDateInterval.fromDate, i.dispatchDateInterval.toDate, \n" +
            "pp.vatNumber, \n" +
            "(SELECT ri.identifier FROM RegisteredIdentifier ri WHERE ri in elements(pp.registeredIdentifiers) AND ri.type='EMSO'), \n" +
            "(SELECT o.vatLiableType FROM Organization o WHERE o.id = pp.id), \n" +
            "(SELECT o.vatLiableType FROM Organization o WHERE o.id = vp.id), \n" +
            "i.comment, o.id, sa, i.salesIntervalId, ptg.code, v.geographicAddress.addressLine, i.vatTimestamp \n" +
            "FROM Invoice i\n" +
            "JOIN i.orderLines ol \n" +
            "LEFT JOIN ol.order o2 \n" +
            "JOIN i.order o \n" +
            "LEFT JOIN o.purchaser p \n" +
            "LEFT JOIN o.vendor v \n" +
            "LEFT JOIN o.salesAgent sa \n" +
            "LEFT JOIN p.party pp \n" +
            "LEFT JOIN v.party vp \n" +
            "LEFT OUTER JOIN ol.taxOnLine.taxType tt \n" +
            "JOIN ol.productType pt \n" +
            "LEFT JOIN pt.productTypeGroup ptg \n" +
            "WHERE i.cancelled = false \n" +
            (isExcludeAlreadyExported() ? "AND i.isExportedToAccounting = false \n" : "") +
            (restrictions.containsKey(ExportDataSourceRestriction.ORGANIZATION_UNIT) ? "AND vp IN (:orgUnits) \n" : "") +
            (restrictions.containsKey(ExportDataSourceRestriction.PRODUCT_TYPE) ? "AND pt IN (:productTypes) \n" : "") +
            DateTimeInterval.Hql.createDateIntervalCondition(" AND ", dateInterval, isUseVatTimestamp() ? "i.vatTimestamp" : "i.documentTimestamp") +
            " GROUP BY i.id, i.number, i.documentTimestamp, i.paymentDueDate, i.order, ol.grossUnitPrice.currency, tt.id, i.vatInvoice, i.reference, i.isCreditNote, i.creditNoteConfirmationDate, i.dispatchDateInterval, pt.type, ptg.id, ptg.name, ptg.code, pp.id, pp.code, p.name, p.geographicAddress, i.vatTimestamp, vp.id, vp.code, v.name, v.geographicAddress.country, v.geographicAddress.addressLine, i.dispatchDateInterval.fromDate, i.dispatchDateInterval.toDate, pp.vatNumber, i.comment, o.id, sa \n" +
            "ORDER BY i.documentTimestamp, i.id");
    // Binds the parameters of the date condition, which compares vatTimestamp or documentTimestamp
    // depending on useVatTimestamp.
    DateTimeInterval.Hql.setQueryParameters(q, dateInterval);

    // Each list is bound only under the same restriction check that added its IN clause, so
    // parameter names match the query text.
    if (restrictions.containsKey(ExportDataSourceRestriction.ORGANIZATION_UNIT)) {
      q.setParameterList("orgUnits", restrictions.get(ExportDataSourceRestriction.ORGANIZATION_UNIT));
    }
    if (restrictions.containsKey(ExportDataSourceRestriction.PRODUCT_TYPE)) {
      q.setParameterList("productTypes", restrictions.get(ExportDataSourceRestriction.PRODUCT_TYPE));
    }

    // summarize invoices and invoice lines summary data
    final SortedMap<Long, ExportInvoiceSummary> results = new TreeMap<>();
    // Grouped POS totals keyed by sales interval id, used when timestamps are adapted to
    // intervals.
    Map<Long, ExportInvoiceSummary> salesIntervalsSums = new HashMap<>();
    // Grouped POS totals keyed by the invoice day, used otherwise.
    Map<Date, ExportInvoiceSummary> dailyPOSSums = new HashMap<>();

    // Payments are loaded once for the whole range and looked up per invoice; invoices without
    // accepted payments have no key.
    Map<Long, List<ExportPaymentSummary>> payments = getPaymentsForInvoices(dateInterval, restrictions.get(ExportDataSourceRestriction.ORGANIZATION_UNIT));

    TaxTypeDAO taxTypeDAO = TaxTypeDAO.getInstance(getSession());
    // Fallback for lines without a tax type, looked up once per export.
    TaxType zeroTaxType = taxTypeDAO.findByPercentage(BigDecimal.ZERO);

    // Each row is one invoice combined with one currency, tax type and product type; ordering by
    // timestamp and id keeps the rows of one invoice adjacent.
    for (Iterator iterator = q.iterate(); iterator.hasNext(); ) {
      Object[] row = (Object[]) iterator.next();
      final Long invoiceId = (Long) row[0];
      final DocumentNumber documentNumber = (DocumentNumber) row[1];
      Date invoiceTimestamp = (Date) row[2];
      final Date paymentDueDate = (Date) row[3];
      final BigDecimal grossAmount = (BigDecimal) row[4];
      final Currency currency = (Currency) row[5];
      final Long taxTypeId = (Long) row[6];
      final Boolean vatInvoice = (Boolean) row[7];
      final String reference = (String) row[8];
      final ProductTypeType productTypeType = (ProductTypeType) row[9];
      final Long productTypeGroupId = (Long) row[10];
      final String productTypeGroupName = (String) row[11];
      final Long purchaserId = (Long) row[12];
      final String purchaserCode = (String) row[13];
      final String purchaserName = (String) row[14];
      final GeographicAddressFields purchaserGeographicAddressFields = (GeographicAddressFields) row[15];
      final Boolean purchaserOrganization = (Boolean) row[16];
      final Long vendorId = (Long) row[17];
      final String vendorCode = (String) row[18];
      final String vendorName = (String) row[19];
      final Country vendorCountry = (Country) row[20];
      final Date dispatchFromDate = (Date) row[21];
      final Date dispatchToDate = (Date) row[22];
      final String purchaserVATId = (String) row[23];
      final String purchaserEMSO = (String) row[24];
      final VatLiableType purchaserVatLiableType = (VatLiableType) row[25];
      final VatLiableType vendorVatLiableType = (VatLiableType) row[26];
      final String comment = (String) row[27];
      final Long orderId = (Long) row[28];
      final PartySummary salesAgent = (PartySummary) row[29];
      final Long salesIntervalId = (Long) row[30];
      final String productTypeGroupCode = (String) row[31];
      final String vendorAddressLine = (String) row[32];
      final Date vatTimestamp = (Date) row[33];

      // && binds tighter than ||: a non-VAT invoice tied to a sales interval counts as POS, and so
      // does any invoice paid only by cash or credit card when that option is on.
      boolean isValidNonVatPosInvoice = !vatInvoice && salesIntervalId != null || (isIncludeVatInvoicesPaidWithCashInPosIncome() && isPaidWithCashOrCreditCard(payments.get(invoiceId)));
      if (isValidNonVatPosInvoice) {
        if (adaptedFromDate != null) {
          // Only invoices that would be grouped are skipped; with known purchasers kept separate,
          // an invoice with a purchaser stays even if it is early. A skipped invoice is never
          // added to processedInvoices.
          boolean isSeparateInvoice = !isSeparateInvoicesWithKnownPurchaser() || purchaserId == null;
          if (isSeparateInvoice && invoiceTimestamp.before(adaptedFromDate)) {
            // skip invoices issued before the first sales interval
            continue;
          }
        }
        // Moves the invoice to its sales interval's begin time, so with a shift started at 22:00
        // on the 3rd, an invoice from 01:00 on the 4th is grouped under the 3rd.
        for (SalesInterval interval : getSalesIntervals()) {
          if (interval.getId().equals(salesIntervalId)) {
            invoiceTimestamp = interval.getBeginTimestamp();
            break;
          }
        }
      }

      // Throws a user exception when a line has no tax type and no zero-percentage type exists.
      TaxType taxType = getTaxType(zeroTaxType, taxTypeId);

      ExportPartySummary vendorSummary = new ExportPartySummary(
              vendorId, vendorCode, vendorName, null, vendorVatLiableType, null,
              new GeographicAddressFields(StringUtils.emptyIfNull(vendorAddressLine), null, null, vendorCountry),
              true
      );

      // Same condition that decides skipping above, combined with the daily grouping option.
      if (isGroupDailyPOSIncome() && isValidNonVatPosInvoice && (!isSeparateInvoicesWithKnownPurchaser() || purchaserId == null)) {
        // group daily POS income
        Date invoiceDate = DateUtils.truncToDate(invoiceTimestamp);
        // Raw types let one code path use either map, with a Long or a Date key.
        Map dailyMap = isAdaptTimestampsToSaleIntervals() ? salesIntervalsSums : dailyPOSSums;
        Object mapKey = isAdaptTimestampsToSaleIntervals() ? salesIntervalId : invoiceDate;
        ExportInvoiceSummary summary = (ExportInvoiceSummary) dailyMap.get(mapKey);
        if (summary == null) {
          // Id -1 marks a summary that stands for many invoices; its dates are the day of the
          // first invoice placed in the group.
          summary = new ExportInvoiceSummary(-1L, null, null, invoiceDate, null, invoiceDate, invoiceDate, currency, comment, vatInvoice, null, null, vendorSummary, null, salesIntervalId, invoiceDate);
          dailyMap.put(mapKey, summary);
        }
        summary.addLine(-1L, grossAmount, taxType, productTypeType, productTypeGroupId, productTypeGroupName, productTypeGroupCode, isExcludeProductGroupsSummariesFromProductTypeTypeSummaries());
        // Payments are added only on the invoice's first row, because processedInvoices is filled
        // at the end of each iteration.
        summary.updatePayments(getPaymentsIfNotProcessed(payments, invoiceId), true);
        summary.getSalesIntervalInvoiceNumbersRange().update(documentNumber);
        List<ExportPaymentSummary> paymentsForInvoice = payments.get(invoiceId);
        // The tax split by payment type is recorded only for exactly one payment, so the line's
        // gross amount belongs to a single payment method.
        if (paymentsForInvoice != null && paymentsForInvoice.size() == 1) {
          summary.addToTaxesByPaymentTypeSummaries(taxType, paymentsForInvoice, grossAmount);
        }
      } else {
        // Individual invoice: the summary and its payments are created on the first row, and every
        // further row adds a line.
        ExportInvoiceSummary summary = results.get(invoiceId);
        if (summary == null) {
          final ExportPartySummary purchaserSummary = new ExportPartySummary(
                  purchaserId, purchaserCode, purchaserName, purchaserVATId, purchaserVatLiableType, purchaserEMSO, purchaserGeographicAddressFields, purchaserOrganization);
          summary = new ExportInvoiceSummary(
                  invoiceId, orderId, documentNumber, invoiceTimestamp, paymentDueDate, dispatchFromDate, dispatchToDate, currency, comment, vatInvoice, reference,
                  purchaserSummary, vendorSummary, salesAgent, salesIntervalId, vatTimestamp
          );
          results.put(invoiceId, summary);
          summary.updatePayments(getPaymentsIfNotProcessed(payments, invoiceId), false);
        }
        summary.addLine(invoiceId, grossAmount, taxType, productTypeType, productTypeGroupId, productTypeGroupName, productTypeGroupCode, isExcludeProductGroupsSummariesFromProductTypeTypeSummaries());
      }
      // Marked after handling so later rows of the same invoice see it as processed.
      processedInvoices.add(invoiceId);
    }
    // Individual invoices come first, sorted by id through the TreeMap, followed by daily and then
    // interval groups in hash order.
    final List<ExportInvoiceSummary> resultList = new ArrayList<>(results.values());
    resultList.addAll(dailyPOSSums.values());
    resultList.addAll(salesIntervalsSums.values());
    processedInvoicesCallback.processedInvoices(processedInvoices);
    return resultList;
  }

  @Nullable
  private List<ExportPaymentSummary> getPaymentsIfNotProcessed(Map<Long, List<ExportPaymentSummary>> payments, Long invoiceId) {
    // Returns null for an invoice already seen, so its payments are counted once even though it
    // spans several rows.
    return processedInvoices.contains(invoiceId) ? null : payments.get(invoiceId);
  }

  /**
   * True only when every payment is cash or credit card; a null list or a payment without a type
   * gives false. An empty list would give true, but getPaymentsForInvoices never stores one.
   */
  private boolean isPaidWithCashOrCreditCard(List<ExportPaymentSummary> paymentsForInvoice) {
    if (paymentsForInvoice == null) return false;
    for (ExportPaymentSummary exportPaymentSummary : paymentsForInvoice) {
      if (exportPaymentSummary.getType() == null) return false;
      if (!exportPaymentSummary.getType().equals(PaymentMethodType.CREDIT_CARD) && !exportPaymentSummary.getType().equals(PaymentMethodType.CASH)) {
        return false;
      }
    }
    return true;
  }

  @SuppressWarnings("unchecked")
  private Map<Long, List<ExportPaymentSummary>> getPaymentsForInvoices(DateTimeInterval dateInterval, Set<Party> organizationUnits) {
    final Query q = getSession().createQuery("SELECT i.id, ape.moneyPaidInOrderCurrency.amount, ape.paymentMethod.id, ape.paymentMethod.code, ape.paymentMethod.name, ape.paymentMethod.type \n" +
            "FROM Invoice i\n" +
            "JOIN i.order o \n" +
            "JOIN i.acceptedPayments ape\n" +
            "LEFT JOIN o.vendorParty vp \n" +
            "WHERE i.cancelled = false \n" +
            (organizationUnits != null && !organizationUnits.isEmpty() ? "AND vp IN (:orgUnits) \n" : "") +
            DateTimeInterval.Hql.createDateIntervalCondition(" AND ", dateInterval, "cast(i.vatTimestamp as date)"));
    DateTimeInterval.Hql.setQueryParameters(q, dateInterval);

    if (organizationUnits != null && !organizationUnits.isEmpty()) {
      q.setParameterList("orgUnits", organizationUnits);
    }
    Map<Long, List<ExportPaymentSummary>> results = new HashMap<>();
    for (Iterator iterator = q.iterate(); iterator.hasNext(); ) {
      Object[] row = (Object[]) iterator.next();
      Long invoiceId = (Long) row[0];
      List<ExportPaymentSummary> tempPaymentsList;
      if (results.containsKey(invoiceId)) {
        tempPaymentsList = results.get(invoiceId);
      } else {
        tempPaymentsList = new ArrayList<>();
        results.put(invoiceId, tempPaymentsList);
      }
      tempPaymentsList.add(new ExportPaymentSummary(invoiceId, (BigDecimal) row[1], (Long) row[2], (String) row[3], (String) row[4], (PaymentMethodType) row[5]));
    }
    return results;
  }

  /**
   * Selects whether the main query filters on the VAT timestamp, the default, or on the document
   * timestamp.
   */
  public boolean isUseVatTimestamp() {
    return useVatTimestamp;
  }

  public void setUseVatTimestamp(boolean useVatTimestamp) {
    this.useVatTimestamp = useVatTimestamp;
  }

}
