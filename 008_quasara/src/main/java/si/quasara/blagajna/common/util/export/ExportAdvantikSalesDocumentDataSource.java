/*
 * Builds one sales summary per invoice or dispatch document from a single grouped HQL query. The
 * constructor picks the source entity and filter fragments for the chosen data type. The list
 * method combines them with optional already-exported, organisation-unit and date conditions. Each
 * result row covers one group of lines within a document. Rows are merged by document id into a
 * sorted map, and the ids of all documents seen go to the callback before the summaries are
 * returned.
 */
package si.quasara.blagajna.common.util.export;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.party.data.organization.VatLiableType;
import si.quasara.common.data.DateTimeInterval;

/**
 * Exports invoices or dispatch documents as one summary per document.
 *
 */
public class ExportAdvantikSalesDocumentDataSource extends ExportDocumentDataSource {

   /**
    * Ids of the documents read by the latest list call. The set is recreated at the start of each
    * call and passed to the processed-documents callback.
    */
   private Set<Long> processedDocuments;
   /**
    * HQL fragments fixed by the constructor. They are used as the FROM clause, the
    * not-yet-exported test, and an extra condition appended after the date condition.
    */
   private final String sourceFrom;
   private final String sourceWhereAlreadyExported;
   private final String sourceDispatchDocumentExclusion;

   /**
    * Only INVOICES and DISPATCH_DOCUMENTS are accepted, and any other type throws
    * IllegalArgumentException, so all three fragments are set on every constructed instance.
    */
   public ExportAdvantikSalesDocumentDataSource(Session session, ExportDataType dataType) {
      super(session);
      if (dataType.equals(ExportDataType.INVOICES)) {
         this.sourceFrom = "FROM Invoice";
         this.sourceWhereAlreadyExported = "(sd.zzLong1 IS NULL OR sd.zzLong1=0)";
         // Invoices are kept only when has_valid_dispatch_document is false for their order and
         // the order has no sub-orders. Dispatch documents get no extra condition.
         this.sourceDispatchDocumentExclusion = " AND has_valid_dispatch_document(o.id) = FALSE AND o.subOrders IS EMPTY";
      } else if (dataType.equals(ExportDataType.DISPATCH_DOCUMENTS)) {
         this.sourceFrom = "FROM DispatchDocument";
         this.sourceWhereAlreadyExported = "(sd.zzBool1 IS NULL OR sd.zzBool1=false)";
         this.sourceDispatchDocumentExclusion = "";

      } else {
         throw new IllegalArgumentException("Export type " + dataType + " is not supported in OpPIS export.");
      }
   }

   @Override
   public List<ExportSalesDocumentSummary> list(DateTimeInterval dateInterval, ExportDataSourceMessageHandler messageHandler,
         ExportProcessedInvoicesCallback processedDocumentsCallback) {
      processedDocuments = new HashSet<>();
      // Rows are grouped by document, product type, tax type, unit price, both discounts, currency
      // and party fields, with quantities summed within each group, and cancelled documents are
      // dropped. The not-yet-exported and orgUnits conditions appear only when the matching flag
      // or restriction is present, so the parameter binding below must follow the same tests.
      Query q = getSession().createQuery("SELECT "
                +
                "sd.id, sd.number, sd.documentTimestamp, pt.id, tt.id,\n"
                + Order.Hql.grossTotalWithBothDiscounts("o2", "ol") + ", "
                + "ol.grossUnitPrice.currency, SUM(ol.quantity.amount), \n"
                +
                "pp.id, pp.code, p.name, (SELECT o.vatLiableType FROM Organization o WHERE o.id = pp.id), (CASE WHEN EXISTS (SELECT 1 FROM Organization org WHERE org.id = pp.id) THEN true ELSE false END), \n"
                +
                "vp.id, vp.code, v.name, (SELECT o.vatLiableType FROM Organization o WHERE o.id = vp.id)  \n"
                +
                sourceFrom + " sd \n" +
                "JOIN sd.orderLines ol \n"
                +
                "LEFT JOIN ol.order o2 \n" +
                "JOIN sd.order o \n" +
                "LEFT JOIN o.purchaser p \n" +
                "LEFT JOIN o.vendor v \n" +
                "LEFT JOIN p.party pp \n"
                +
                "LEFT JOIN v.party vp \n" +
                "LEFT OUTER JOIN ol.taxOnLine.taxType tt \n" +
                "JOIN ol.productType pt \n"
                +
                "LEFT JOIN pt.productTypeGroup ptg \n" +
                "WHERE sd.cancelled = false \n"
                +
                (isExcludeAlreadyExported() ? "AND " + sourceWhereAlreadyExported + " \n" : "") +
                (restrictions.containsKey(ExportDataSourceRestriction.ORGANIZATION_UNIT) ? "AND vp IN (:orgUnits) \n" : "") +
                DateTimeInterval.Hql.createDateIntervalCondition(" AND ", dateInterval, "sd.documentTimestamp")
                + " \n"
                + sourceDispatchDocumentExclusion + "\n"
                + "GROUP BY sd.id, sd.number, sd.documentTimestamp, pt.id, tt.id, \n"
                +
                "ol.grossUnitPrice.amount, ol.discount, o2.discount, ol.grossUnitPrice.currency, \n"
                +
                "pp.id, pp.code, p.name, vp.id, vp.code, v.name \n"
                +
                "ORDER BY sd.documentTimestamp, sd.id");

      // Binds the parameters of the date condition built from the same interval; without this they
      // would be unbound when the query runs.
      DateTimeInterval.Hql.setQueryParameters(q, dateInterval);
      if (restrictions.containsKey(ExportDataSourceRestriction.ORGANIZATION_UNIT)) {
         q.setParameterList("orgUnits", restrictions.get(ExportDataSourceRestriction.ORGANIZATION_UNIT));
      }

      // Keyed by document id, so the returned list is ordered by id rather than by the query's
      // timestamp order.
      SortedMap<Long, ExportSalesDocumentSummary> results = new TreeMap<>();
      Iterator i = q.iterate();
      while (i.hasNext()) {
         // Column positions follow the SELECT list exactly, so adding or moving a selected
         // expression needs the same change here.
         Object[] row = (Object[]) i.next();

         Long dispatchDocumentId = (Long) row[0];
         DocumentNumber documentNumber = (DocumentNumber) row[1];
         Date dispatchDocumentTimestamp = (Date) row[2];
         Long productTypeId = (Long) row[3];
         Long taxTypeId = (Long) row[4];
         BigDecimal grossPrice = (BigDecimal) row[5];
         Currency currency = (Currency) row[6];
         BigDecimal quantity = (BigDecimal) row[7];
         Long purchaserId = (Long) row[8];
         String purchaserCode = (String) row[9];
         String purchaserName = (String) row[10];
         VatLiableType purchaserVatLiableType = (VatLiableType) row[11];
         Boolean purchaserOrganization = (Boolean) row[12];
         Long vendorId = (Long) row[13];
         String vendorCode = (String) row[14];
         String vendorName = (String) row[15];
         VatLiableType vendorVatLiableType = (VatLiableType) row[16];
         ExportPartySummary vendorSummary = new ExportPartySummary(vendorId, vendorCode, vendorName, null, vendorVatLiableType, null, null, true);

         // Number, timestamp, currency and purchaser come from the first row seen for a document,
         // and later rows only add lines. For example, document 42 with two product types gives
         // two rows, one summary and two quantity lines.
         ExportSalesDocumentSummary summary = results.get(dispatchDocumentId);
         if (summary == null) {
            ExportPartySummary purchaserSummary = new ExportPartySummary(purchaserId, purchaserCode, purchaserName, null, purchaserVatLiableType, null, null,
                  purchaserOrganization);
            summary = new ExportSalesDocumentSummary(dispatchDocumentId, documentNumber, dispatchDocumentTimestamp, currency, purchaserSummary, vendorSummary);
            results.put(dispatchDocumentId, summary);
         }

         summary.addQuantityLine(productTypeId, grossPrice, taxTypeId, quantity);
         // The set ignores duplicates, so a document spread over several rows is reported once.
         processedDocuments.add(dispatchDocumentId);
      }
      List<ExportSalesDocumentSummary> resultList = new ArrayList<>(results.values());
      // Called after all rows are read, and also when nothing matched, in which case the callback
      // receives an empty set.
      processedDocumentsCallback.processedInvoices(processedDocuments);
      return resultList;
   }
}
