/*
 * Collects invoice data over a date interval for an accounting export. list can first load sales
 * intervals into the salesIntervals field, which getSalesIntervals exposes afterwards. These widen
 * the interval end and move POS invoice timestamps. list then runs one grouped HQL query over
 * invoice lines and loads accepted payments per invoice separately. Each row goes into a POS
 * income group, kept per day or per sales interval, or into a summary for its own invoice. The
 * result lists per-invoice summaries first, by ascending invoice id, then the group summaries. A
 * callback receives the ids of the invoices that were used.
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

import si.quasara.blagajna.common.I18n;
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
import si.quasara.common.UserException;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.StringUtils;

public class ExportAdvantikInvoiceDataSource extends ExportInvoiceDataSource {
    /**
     * Reassigned only when timestamps are adapted to sales intervals, so with that option off it
     * keeps whatever an earlier call left in it.
     */
    private List<SalesInterval> salesIntervals = new ArrayList<SalesInterval>();
    
    public ExportAdvantikInvoiceDataSource(Session session) {
        super(session);
    }
    
    @Override
    public List<ExportInvoiceSummary> list(
            DateTimeInterval dateInterval,
            ExportDataSourceMessageHandler messageHandler,
            ExportProcessedInvoicesCallback processedInvoicesCallback) 
    {
        // The intervals arrive ordered by their start, which the first and last picks below depend
        // on.
        if(isAdaptTimestampsToSaleIntervals()) {
            salesIntervals = getSalesIntervals(dateInterval);
        }

        // Stays null when no intervals were loaded, which turns off the skipping of early POS
        // invoices further down.
        Date adaptedFromDate = null;
        if(!salesIntervals.isEmpty()) {
            SalesInterval lastInterval = salesIntervals.get(salesIntervals.size() - 1);
            Date adaptedToDate = lastInterval == null ? null : lastInterval.getFinishTimestamp();
            
            SalesInterval firstInterval = salesIntervals.get(0);
            adaptedFromDate = firstInterval == null ? null : firstInterval.getBeginTimestamp();
            // Only the end is widened. If the request ends at 23:59 and the last sales interval
            // closes at 02:00 the next day, the query end moves to 02:00 so those sales are
            // included. The start is never moved back, and the user is told of the change.
            if(adaptedToDate != null && adaptedToDate.after(dateInterval.getToDate())) {
                dateInterval = new DateTimeInterval(
                        dateInterval.getFromDate(), adaptedToDate);
                
                messageHandler.handleMessage(I18n.i18n("ExportMainForm.DateIntervalAdapted", "Date interval is adapted to {0}",
                        I18n.i18n(dateInterval, DateFormatKey.SHORT_DATETIME_ZEROPAD)));
            }
        }
        // Produces one row per invoice and grouping combination (currency, tax type, product type
        // and group, parties and so on), with column 4 holding the summed gross of the matching
        // lines. Columns are read below by position, so the select list and those casts must
        // change together. The EXISTS case flags whether the purchaser is an organization.
        Query q = getSession().createQuery(new StringBuilder()
                .append("SELECT i.id, i.number, i.documentTimestamp, i.paymentDueDate, \n")
                .append(Order.Hql.grossTotalWithBothDiscounts("o2", "ol")).append(", \n")
                .append("ol.grossUnitPrice.currency, tt.id, i.vatInvoice, i.reference, \n")
                .append("pt.type, ptg.id, ptg.name, \n")
                .append("pp.id, pp.code, p.name, p.geographicAddress, ")
                .append("(CASE WHEN EXISTS (SELECT 1 FROM Organization org WHERE org.id = pp.id) THEN true ELSE false END), \n")
                .append("vp.id, vp.code, v.name, v.geographicAddress.country, \n")
                .append("i.dispatchDateInterval.fromDate, i.dispatchDateInterval.toDate, \n")
                .append("pp.vatNumber, \n")
                // FIXME: move identifier subquery to party data access object
                .append("(SELECT ri.identifier FROM RegisteredIdentifier ri WHERE ri in elements(pp.registeredIdentifiers) AND ri.type='EMSO'), \n")
                // VatLiableType is determined by Organization only
                .append("(SELECT o.vatLiableType FROM Organization o WHERE o.id = pp.id), \n")
                .append("(SELECT o.vatLiableType FROM Organization o WHERE o.id = vp.id), \n")
                .append("i.comment, o.id, sa, i.salesIntervalId, ptg.code, v.geographicAddress.addressLine, i.vatTimestamp \n")
                .append("FROM Invoice i\n")
                .append("JOIN i.orderLines ol \n")
                .append("LEFT JOIN ol.order o2 \n")
                .append("JOIN i.order o \n")
                .append("LEFT JOIN o.purchaser p \n")
                .append("LEFT JOIN o.vendor v \n")
                .append("LEFT JOIN o.salesAgent sa \n")
                .append("LEFT JOIN p.party pp \n")
                .append("LEFT JOIN v.party vp \n")
                .append("LEFT OUTER JOIN ol.taxOnLine.taxType tt \n")
                .append("JOIN ol.productType pt \n")
                .append("LEFT JOIN pt.productTypeGroup ptg \n")
                .append("WHERE i.cancelled = false \n")
                .append(isExcludeAlreadyExported() ? "AND i.isExportedToAccounting = false \n" : "")
                .append(this.restrictions.containsKey(ExportDataSourceRestriction.ORGANIZATION_UNIT) ? "AND vp IN (:orgUnits) \n" : "")
                .append(this.restrictions.containsKey(ExportDataSourceRestriction.PRODUCT_TYPE) ? "AND pt IN (:productTypes) \n" : "")
                .append(DateTimeInterval.Hql.createDateIntervalCondition(
                        " AND ", dateInterval, isUseVatTimestamp() ? "i.vatTimestamp" : "i.documentTimestamp"))
                .append(" GROUP BY i.id, i.number, i.documentTimestamp, i.paymentDueDate, i.order, ol.grossUnitPrice.currency, tt.id, i.vatInvoice, i.reference, i.isCreditNote, i.creditNoteConfirmationDate, i.dispatchDateInterval, ")
                .append("pt.type, ptg.id, ptg.name, ptg.code, pp.id, pp.code, p.name, p.geographicAddress, i.vatTimestamp, ")
                .append("vp.id, vp.code, v.name, v.geographicAddress.country, v.geographicAddress.addressLine, i.dispatchDateInterval.fromDate, i.dispatchDateInterval.toDate, pp.vatNumber, i.comment, o.id, sa \n")
                .append("ORDER BY i.documentTimestamp, i.id")
                .toString()
        );
        // Parameters are bound under the same restriction checks that added their clauses to the
        // query text.
        DateTimeInterval.Hql.setQueryParameters(q, dateInterval);
        if(this.restrictions.containsKey(ExportDataSourceRestriction.ORGANIZATION_UNIT)) {
            q.setParameterList("orgUnits", this.restrictions.get(ExportDataSourceRestriction.ORGANIZATION_UNIT));
        }
        if(this.restrictions.containsKey(ExportDataSourceRestriction.PRODUCT_TYPE)) {
            q.setParameterList("productTypes", this.restrictions.get(ExportDataSourceRestriction.PRODUCT_TYPE));
        }
        // A TreeMap keyed by invoice id, so per-invoice summaries come out in ascending id order.
        SortedMap<Long, ExportInvoiceSummary> results = new TreeMap<Long, ExportInvoiceSummary>();
        // POS groups are keyed by sales interval id when timestamps are adapted, otherwise by
        // calendar day. Only one of these two maps is filled in a given call.
        Map<Long, ExportInvoiceSummary> salesIntervalsSums = new HashMap<Long, ExportInvoiceSummary>();
        Map<Date, ExportInvoiceSummary> dailyPOSSums = new HashMap<Date, ExportInvoiceSummary>();
        // Payments for the whole interval are loaded once and then looked up by invoice id for
        // each row.
        Map<Long, List<ExportPaymentSummary>> payments = getPaymentsForInvoices(dateInterval, 
                this.restrictions.get(ExportDataSourceRestriction.ORGANIZATION_UNIT));
        // Records ids of invoices already seen, both to attach payments only once and to report
        // them to the callback at the end.
        Set<Long> processedInvoices = new HashSet<Long>();
        
        // Looked up once as the fallback for lines without a tax type. It may be null, and that
        // only fails when such a line actually appears.
        TaxType zeroTaxType = TaxTypeDAO.getInstance(getSession()).findByPercentage(BigDecimal.ZERO);
        
        for(Iterator iterator = q.iterate(); iterator.hasNext();) {
            Object[] row = (Object[]) iterator.next();
            Long invoiceId = (Long) row[0];
            // An invoice can span several rows, so its payments are passed only with its first row
            // and later rows pass null. This keeps payments from being counted more than once.
            List<ExportPaymentSummary> paymentsForInvoice = processedInvoices.contains(invoiceId) ? null : payments.get(invoiceId);
            DocumentNumber documentNumber = (DocumentNumber) row[1];
            Date invoiceTimestamp = (Date) row[2];
            Date paymentDueDate = (Date) row[3];
            BigDecimal grossAmount = (BigDecimal) row[4];
            Currency currency = (Currency) row[5];
            Long taxTypeId = (Long) row[6];
            Boolean vatInvoice = (Boolean) row[7];
            String reference = (String) row[8];
            ProductTypeType productTypeType = (ProductTypeType) row[9];
            Long productTypeGroupId = (Long) row[10];
            String productTypeGroupName = (String) row[11];
            Long purchaserId = (Long) row[12];
            String purchaserCode = (String) row[13];
            String purchaserName = (String) row[14];
            GeographicAddressFields purchaserGeographicAddressFields = (GeographicAddressFields) row[15];
            Boolean purchaserOrganization = (Boolean) row[16];
            Long vendorId = (Long) row[17];
            String vendorCode = (String) row[18];
            String vendorName = (String) row[19];
            Country vendorCountry = (Country) row[20];
            Date dispatchFromDate = (Date) row[21];
            Date dispatchToDate = (Date) row[22];
            String purchaserVATId = (String) row[23];
            String purchaserEMSO = (String) row[24];
            VatLiableType purchaserVatLiableType = (VatLiableType) row[25];
            VatLiableType vendorVatLiableType = (VatLiableType) row[26];
            String comment = (String) row[27];
            Long orderId = (Long) row[28];
            PartySummary salesAgent = (PartySummary) row[29];
            Long salesIntervalId = (Long) row[30];
            String productTypeGroupCode = (String) row[31];
            String vendorAddressLine = (String) row[32];
            Date vatTimestamp = (Date) row[33];
            
            // True for a non-VAT invoice issued inside a sales interval. When that option is on,
            // it is also true for any invoice paid only in cash or by card. The payment check uses
            // the full payment list, so the result is the same on every row of the invoice.
            boolean isValidNonVatPosInvoice = (false == vatInvoice && salesIntervalId != null) 
                    || (isIncludeVatInvoicesPaidWithCashInPosIncome() && isPaidWithCashOrCreditCard(payments.get(invoiceId)));
            if(isValidNonVatPosInvoice) {
                // POS invoices dated before the first sales interval begins are dropped, unless
                // they are kept apart because they have a known purchaser.
                if(adaptedFromDate != null && (!isSeparateInvoicesWithKnownPurchaser() || purchaserId == null)
                        && invoiceTimestamp.before(adaptedFromDate)) 
                {
                    // Skipped rows never reach processedInvoices, so the callback does not receive
                    // these invoices.
                    continue;
                }
                // Moves the timestamp to the start of the invoice's own sales interval. A receipt
                // at 00:30 from an interval that opened at 20:00 the day before then counts under
                // that earlier day. Without a matching interval the timestamp stays as it was.
                for(SalesInterval interval : salesIntervals) {
                    if(interval.getId().equals(salesIntervalId)) {
                        invoiceTimestamp = interval.getBeginTimestamp();
                        break;
                    }
                }
            }
            
            // A line without a tax type falls back to the zero-percentage type.
            TaxType taxType = getTaxType(zeroTaxType, taxTypeId);
            
            // The vendor is always marked as an organization, and a missing address line becomes
            // an empty string.
            ExportPartySummary vendorSummary = new ExportPartySummary(
                    vendorId, vendorCode, vendorName, null, vendorVatLiableType, null, 
                    new GeographicAddressFields(StringUtils.emptyIfNull(vendorAddressLine), null, null, vendorCountry), Boolean.valueOf(true));
            // append row for daily POS incomes
            if(isGroupDailyPOSIncome() && isValidNonVatPosInvoice
                    && (!isSeparateInvoicesWithKnownPurchaser() || purchaserId == null)
                    ) {
                // Two receipts at 09:10 and 17:45 on the same day share one group summary, or
                // share one per sales interval when timestamps are adapted.
                ExportInvoiceSummary posIncomeSummary;
                Date invoiceDate = DateUtils.truncToDate(invoiceTimestamp);
                // Raw types allow one code path for both maps, which have different key types.
                Map dailyMap = isAdaptTimestampsToSaleIntervals() ? salesIntervalsSums : dailyPOSSums;
                Object mapKey = isAdaptTimestampsToSaleIntervals() ? salesIntervalId : invoiceDate; 
                posIncomeSummary = (ExportInvoiceSummary) dailyMap.get(mapKey);
                // The first invoice in a group supplies the currency, comment and VAT flag. Later
                // invoices in the same group do not change them.
                if(posIncomeSummary == null) {
                    posIncomeSummary = new ExportInvoiceSummary(
                            -1L, // for daily summary/group line
                            null, null, 
                            invoiceDate, null, 
                            invoiceDate, invoiceDate,
                            currency, comment, vatInvoice, null, null,
                            vendorSummary, null, salesIntervalId, invoiceDate);
                    dailyMap.put(mapKey, posIncomeSummary);
                }
                posIncomeSummary.addLine(
                        -1L, // for daily summary/group line
                        grossAmount, 
                        taxType, 
                        productTypeType, 
                        productTypeGroupId, productTypeGroupName, productTypeGroupCode,
                        isExcludeProductGroupsSummariesFromProductTypeTypeSummaries());
                posIncomeSummary.updatePayments(paymentsForInvoice, true);
                // Every row's document number is fed into the group's invoice number range.
                posIncomeSummary.getSalesIntervalInvoiceNumbersRange().update(
                        documentNumber);
                // Split payments cannot attribute the line amount to a single method, so only
                // single-payment invoices feed the taxes by payment type.
                List<ExportPaymentSummary> invoicePayments = payments.get(invoiceId);
                // This check uses the full payment list, not paymentsForInvoice. Every row of a
                // single-payment invoice therefore adds its amount, not just the first row.
                if (invoicePayments != null && invoicePayments.size() == 1) {
                    posIncomeSummary.addToTaxesByPaymentTypeSummaries(taxType, invoicePayments, grossAmount);
                }
            }
            else {
                // Invoices that are not grouped get one summary each, created from their first
                // row.
                ExportInvoiceSummary invSummary = results.get(invoiceId);
                if(invSummary == null) {
                    ExportPartySummary purchaserSummary = new ExportPartySummary(
                            purchaserId,
                            purchaserCode,
                            purchaserName, 
                            purchaserVATId,
                            purchaserVatLiableType,
                            purchaserEMSO,
                            purchaserGeographicAddressFields,
                            purchaserOrganization);

                    invSummary = new ExportInvoiceSummary(
                            invoiceId, orderId, documentNumber, invoiceTimestamp, paymentDueDate,
                            dispatchFromDate, dispatchToDate, currency, comment, vatInvoice, reference,
                            purchaserSummary,
                            vendorSummary, salesAgent, salesIntervalId, vatTimestamp);
                    results.put(invoiceId, invSummary);
                    // Payments are attached only when the summary is created, which matches the
                    // first row of the invoice.
                    invSummary.updatePayments(paymentsForInvoice, false);
                    invSummary.addLine(
                            -1L,
                            grossAmount, 
                            taxType, 
                            productTypeType,
                            productTypeGroupId, productTypeGroupName, productTypeGroupCode,
                            isExcludeProductGroupsSummariesFromProductTypeTypeSummaries());
                }
                else {
                    invSummary.addLine(
                            invoiceId,
                            grossAmount, 
                            taxType,
                            productTypeType,
                            productTypeGroupId, productTypeGroupName, productTypeGroupCode,
                            isExcludeProductGroupsSummariesFromProductTypeTypeSummaries());
                }
            }
            
            // Runs for both the grouped and the per-invoice branch.
            processedInvoices.add(invoiceId);
        }
        
        // Group summaries follow the per-invoice ones. Within each group map the order is whatever
        // the HashMap yields.
        List<ExportInvoiceSummary> resultList = new ArrayList<ExportInvoiceSummary>(results.values());
        resultList.addAll(dailyPOSSums.values());
        resultList.addAll(salesIntervalsSums.values());
        
        processedInvoicesCallback.processedInvoices(processedInvoices);
        return resultList;
    }

    /**
     * True only when the list exists and every payment has type CASH or CREDIT_CARD. For example,
     * cash plus card gives true, while cash plus any other type, or a payment with no type, gives
     * false. An empty list also gives true, because the loop never runs.
     */
    private boolean isPaidWithCashOrCreditCard(List<ExportPaymentSummary> paymentsForInvoice) {
        if(paymentsForInvoice == null) {
            return false;
        }
        for(ExportPaymentSummary exportPaymentSummary : paymentsForInvoice) {
            if(exportPaymentSummary.getType() == null) {
                return false;
            }
            if(!exportPaymentSummary.getType().equals(PaymentMethodType.CREDIT_CARD) 
                    && !exportPaymentSummary.getType().equals(PaymentMethodType.CASH)) 
            {
                return false;
            }
        }
        return true;
    }

    /**
     * With no tax type id it returns the zero-percentage type, or throws a UserException asking
     * the user to create one. Otherwise the type comes from the tax type mapper.
     */
    private TaxType getTaxType(TaxType zeroTaxType, Long taxTypeId) {
        TaxType taxType = null;
        if(taxTypeId == null) {
            if(zeroTaxType == null) { 
                throw new UserException(I18n.i18n("ExportAdvantikInvoiceDataSource.InsertZeroPercentageSellingTaxType", "Insert zero percentage selling tax type!")); 
            }
            taxType = zeroTaxType;
        }
        else {
            taxType = getTaxTypeMapper().get(taxTypeId);
        }
        return taxType;
    }

    /**
     * Matches intervals that start or end within the requested range (BETWEEN includes both ends),
     * and intervals that began earlier and are still open. Results are ordered by start. The
     * organization unit filter applies only when that restriction is set.
     */
    private List<SalesInterval> getSalesIntervals(DateTimeInterval dateInterval) {
        // FIXME: SalesIntervals can overlap and must be summarized too!
        Query salesIntervalsQuery = getSession().createQuery(
                "FROM SalesInterval si WHERE (si.dateInterval.fromDate BETWEEN :startDate AND :endDate OR \n" +
                "  si.dateInterval.toDate BETWEEN :startDate AND :endDate OR \n" +
                "  (si.dateInterval.fromDate < :startDate AND si.dateInterval.toDate IS NULL)) " +
                (this.restrictions.containsKey(ExportDataSourceRestriction.ORGANIZATION_UNIT) 
                        ?  " AND si.organizationUnit IN (:orgUnits)" 
                        : "")+ 
                "ORDER BY si.dateInterval.fromDate");
        salesIntervalsQuery.setParameter("startDate", dateInterval.getFromDate());
        salesIntervalsQuery.setParameter("endDate", dateInterval.getToDate());
        if(this.restrictions.containsKey(ExportDataSourceRestriction.ORGANIZATION_UNIT)) {
            salesIntervalsQuery.setParameterList("orgUnits", this.restrictions.get(ExportDataSourceRestriction.ORGANIZATION_UNIT));
        }
        return salesIntervalsQuery.list();
    }

    /**
     * Builds a map from invoice id to its accepted payments, with amounts in the order currency.
     * Invoices with no accepted payments are left out, because of the inner join.
     */
    private Map<Long, List<ExportPaymentSummary>> getPaymentsForInvoices(
            DateTimeInterval dateInterval, 
            Set<Party> organizationUnits) 
    {
        // The date filter always uses the day of the VAT timestamp, whatever timestamp field the
        // main query uses.
        Query q = getSession().createQuery("SELECT i.id, ape.moneyPaidInOrderCurrency.amount, ape.paymentMethod.id, ape.paymentMethod.code, ape.paymentMethod.name"
                        + ", ape.paymentMethod.type "
                        + "\nFROM Invoice i\n"
                        + "JOIN i.order o \n"
                        + "JOIN i.acceptedPayments ape\n"
                        + "LEFT JOIN o.vendorParty vp \n"
                        + "WHERE i.cancelled = false \n"
                        + ( organizationUnits != null && !organizationUnits.isEmpty() ? "AND vp IN (:orgUnits) \n" : "")
                        + DateTimeInterval.Hql.createDateIntervalCondition(
                                " AND ", dateInterval, "cast(i.vatTimestamp as date)")
                );
        DateTimeInterval.Hql.setQueryParameters(q, dateInterval);
        if(organizationUnits != null && !organizationUnits.isEmpty()) {
            q.setParameterList("orgUnits", organizationUnits);
        }
        
        Map<Long, List<ExportPaymentSummary>> results = new HashMap<Long, List<ExportPaymentSummary>>();
        for(Iterator iterator = q.iterate(); iterator.hasNext();) {
            Object[] row = (Object[]) iterator.next();
            Long invoiceId = (Long) row[0];

            List<ExportPaymentSummary> tempPaymentsList;
            // Rows for the same invoice are gathered into one list, in the order the query returns
            // them.
            if(results.containsKey(invoiceId)) {
                tempPaymentsList = results.get(invoiceId);
            }
            else {
                tempPaymentsList = new ArrayList<ExportPaymentSummary>();
                results.put(invoiceId, tempPaymentsList);
            }
            tempPaymentsList.add(
                    new ExportPaymentSummary(invoiceId, (BigDecimal) row[1], (Long) row[2], (String) row[3], (String) row[4], (PaymentMethodType) row[5])
                    );
        }
        
        return results;
    }

    /**
     * Returns the list filled by the last list call that adapted timestamps, so it is meaningful
     * only after that call.
     */
    public List<SalesInterval> getSalesIntervals() {
        return salesIntervals;
    }
}
