/*
 * Builds supplier price lists from remote purchase documents of the last 180 days. run fetches the
 * document headers and groups local receipt documents by supplier VAT through
 * getReceiptDocumentMap. It then pairs each header with one receipt and passes the pairs to
 * createSupplierPriceLists, which downloads each full document and turns its lines into price list
 * lines keyed by EAN per vendor party. All lists are saved in one transaction on a single session,
 * which is closed in the finally block.
 */
package si.quasara.blagajna.common.util.dbfixes;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.talvavio.cloudservice.dto.Document;
import si.quasara.talvavio.cloudservice.dto.DocumentLine;
import si.quasara.talvavio.cloudservice.dto.ListDocument;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.talvavio.TalvaVioCloudService;
import si.quasara.blagajna.order.dao.PurchaseOrderDAO;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.PurchaseOrder;
import si.quasara.blagajna.order.data.ReceiptDocument;
import si.quasara.blagajna.party.dao.PartyDAO;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.data.SupplierPriceList;
import si.quasara.blagajna.product.data.SupplierPriceListLine;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.database.AbstractDbFix;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.StringUtils;

/**
 * Builds one supplier price list per vendor from TalvaVio documents of the last 180 days that
 * match local receipt documents.
 */
public class FillSupplierPriceListFromTalvaVioDocuments extends AbstractDbFix{
  /**
   * Window from the start of today minus 180 days up to construction time; getReceiptDocumentMap
   * queries purchase orders with this field, while run builds its own window of the same length
   * for fetching documents.
   */
  private final DateTimeInterval dateInterval = new DateTimeInterval(DateUtils.addDays(DateUtils.today(), -180), new Date());

  @Override
  public void run(ProgressCallBack progressCallBack) {
    DateTimeInterval dateInterval = new DateTimeInterval(DateUtils.addDays(DateUtils.today(), -180), new Date());
    List<ListDocument> talvaVioDocuments = getTalvaVioDocuments(dateInterval);
    Session session = HibernateUtils.createSession();
    try {
      Map<String, List<ReceiptDocument>> receiptDocumentMap = getReceiptDocumentMap(session, talvaVioDocuments);
      Map<ReceiptDocument, ListDocument> machedMap = new HashMap<>();
      for (ListDocument listDocument : talvaVioDocuments) {
        if (receiptDocumentMap.containsKey(listDocument.getInvoiceeVAT())) {
          // By Java precedence && binds before ||, so a receipt matches on an equal dispatch
          // number alone, or on the same calendar day with gross totals at most 1 apart. For
          // example, 100.40 against 101.20 differs by 0.80 and matches. Only the first matching
          // receipt is taken.
          ReceiptDocument receiptDocument = receiptDocumentMap.get(listDocument.getInvoiceeVAT()).stream().filter(d -> d.getDispatchDocumentNumber().equals(listDocument.getName()) || DateUtils.truncToDate(d.getDispatchDocumentDate()).equals(DateUtils.truncToDate(listDocument.getDate())) && listDocument.getAmount().subtract(d.getGrossTotal().getAmount()).abs().compareTo(BigDecimal.ONE) <= 0).findFirst().orElse(null);
          if (receiptDocument != null) {
            // The map is keyed by receipt, so when two documents match the same receipt the later
            // one replaces the earlier.
            machedMap.put(receiptDocument, listDocument);
          }
        }
      }
      Map<Party, Map<String, SupplierPriceListLine>> supplierPriceListsMap = createSupplierPriceLists(machedMap);
      // No transaction is opened and nothing is written when no pair was found.
      if (!supplierPriceListsMap.isEmpty()) {
        Transaction tx = session.beginTransaction();
        for (Map.Entry<Party, Map<String, SupplierPriceListLine>> entry: supplierPriceListsMap.entrySet()) {
          SupplierPriceList priceList = new SupplierPriceList();
          priceList.setSupplier(entry.getKey().getSupplier());
          priceList.setComment("Uvoz iz TalvaVio dokumentov");
          // The per-EAN map holds one line per EAN, so each EAN appears once in a supplier's list.
          List<SupplierPriceListLine> priceListLines = new ArrayList<SupplierPriceListLine>(entry.getValue().values());
          priceList.getLines().addAll(priceListLines);
          priceList.save(session);
        }
        tx.commit();
      }
      machedMap = null;
    } finally {
      session.close();
    }
  }

  private Map<Party, Map<String, SupplierPriceListLine>> createSupplierPriceLists(Map<ReceiptDocument, ListDocument> machedMap) {
    Map<Party, Map<String, SupplierPriceListLine>> supplierPriceListMap = new HashMap<>();
    if (machedMap.isEmpty()) {
      return supplierPriceListMap;
    }
    for (Map.Entry<ReceiptDocument, ListDocument> pair: machedMap.entrySet()) {
      Document talvaVioDocument = TalvaVioCloudService.getInstance().getDocument(pair.getValue().getId());
      List<OrderLine> receiptDocumentLines = pair.getKey().getOrderLines();
      List<DocumentLine> talvaVioDocumentLines = talvaVioDocument.getLines();
      // The vendor entry is created before the line count check, so a vendor whose documents all
      // fail that check still gets a list with no lines.
      Map<String, SupplierPriceListLine> supplierPriceListLinesMap = supplierPriceListMap.get(pair.getKey().getOrder().getVendorParty());
      if (supplierPriceListLinesMap == null) {
        supplierPriceListLinesMap = new HashMap<>();
        supplierPriceListMap.put(pair.getKey().getOrder().getVendorParty(), supplierPriceListLinesMap);
      }
      // Lines are paired by position, which only lines up when both sides have the same count;
      // otherwise this receipt adds no lines.
      if (receiptDocumentLines.size() == talvaVioDocumentLines.size()) {
        for (int i = 0; i < talvaVioDocumentLines.size(); i++) {
          String eanCode = talvaVioDocumentLines.get(i).getEAN();
          // An existing line for the EAN is reused, so across documents the price and name come
          // from the last document visited, and HashMap iteration does not follow document dates.
          SupplierPriceListLine priceListLine = supplierPriceListLinesMap.get(eanCode);
          if (priceListLine == null) {
            priceListLine = new SupplierPriceListLine(receiptDocumentLines.get(i).getProductType(), eanCode);
            priceListLine.setConversionRatio(BigDecimal.ONE);
            supplierPriceListLinesMap.put(eanCode, priceListLine);
          }
          priceListLine.setNetUnitPrice(new Money(talvaVioDocumentLines.get(i).getPrice()));
          String name = talvaVioDocumentLines.get(i).getName();
          // The EAN is used as the name when the remote line has none.
          if (StringUtils.isEmptyOrNull(name)) {
            name = talvaVioDocumentLines.get(i).getEAN();
          }
          priceListLine.setName(name);
        }
      }
    }
    return supplierPriceListMap;
  }

  private List<ListDocument> getTalvaVioDocuments(DateTimeInterval dateInterval) {
    return TalvaVioCloudService.getInstance().getDocuments(dateInterval.getFromDate(), dateInterval.getToDate(), null, false);
  }

  private Map<String, List<ReceiptDocument>> getReceiptDocumentMap(Session session, List<ListDocument> talvaVioDocuments) {
    Map<String, List<ReceiptDocument>> receiptDocumentMap = new HashMap<>();
    // Collecting into a set means each VAT is looked up once, even when many documents share it.
    Set<String> supplierVATList = talvaVioDocuments.stream().map(ListDocument::getInvoiceeVAT).collect(Collectors.toSet());
    for (String supplierVAT: supplierVATList) {
      Party supplier = PartyDAO.getInstance(session).findByVatId(supplierVAT);
      // VATs with no matching party get no key, so run skips their documents.
      if (supplier != null) {
        List<ReceiptDocument> receiptDocuments = new ArrayList<>();
        for (PurchaseOrder purchaseOrder: PurchaseOrderDAO.getInstance(session).find(dateInterval, supplier)) {
          receiptDocuments.addAll(purchaseOrder.getReceiptDocuments());
        }
        receiptDocumentMap.put(supplierVAT, receiptDocuments);
      }
    }
    return receiptDocumentMap;
  }

  @Override
  public String getDescription() {
    return "Polnjenje nabavnega cenika iz Absolute Read dobavnic";
  }


}
