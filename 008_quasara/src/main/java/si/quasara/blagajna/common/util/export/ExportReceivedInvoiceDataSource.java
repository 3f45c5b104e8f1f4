/*
 * Reads non-cancelled received invoices whose received date falls in the given interval and turns
 * them into ExportReceivedInvoiceSummary objects, one for each invoice. A single HQL query joins
 * each invoice to its order lines, order, parties, product type and optional tax type. It groups
 * the lines so that each result row carries one amount for one combination of tax type, product
 * type, group, account and VAT deductibility. Rows come back sorted by invoice id, and the loop
 * relies on that order to open a new summary only when the id changes and to append every row as a
 * line of the current one.
 */
package si.quasara.blagajna.common.util.export;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.PaymentReference;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.party.data.common.address.GeographicAddressFields;
import si.quasara.blagajna.party.data.organization.VatLiableType;
import si.quasara.blagajna.product.dao.TaxTypeDAO;
import si.quasara.blagajna.product.data.ProductTypeType;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.common.data.DateTimeInterval;

public class ExportReceivedInvoiceDataSource extends ExportDataSource {

    public ExportReceivedInvoiceDataSource(Session session) {
        super(session);
    }

    /**
     * Returns the summaries in ascending invoice id order, or an empty list when no invoice
     * matches. Each clause added after WHERE depends on a key in restrictions, and the parameters
     * bound after the query must match exactly the clauses that were added.
     */
    public List<ExportReceivedInvoiceSummary> list(DateTimeInterval dateInterval) {
        List<ExportReceivedInvoiceSummary> list = new ArrayList<>();
        Session session = getSession();
        TaxTypeDAO.getInstance(session).findByPercentage(BigDecimal.ZERO);
        // Every selected non-aggregate expression is repeated in GROUP BY, so a new column usually
        // has to be added there as well. The subqueries yield null when the purchaser has no EMSO
        // identifier or a party has no Organization row. The LEFT JOINs keep lines without
        // account, parties, tax type or group as null columns, while the inner join drops lines
        // without a product type. EXCLUDE_EXPORTED adds a literal condition with no parameter.
        Query q = getSession().createQuery(
                "SELECT ri.id, ri.number, ri.documentTimestamp, ri.paymentDueDate, \n" +
                        Order.Hql.grossTotalWithBothDiscounts("o", "ol") +
                        ", \nri.invoiceReceivedDate, \nol.grossUnitPrice.currency, ri.paymentReference, ri.invoiceNumber, tt.id,\n" +
                        "pt.type, bka.code, ptg.id, ptg.name, pp.id, pp.code, p.name, p.geographicAddress, vp.id, vp.code, v.name,\n" +
                        "pp.vatNumber, ptg.code, v.geographicAddress,\n" +
                        "(SELECT rid.identifier FROM RegisteredIdentifier rid WHERE rid in elements(pp.registeredIdentifiers) AND rid.type='EMSO'),\n" +
                        "(SELECT o.vatLiableType FROM Organization o WHERE o.id = pp.id), \n" +
                        "(SELECT o.vatLiableType FROM Organization o WHERE o.id = vp.id), \n" +
                        "vp.vatNumber, o.id, ol.vatDeductible \n" +
                        "FROM ReceivedInvoice ri\n" +
                        "JOIN ri.orderLines ol\n" +
                        "JOIN ol.order o\n" +
                        "LEFT JOIN ol.bookKeepingAccount bka\n" +
                        "LEFT JOIN o.purchaser p \n" +
                        "LEFT JOIN o.vendor v \n" +
                        "LEFT JOIN o.salesAgent sa \n" +
                        "LEFT JOIN p.party pp \n" +
                        "LEFT JOIN v.party vp \n" +
                        "LEFT OUTER JOIN ol.taxOnLine.taxType tt\n" +
                        "JOIN ol.productType pt \n" +
                        "LEFT JOIN pt.productTypeGroup ptg\n" +
                        "WHERE ri.cancelled = false \n" +
                        (restrictions.containsKey(ExportDataSourceRestriction.ORGANIZATION_UNIT) ? "AND pp IN (:orgUnits) \n" : "") +
                        (restrictions.containsKey(ExportDataSourceRestriction.PRODUCT_TYPE) ? "AND pt IN (:productTypes) \n" : "") +
                        (restrictions.containsKey(ExportDataSourceRestriction.EXCLUDE_EXPORTED) ? "AND (ri.zzBool1 IS NULL OR ri.zzBool1=false) \n" : "") +
                        DateTimeInterval.Hql.createDateIntervalCondition(" AND ", dateInterval, "ri.invoiceReceivedDate") +
                        "GROUP BY ri.id, ri.number, ri.documentTimestamp, ri.paymentDueDate, ri.invoiceReceivedDate, \n" +
                        "ol.grossUnitPrice.currency, ri.paymentReference, ri.invoiceNumber, tt.id, \n" +
                        "pt.type, bka.code, ptg.id, ptg.name, pp.id, pp.code, p.name, p.geographicAddress, vp.id, vp.code, v.name,\n" +
                        "pp.vatNumber, vp.vatNumber, ptg.code, v.geographicAddress, o.id, ol.vatDeductible\n" +
                        "ORDER BY ri.id");

        // Binds the parameters that createDateIntervalCondition wrote into the query text, so it
        // must get the same dateInterval.
        DateTimeInterval.Hql.setQueryParameters(q, dateInterval);
        // The lists are bound only when their clause was added, because Hibernate rejects a
        // parameter name that the query text does not contain.
        if (restrictions.containsKey(ExportDataSourceRestriction.ORGANIZATION_UNIT)) {
            q.setParameterList("orgUnits", restrictions.get(ExportDataSourceRestriction.ORGANIZATION_UNIT));
        }
        if (restrictions.containsKey(ExportDataSourceRestriction.PRODUCT_TYPE)) {
            q.setParameterList("productTypes", restrictions.get(ExportDataSourceRestriction.PRODUCT_TYPE));
        }

        // Holds the summary of the invoice being read. Since rows are ordered by ri.id, all rows
        // of one invoice are adjacent. For ids 5, 5, 7 the first row opens summary 5, the second
        // is added to it, and the third opens summary 7.
        ExportReceivedInvoiceSummary summary = null;
        Iterator i = q.iterate();
        while (i.hasNext()) {

            Object[] row = (Object[]) i.next();
            // The indexes follow the order of the SELECT list, so a column added to or moved in
            // the query shifts every later index.
            Long invoiceId = (Long) row[0];
            DocumentNumber documentNumber = (DocumentNumber) row[1];
            Date invoiceTimestamp = (Date) row[2];
            Date paymentDueDate = (Date) row[3];
            BigDecimal grossAmount = (BigDecimal) row[4];
            Date invoiceReceivedDate = (Date) row[5];
            Currency currency = (Currency) row[6];
            PaymentReference paymentReference = (PaymentReference) row[7];
            String originalInvoiceNumber = (String) row[8];
            Long taxTypeId = (Long) row[9];
            ProductTypeType productTypeType = (ProductTypeType) row[10];
            String productTypeBookKeepingAccount = (String) row[11];
            Long productTypeGroupId = (Long) row[12];
            String productTypeGroupName = (String) row[13];
            Long purchaserId = (Long) row[14];
            String purchaserCode = (String) row[15];
            String purchaserName = (String) row[16];
            GeographicAddressFields purchaserGeographicAddressFields = (GeographicAddressFields) row[17];
            Long vendorId = (Long) row[18];
            String vendorCode = (String) row[19];
            String vendorName = (String) row[20];
            String purchaserVATId = (String) row[21];
            String productTypeGroupCode = (String) row[22];
            GeographicAddressFields vendorGeographicAddressFields = (GeographicAddressFields) row[23];
            String purchaserEMSO = (String) row[24];
            VatLiableType purchaserVatLiableType = (VatLiableType) row[25];
            VatLiableType vendorVatLiableType = (VatLiableType) row[26];
            String vendorVATId = (String) row[27];
            Long orderid = (Long) row[28];
            // Unboxed to a primitive, so ol.vatDeductible has to be non-null in every row or the
            // cast throws NullPointerException.
            boolean vatDeductible = (boolean) row[29];
            // The last argument is true only when the Organization subquery found a non-null VAT
            // liability type for the party.
            ExportPartySummary purchaserSummary = new ExportPartySummary(purchaserId, purchaserCode, purchaserName,
                    purchaserVATId, purchaserVatLiableType, purchaserEMSO, purchaserGeographicAddressFields,
                    purchaserVatLiableType != null);
            ExportPartySummary vendorSummary = new ExportPartySummary(vendorId, vendorCode, vendorName,
                    vendorVATId, vendorVatLiableType, purchaserEMSO, vendorGeographicAddressFields,
                    vendorVatLiableType != null);

            // Dates, currency, payment reference and party summaries come from the first row of
            // each invoice; later rows of the same invoice only add lines, and the party summaries
            // built for them are dropped.
            if (summary == null || !summary.getId().equals(invoiceId)) {
                // A missing payment reference is stored as an empty string rather than null.
                summary = new ExportReceivedInvoiceSummary(invoiceId, orderid, documentNumber, invoiceTimestamp, paymentDueDate,
                        invoiceReceivedDate, currency, paymentReference == null ? "" : paymentReference.getReference(),
                        purchaserSummary, vendorSummary, originalInvoiceNumber, productTypeBookKeepingAccount);
                list.add(summary);
            }

            // A null taxTypeId means the outer join found no tax type, and the line is added with
            // a null TaxType; otherwise the id is resolved through the base class mapper.
            TaxType taxType = taxTypeId == null ? null : getTaxTypeMapper().get(taxTypeId);

            // Each grouped row becomes one line; the constant false stands where the sales order
            // export passes its exclude-product-groups setting.
            summary.addLine(invoiceId, grossAmount, taxType, productTypeType,
                    productTypeGroupId, productTypeGroupName, productTypeGroupCode, false, productTypeBookKeepingAccount, vatDeductible);
        }

        return list;
    }


}
