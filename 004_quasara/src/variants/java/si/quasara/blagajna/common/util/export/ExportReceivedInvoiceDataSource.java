/*
 * Loads received invoices for export. A single HQL query returns grouped rows with summed gross
 * amounts, and the rows are folded into one ExportReceivedInvoiceSummary per invoice, with each
 * row added as a line. Restrictions held by the parent class switch on extra WHERE conditions, and
 * the matching parameters are bound after the query text is built. The folding relies on the rows
 * arriving sorted by invoice id.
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

    public List<ExportReceivedInvoiceSummary> list(DateTimeInterval dateInterval) {
        List<ExportReceivedInvoiceSummary> list = new ArrayList<ExportReceivedInvoiceSummary>();

        Session session=getSession();
        TaxTypeDAO.getInstance(session).findByPercentage(BigDecimal.ZERO);


        // The GROUP BY yields one row per invoice, order, tax type, product type, account, group,
        // party and vatDeductible combination, with column 4 summing that combination's gross
        // total. Row indices below must follow this SELECT order. Each optional condition here
        // needs its setParameterList call below under the same restriction test, or the query gets
        // an unbound parameter. EXCLUDE_EXPORTED keeps only invoices whose zzBool1 flag is null or
        // false. The date filter applies to the received date.
        Query query = getSession().createQuery(
                "SELECT ri.id, ri.number, ri.documentTimestamp, ri.paymentDueDate, \n" +
                Order.Hql.grossTotalWithBothDiscounts("o","ol") + ", \n" +
                "ri.invoiceReceivedDate, \n" +
                "ol.grossUnitPrice.currency, ri.paymentReference, ri.invoiceNumber, tt.id,\n" +
                "pt.type, bka.code, ptg.id, ptg.name, pp.id, pp.code, p.name, p.geographicAddress, vp.id, vp.code, v.name,\n" +
                "pp.vatNumber, ptg.code, v.geographicAddress,\n" +
                "(SELECT rid.identifier FROM RegisteredIdentifier rid WHERE rid in elements(pp.registeredIdentifiers) AND rid.type='EMSO'),\n" +
                "(SELECT o.vatLiableType FROM Organization o WHERE o.id = pp.id), \n"+
                "(SELECT o.vatLiableType FROM Organization o WHERE o.id = vp.id), \n"+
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
                "LEFT OUTER JOIN ol.taxOnLine.taxType tt\n" + //taxOnLine uses the left outer join
                "JOIN ol.productType pt \n" +
                "LEFT JOIN pt.productTypeGroup ptg\n" +
                "WHERE ri.cancelled = false \n" +
                (restrictions.containsKey(ExportDataSourceRestriction.ORGANIZATION_UNIT) ?
                        "AND pp IN (:orgUnits) \n" : "" ) +
                (restrictions.containsKey(ExportDataSourceRestriction.PRODUCT_TYPE) ?
                        "AND pt IN (:productTypes) \n" : "" ) +
                (restrictions.containsKey(ExportDataSourceRestriction.EXCLUDE_EXPORTED) ?
                        "AND (ri.zzBool1 IS NULL OR ri.zzBool1=false) \n" : "" ) +
                DateTimeInterval.Hql.createDateIntervalCondition(" AND ", dateInterval, "ri.invoiceReceivedDate") +
                "GROUP BY ri.id, ri.number, ri.documentTimestamp, ri.paymentDueDate, ri.invoiceReceivedDate, \n" +
                "ol.grossUnitPrice.currency, ri.paymentReference, ri.invoiceNumber, tt.id, \n" +
                "pt.type, bka.code, ptg.id, ptg.name, pp.id, pp.code, p.name, p.geographicAddress, vp.id, vp.code, v.name,\n" +
                "pp.vatNumber, vp.vatNumber, ptg.code, v.geographicAddress, o.id, ol.vatDeductible\n" +
                "ORDER BY ri.id");
        // Binds the parameters that the date interval condition added to the query text.
        DateTimeInterval.Hql.setQueryParameters(query, dateInterval);
        if(restrictions.containsKey(ExportDataSourceRestriction.ORGANIZATION_UNIT)){
            query.setParameterList("orgUnits", restrictions.get(ExportDataSourceRestriction.ORGANIZATION_UNIT));
        }
        if(restrictions.containsKey(ExportDataSourceRestriction.PRODUCT_TYPE)){
            query.setParameterList("productTypes", restrictions.get(ExportDataSourceRestriction.PRODUCT_TYPE));
        }

        // The summary currently being filled. A new one starts whenever the invoice id changes, so
        // rows for invoices 7, 7, 9 give two summaries, and invoice 7 gets two lines.
        ExportReceivedInvoiceSummary summary = null;

        Iterator i = query.iterate();
        while (i.hasNext()) {
            Object[] row = (Object[]) i.next();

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
            Long purchaserId=(Long)row[14];
            String purchaserCode = (String) row[15];
            String purchaserName = (String) row[16];
            GeographicAddressFields purchaserGeographicAddressFields = (GeographicAddressFields) row[17];
            Long vendorId = (Long) row[18];
            String vendorCode = (String)row[19];
            String vendorName = (String) row[20];
            String purchaserVATId = (String)row[21];
            String productTypeGroupCode = (String)row[22];
            GeographicAddressFields vendorGeographicAddressFields = (GeographicAddressFields)row[23];
            String purchaserEMSO = (String)row[24];
            VatLiableType purchaserVatLiableType = (VatLiableType)row[25];
            VatLiableType vendorVatLiableType = (VatLiableType)row[26];
            String vendorVATId = (String) row[27];
            Long orderid = (Long) row[28];
            boolean vatDeductible = (Boolean) row[29];

            // The final argument marks the party as having a VAT liable type, which is true
            // whenever the organization subquery returned a value.
            ExportPartySummary purchaserSummary = new ExportPartySummary(purchaserId, purchaserCode, purchaserName, purchaserVATId, purchaserVatLiableType, purchaserEMSO, purchaserGeographicAddressFields, purchaserVatLiableType!=null);
            ExportPartySummary vendorSummary = new ExportPartySummary(vendorId, vendorCode, vendorName, vendorVATId, vendorVatLiableType, purchaserEMSO, vendorGeographicAddressFields, vendorVatLiableType!=null);

            if(summary==null || !summary.getId().equals(invoiceId)){
                // Header fields, including orderId and the bookkeeping account, come from the
                // first row of each invoice. The received date is passed as the VAT timestamp, and
                // a missing payment reference becomes an empty string.
                summary = new ExportReceivedInvoiceSummary(invoiceId, orderid, documentNumber, invoiceTimestamp, paymentDueDate, invoiceReceivedDate, currency, paymentReference == null ? "" : paymentReference.getReference(), purchaserSummary, vendorSummary, originalInvoiceNumber, productTypeBookKeepingAccount);
                list.add(summary);
            }
            // The tax join is outer, so a line without tax gives a null id and a null TaxType; any
            // other id is resolved through the parent's mapper.
            TaxType taxType = taxTypeId == null ? null : getTaxTypeMapper().get(taxTypeId);
            summary.addLine(invoiceId, grossAmount, taxType, productTypeType, productTypeGroupId, productTypeGroupName, productTypeGroupCode, false, productTypeBookKeepingAccount, vatDeductible);
        }
        return list;
    }
}
