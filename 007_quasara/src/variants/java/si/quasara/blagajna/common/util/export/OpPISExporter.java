/*
 * Sends sales documents to the Opal service as internal delivery notes. handleSalesDocuments loads
 * summaries from the data source and turns each one into a DocumentBK. Documents that share a
 * partner code and date are merged in a DocumentList, and all of them are sent in one request. For
 * every result not equal to "0", the ids of all documents merged into it are removed from the
 * processed-invoices callback, and the service's messages are gathered into one text for the
 * handler.
 */
package si.quasara.blagajna.common.util.export;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.common.data.Quantity;
import si.quasara.blagajna.externalservices.opal.OpalServiceProvider;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.data.TaxTypeMapper;
import si.quasara.common.UserException;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.StringUtils;
import si.quasara.opal.dto.DocumentBK;
import si.quasara.opal.dto.DocumentBKRequest;
import si.quasara.opal.dto.DocumentBKResponseResult;
import si.quasara.opal.dto.DocumentItem;
import si.quasara.opal.dto.DocumentPartner;
import si.quasara.opal.dto.ResponseMessage;

public class OpPISExporter extends AbstractExporter {
    private static final Logger LOG = Logger.getLogger(OpPISExporter.class);

    /**
     * Both are set from the data source in handleSalesDocuments before any document is built,
     * because CreateDeliveryNoteDocument reads them; until then they are null.
     */
    private TaxTypeMapper taxTypeMapper;
    private Map<Long, ProductType> idToProductTypeMap;

    public OpPISExporter(OpPISExportSettings oppisExportSettings, Session session, ExportDataType dataType,
                         DateTimeInterval dateInterval, Set<Party> orgUnits, ExportProcessedInvoicesCallback processedDocumentsCallback) {
        super(oppisExportSettings, dataType, session, null, dateInterval, orgUnits, processedDocumentsCallback);
    }

    public void export(ExportDataSourceMessageHandler messageHandler) {
        // Only INVOICES and DISPATCH_DOCUMENTS are accepted; any other type throws before anything
        // is loaded.
        if(!dataType.equals(ExportDataType.INVOICES) && !dataType.equals(ExportDataType.DISPATCH_DOCUMENTS)){
            throw new IllegalArgumentException("Export type " + dataType + "is not supported in OpPIS export.");
        }

        handleSalesDocuments(messageHandler);


    }

    private void handleSalesDocuments(ExportDataSourceMessageHandler messageHandler) {
        ExportAdvantikSalesDocumentDataSource dataSource = getDataSource();
        // The callback is passed to the data source, and the ids of documents the service rejects
        // are taken out of its processed set below.
        List<ExportSalesDocumentSummary> dispatchDocumentSummaries = dataSource.list(dateInterval, messageHandler, processedInvoicesCallback);
        // With no summaries, nothing is sent and the handler gets no message.
        if (dispatchDocumentSummaries.isEmpty()) {
            return;
        }

        DocumentList opalDocumentList = new DocumentList();

        taxTypeMapper = dataSource.getTaxTypeMapper();
        idToProductTypeMap = dataSource.getIdToProductTypeMap();

        for (ExportSalesDocumentSummary dispatchDocumentSummary : dispatchDocumentSummaries){
            opalDocumentList.addDocument(CreateDeliveryNoteDocument(dispatchDocumentSummary));
        }

        try {
            // All merged documents go in a single request. Any exception from here up to the
            // message handler, including one thrown by the handler itself, is replaced by a
            // UserException with a fixed text.
            DocumentBKResponseResult[] documentResponseResults = SendDocuments(opalDocumentList.getDocuments());
            String responseMessages = "";
            for (DocumentBKResponseResult documentResponseResult : documentResponseResults){
                LOG.info("SenderId: " + documentResponseResult.getSenderId() + " Result:" + documentResponseResult.getResult());
                // Only "0" counts as accepted. For any other result, every source id merged into
                // that sender id is dropped from the processed set, and messages are gathered only
                // for such results.
                if(!documentResponseResult.getResult().equals("0")){
                    for(Long senderId : opalDocumentList.getMergedIds(documentResponseResult.getSenderId())){
                        processedInvoicesCallback.getProcessedIvoicesIds().remove(senderId);
                    }
                    if(documentResponseResult.getMessages().getErrors().length != 0){
                        for (ResponseMessage responseMessage : documentResponseResult.getMessages().getErrors()) {
                            LOG.error("SenderId: " + documentResponseResult.getSenderId() + " Error:" + responseMessage.getMessage());
                            responseMessages = responseMessages + "\nNapaka: " +  responseMessage.getMessage();
                        }
                    }
                    if(documentResponseResult.getMessages().getWarnings().length != 0){
                        for (ResponseMessage responseMessage : documentResponseResult.getMessages().getWarnings()) {
                            LOG.warn("SenderId: " + documentResponseResult.getSenderId() + " Warning:" + responseMessage.getMessage());
                            responseMessages = responseMessages + "\nOpozorilo: " +  responseMessage.getMessage();
                        }
                    }
                    if(documentResponseResult.getMessages().getInfos().length != 0){
                        for (ResponseMessage responseMessage : documentResponseResult.getMessages().getInfos()) {
                            LOG.info("SenderId: " + documentResponseResult.getSenderId() + " Info:" + responseMessage.getMessage());
                            responseMessages = responseMessages + "\nObvestilo: " +  responseMessage.getMessage();
                        }
                    }
                }
            }
            // The combined text, with each line marked as error, warning or info, reaches the
            // handler only when some rejected result carried messages.
            if(!StringUtils.isEmptyOrNull(responseMessages)){
                messageHandler.handleMessage(responseMessages);
            }
        } catch (Exception e) {
            throw new UserException("Napaka pri pošiljanju!");
        }

    }

    /**
     * The sender id is the summary id as text, which getMergedIds later parses back with
     * Long.valueOf. A missing purchaser code is replaced by the NULL_PURCHASER_CODE_VALUE setting.
     * The date is passed through DateUtils.truncToDate and forms the merge key together with the
     * partner code.
     */
    private DocumentBK CreateDeliveryNoteDocument(ExportSalesDocumentSummary dispatchDocumentSummary) {
        DocumentBK document = new DocumentBK(dispatchDocumentSummary.getId().toString());
        document.setPartner(new DocumentPartner(StringUtils.isEmptyOrNull(dispatchDocumentSummary.getPurchaserCode()) ? getSetting(ExportSetting.NULL_PURCHASER_CODE_VALUE) : dispatchDocumentSummary.getPurchaserCode()));
        document.setDocumentDate(DateUtils.truncToDate(dispatchDocumentSummary.getDocumentTimestamp()));
        for(Map.Entry<ExportSalesDocumentSummary.ProductMapKey, BigDecimal> productSummaryEntry : dispatchDocumentSummary.getProductSummaries().entrySet()) {
            ProductType productType = idToProductTypeMap.get(productSummaryEntry.getKey().getProductTypeId());
            // A product type without its own code is split into its components. A component
            // without a code uses the setting found for the line's tax type; the quantity is
            // multiplied and the unit price divided by the component amount. For example, 3 units
            // at 5.00 with a component amount of 2 give an item of 6 at 2.50, and the division
            // rounds half up to two places.
            if(StringUtils.isEmptyOrNull(productType.getCode())){
                for(Map.Entry<ProductType, Quantity> componentEntry : productType.getComponentQuantitiesMap().entrySet()){
                    AddDocumentItem(document,
                                    StringUtils.isEmptyOrNull(componentEntry.getKey().getCode()) ? exportSettings.getStringSettingValue(taxTypeMapper.get(productSummaryEntry.getKey().getTaxTypeId()), dataType) : componentEntry.getKey().getCode(),
                                    productSummaryEntry.getValue().multiply(componentEntry.getValue().getAmount()),
                                    productSummaryEntry.getKey().getPrice().divide(componentEntry.getValue().getAmount(),2, RoundingMode.HALF_UP));
                }
            } else {
                AddDocumentItem(document, productType.getCode(),productSummaryEntry.getValue(),productSummaryEntry.getKey().getPrice());
            }
        }
        return document;
    }

    /**
     * An item with the same code and a numerically equal price absorbs the new quantity, so 2.5
     * and 2.50 count as the same price; anything else becomes a new item. For example, adding code
     * A, 2 at 1.50 to an existing A, 1 at 1.5 leaves one item A, 3 at 1.5.
     */
    private void AddDocumentItem(DocumentBK document, String productCode, BigDecimal quantity, BigDecimal price) {
        for (DocumentItem item : document.getItems()) {
            if (item.getIdentCode().equals(productCode) && item.getPrice().compareTo(price) == 0) {
                item.setQuantity(item.getQuantity().add(quantity));
                return;
            }
        }

        document.getItems().add(new DocumentItem(productCode,quantity,price));
    }

    @NotNull
    private ExportAdvantikSalesDocumentDataSource getDataSource() {
        // A new data source is created each time, and the EXCLUDE_ALREADY_EXPORTED_INVOICES
        // setting for this data type is passed to it as its exclude-already-exported flag.
        ExportAdvantikSalesDocumentDataSource dataSource = new ExportAdvantikSalesDocumentDataSource(session, dataType);
        dataSource.setExcludeAlreadyExported(exportSettings.getBooleanSettingValue(ExportSetting.EXCLUDE_ALREADY_EXPORTED_INVOICES, dataType));
        return dataSource;
    }

    private DocumentBKResponseResult[] SendDocuments(List<DocumentBK> documents) {
        return OpalServiceProvider.getClient().sendInternalDeliveryNotes(new DocumentBKRequest(documents));
    }

    /**
     * Groups documents by partner code and date. The first document added for a key is kept, and
     * later ones are folded into it. mergedIds maps the kept document's sender id to every source
     * id folded into it, so one service result can be traced back to all of them.
     */
    private class DocumentList {
        private Map<DocumentListKey, DocumentBK> documentMap = new HashMap<>();
        private Map<String, Set<Long>> mergedIds = new HashMap<>();
        void addDocument(DocumentBK document) {
            DocumentListKey documentListKey = new DocumentListKey(document.getPartner().getCode(),document.getDocumentDate());
            documentMap.put(documentListKey,
                    documentMap.containsKey(documentListKey) ?
                            mergeDocument(documentMap.get(documentListKey), document) :
                            document);
        }

        /**
         * Returns a new list of the kept documents, in HashMap order rather than the order they
         * were added.
         */
        public List<DocumentBK> getDocuments(){
            return new ArrayList<>(documentMap.values());
        }

        /**
         * A document that was never merged has no entry, so its own sender id is returned alone.
         * For example, after documents 11, 12 and 13 share a key, "11" gives {11, 12, 13} and "12"
         * gives {12}.
         */
        public Set<Long> getMergedIds(String senderId) {
            if(mergedIds.containsKey(senderId)){
                return mergedIds.get(senderId);
            } else {
                return new HashSet<>(Arrays.asList(Long.valueOf(senderId)));
            }
        }

        /**
         * Changes and returns the kept document, whose sender id stays the same, and adds the
         * second document's id to its merged set. Each incoming item either adds its quantity to
         * the first item with the same code and an equal price, or is appended as a new item.
         */
        private DocumentBK mergeDocument(DocumentBK document, DocumentBK mergeDocument) {
            if(mergedIds.containsKey(document.getSenderId())){
                mergedIds.get(document.getSenderId()).add(Long.valueOf(mergeDocument.getSenderId()));
            } else {
                mergedIds.put(document.getSenderId(),new HashSet<>(Arrays.asList(Long.valueOf(document.getSenderId()),Long.valueOf(mergeDocument.getSenderId()))));
            }
            Set<DocumentItem> notFoundItems = new HashSet<>(mergeDocument.getItems());
            for( DocumentItem mergeItem : mergeDocument.getItems() ) {
                for (DocumentItem item : document.getItems()) {
                    if (item.getIdentCode().equals(mergeItem.getIdentCode()) && item.getPrice().compareTo(mergeItem.getPrice()) == 0) {
                        item.setQuantity(item.getQuantity().add(mergeItem.getQuantity()));
                        notFoundItems.remove(mergeItem);
                        break;
                    }
                }
            }

            document.getItems().addAll(notFoundItems);
            return document;
        }

        /**
         * Keys are compared by partner code and stored date through Objects.equals, so a null code
         * or null date matches only another null.
         */
        private class DocumentListKey {
            private String documentPartnet;
            private Date documentDate;

            public DocumentListKey(String documentPartnet, Date documentDate) {
                this.documentPartnet = documentPartnet;
                this.documentDate = documentDate;
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;
                DocumentListKey that = (DocumentListKey) o;
                return Objects.equals(documentPartnet, that.documentPartnet) &&
                        Objects.equals(documentDate, that.documentDate);
            }

            @Override
            public int hashCode() {
                return Objects.hash(documentPartnet, documentDate);
            }
        }
    }
}
