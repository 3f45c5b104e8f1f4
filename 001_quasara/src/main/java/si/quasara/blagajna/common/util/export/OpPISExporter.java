/*
 * Turns sales documents (invoices or dispatch documents) from a data source over a date interval
 * into delivery-note documents and sends them to the Opal service in one request. Each summary
 * becomes a DocumentBK whose items come from its product summaries. The inner DocumentList merges
 * documents with the same partner code and day, and it records which source ids were folded into
 * which sender id. A result code other than "0" removes every id merged under that sender id from
 * the processed-documents callback, and the result's messages are joined into one text for the
 * message handler.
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
import si.quasara.blagajna.product.data.HardcodedProductsManager;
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

    public OpPISExporter(OpPISExportSettings oppisExportSettings, Session session, ExportDataType dataType, DateTimeInterval dateInterval, Set<Party> orgUnits, ProcessedDocumentsCallback processedDocumentsCallback) {
        super(oppisExportSettings, dataType, session, null, dateInterval, orgUnits, processedDocumentsCallback);
    }

    /**
     * Both fields stay null until handleSalesDocuments fills them from the data source, and
     * CreateDeliveryNoteDocument reads them, so documents can only be built after that step.
     */
    private TaxTypeMapper taxTypeMapper;
    private Map<Long, ProductType> idToProductTypeMap;

    /**
     * Only INVOICES and DISPATCH_DOCUMENTS are accepted; any other type throws
     * IllegalArgumentException before a data source is created.
     */
    public void export(ExportDataSourceMessageHandler messageHandler) {
        if (dataType.equals(ExportDataType.INVOICES) || dataType.equals(ExportDataType.DISPATCH_DOCUMENTS)) {
            handleSalesDocuments(messageHandler);
        } else {
            throw new IllegalArgumentException("Export type " + dataType + "is not supported in OpPIS export.");
        }
    }


    private void handleSalesDocuments(ExportDataSourceMessageHandler messageHandler) {
        ExportAdvantikSalesDocumentDataSource dataSource = getDataSource();

        // The list call registers the listed document ids with the callback through
        // addProcessedDocumentIds; ids of rejected documents are removed again below, so what
        // stays marked is what the service accepted.
        List<ExportSalesDocumentSummary> dispatchDocumentSummaries = dataSource.list(dateInterval, messageHandler, processedInvoicesCallback::addProcessedDocumentIds);

        // With no summaries nothing is sent and the mapper fields are left as they were.
        if (dispatchDocumentSummaries.isEmpty()) {
            return;
        }

        DocumentList opalDocumentList = new DocumentList();
        taxTypeMapper = dataSource.getTaxTypeMapper();
        idToProductTypeMap = dataSource.getIdToProductTypeMap();

        // Each summary is converted first and then grouped, so two summaries with the same partner
        // and date leave as one outgoing document.
        for (ExportSalesDocumentSummary dispatchDocumentSummary : dispatchDocumentSummaries) {
            opalDocumentList.addDocument(CreateDeliveryNoteDocument(dispatchDocumentSummary));
        }

        try {
            // Any exception while sending or while reading the results is logged and rethrown as a
            // UserException with a fixed text, so ids of documents whose result was never read
            // stay registered with the callback.
            DocumentBKResponseResult[] documentResponseResults = sendDocuments(opalDocumentList.getDocuments());

            String responseMessages = "";

            for (DocumentBKResponseResult documentResponseResult : documentResponseResults) {
                LOG.info("SenderId: " + documentResponseResult.getSenderId() + " Result:" + documentResponseResult.getResult());

                // Only a result of exactly "0" counts as accepted; every other value is handled as
                // a rejection.
                if (!documentResponseResult.getResult().equals("0")) {
                    boolean messageTextOk = false;

                    // A merged document's sender id stands for all the source ids folded into it:
                    // if documents 11 and 12 were merged under "11" and "11" fails, both 11 and 12
                    // are removed.
                    for (Long senderId : opalDocumentList.getMergedIds(documentResponseResult.getSenderId())) {
                        processedInvoicesCallback.removeProcessedDocumentId(senderId);
                    }
                    // Errors, warnings and infos are each logged and appended with their own
                    // prefix; if a failed result carries none of the three, a single unknown-error
                    // line is added instead.
                    if (documentResponseResult.getMessages().getErrors().length != 0) {
                        for (ResponseMessage responseMessage : documentResponseResult.getMessages().getErrors()) {
                            LOG.error("SenderId: " + documentResponseResult.getSenderId() + " Error:" + responseMessage.getMessage());
                            responseMessages += "\nNapaka: " + responseMessage.getMessage();
                        }
                        messageTextOk = true;
                    }
                    if (documentResponseResult.getMessages().getWarnings().length != 0) {
                        for (ResponseMessage responseMessage : documentResponseResult.getMessages().getWarnings()) {
                            LOG.warn("SenderId: " + documentResponseResult.getSenderId() + " Warning:" + responseMessage.getMessage());
                            responseMessages += "\nOpozorilo: " + responseMessage.getMessage();
                        }
                        messageTextOk = true;
                    }
                    if (documentResponseResult.getMessages().getInfos().length != 0) {
                        for (ResponseMessage responseMessage : documentResponseResult.getMessages().getInfos()) {
                            LOG.info("SenderId: " + documentResponseResult.getSenderId() + " Info:" + responseMessage.getMessage());
                            responseMessages += "\nObvestilo: " + responseMessage.getMessage();
                        }
                        messageTextOk = true;
                    }
                    if (!messageTextOk) {
                        LOG.info("SenderId: " + documentResponseResult.getSenderId() + " Neznana napaka");
                        responseMessages += "\nNapaka: neznana";
                    }
                }
            }
            // The handler is called only when at least one failed result added text.
            if (!StringUtils.isEmptyOrNull(responseMessages))
                messageHandler.handleMessage(responseMessages);

        } catch (Exception e) {
            LOG.error("Napaka pri pošiljanju!", e);
            throw new UserException("Napaka pri pošiljanju!");
        }
    }


    /**
     * The sender id is the summary id as text, and an empty or null purchaser code falls back to
     * the NULL_PURCHASER_CODE_VALUE setting. The date is truncated to the day, so merging groups
     * documents by calendar day.
     */
    private DocumentBK CreateDeliveryNoteDocument(ExportSalesDocumentSummary dispatchDocumentSummary) {
        DocumentBK document = new DocumentBK(dispatchDocumentSummary.getId().toString());

        document.setPartner(new DocumentPartner(StringUtils.isEmptyOrNull(dispatchDocumentSummary.getPurchaserCode()) ?
                getSetting(ExportSetting.NULL_PURCHASER_CODE_VALUE) : dispatchDocumentSummary.getPurchaserCode()));
        document.setDocumentDate(DateUtils.truncToDate(dispatchDocumentSummary.getDocumentTimestamp()));

        // Each entry maps a key (product type, tax type, total price) to a quantity. The unit
        // price is total price divided by quantity, at 2 decimals rounded HALF_UP, and it is zero
        // when the quantity is zero, which avoids dividing by zero; for example, 10.00 over
        // quantity 3 gives 3.33.
        for (Map.Entry<ExportSalesDocumentSummary.ProductMapKey, BigDecimal> productSummaryEntry : dispatchDocumentSummary.getProductSummaries().entrySet()) {
            ProductType productType = idToProductTypeMap.get(productSummaryEntry.getKey().getProductTypeId());
            // Hardcoded product types use the export code from HardcodedProductsManager; all
            // others use their own code.
            String productTypeCode = productType.isHardcoded() ? HardcodedProductsManager.get(productType).getExportcode() : productType.getCode();

            // A type without a code is either sent under the string setting mapped from its tax
            // type or, if it has components, split into one item per component.
            if (StringUtils.isEmptyOrNull(productTypeCode)) {
                Set<Map.Entry<ProductType, Quantity>> components = productType.getComponentQuantitiesMap().entrySet();

                if (components.isEmpty()) {
                    AddDocumentItem(document,
                            exportSettings.getStringSettingValue(taxTypeMapper.get(productSummaryEntry.getKey().getTaxTypeId()), dataType),
                            productSummaryEntry.getValue(),
                            productSummaryEntry.getValue().compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO :
                                    productSummaryEntry.getKey().getPrice().divide(productSummaryEntry.getValue(), 2, BigDecimal.ROUND_HALF_UP));
                } else {
                    // Each component's quantity is the summary quantity times the component
                    // amount. With several components the price is first split evenly by their
                    // count: price 12.00, quantity 2 and two components of amount 3 give
                    // 12/2=6.00, then /2=3.00, then /3=1.00 per unit, with quantity 6 each. A
                    // component without a code falls back to the tax-type setting string.
                    for (Map.Entry<ProductType, Quantity> componentEntry : components) {
                        AddDocumentItem(document,
                                StringUtils.isEmptyOrNull(componentEntry.getKey().getCode()) ? exportSettings.getStringSettingValue(taxTypeMapper.get(productSummaryEntry.getKey().getTaxTypeId()), dataType) : componentEntry.getKey().getCode(),
                                productSummaryEntry.getValue().multiply(componentEntry.getValue().getAmount()),
                                productSummaryEntry.getValue().compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO :
                                components.size() == 1 ?
                                        productSummaryEntry.getKey().getPrice().divide(productSummaryEntry.getValue(), 2, BigDecimal.ROUND_HALF_UP).divide(componentEntry.getValue().getAmount(), 2, RoundingMode.HALF_UP) :
                                        productSummaryEntry.getKey().getPrice().divide(new BigDecimal(components.size()), 2, BigDecimal.ROUND_HALF_UP).divide(productSummaryEntry.getValue(), 2, BigDecimal.ROUND_HALF_UP).divide(componentEntry.getValue().getAmount(), 2, RoundingMode.HALF_UP));
                    }
                }
            } else {
                AddDocumentItem(document, productTypeCode, productSummaryEntry.getValue(), productSummaryEntry.getValue().compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO :
                        productSummaryEntry.getKey().getPrice().divide(productSummaryEntry.getValue(), 2, BigDecimal.ROUND_HALF_UP));
            }
        }
        return document;
    }

    /**
     * Items match when they share the code and have an equal price by compareTo, so 1.0 and 1.00
     * match; a match has the quantity added, otherwise a new item is appended to the document's
     * item list.
     */
    private void AddDocumentItem(DocumentBK document, String productCode, BigDecimal quantity, BigDecimal price) {
        for (DocumentItem item : document.getItems()) {
            if (item.getIdentCode().equals(productCode) && item.getPrice().compareTo(price) == 0) {
                item.setQuantity(item.getQuantity().add(quantity));
                return;
            }
        }
        document.getItems().add(new DocumentItem(productCode, quantity, price));
    }

    /**
     * A new data source is built on each call, and the setting for excluding already exported
     * documents is read for the current data type.
     */
    private @NotNull ExportAdvantikSalesDocumentDataSource getDataSource() {
        ExportAdvantikSalesDocumentDataSource dataSource = new ExportAdvantikSalesDocumentDataSource(session, dataType);
        dataSource.setExcludeAlreadyExported(exportSettings.getBooleanSettingValue(ExportSetting.EXCLUDE_ALREADY_EXPORTED_INVOICES, dataType));

        return dataSource;
    }

    /**
     * Results are matched back to documents only through their sender id, not by position.
     */
    private DocumentBKResponseResult[] sendDocuments(List<DocumentBK> documents) {
        return OpalServiceProvider.getClient().sendInternalDeliveryNotes(new DocumentBKRequest(documents));

    }

    /**
     * documentMap holds one document per partner code and date. mergedIds maps the sender id of
     * the first document in a group to all source ids merged into it, and it has no entry for
     * documents that were never merged.
     */
    private class DocumentList {
        private Map<DocumentListKey, DocumentBK> documentMap = new HashMap<>();
        private Map<String, Set<Long>> mergedIds = new HashMap<>();

        void addDocument(DocumentBK document) {
            DocumentListKey documentListKey = new DocumentListKey(document.getPartner().getCode(), document.getDocumentDate());
            // The first document for a key is stored as it is, and later ones are merged into it,
            // so the group keeps the first document's sender id.
            documentMap.put(documentListKey, documentMap.containsKey(documentListKey) ? mergeDocument(documentMap.get(documentListKey), document) : document);
        }

        public List<DocumentBK> getDocuments() {
            return new ArrayList<>(documentMap.values());
        }

        /**
         * For a sender id that was never merged, this returns a new set holding only its numeric
         * value.
         */
        public Set<Long> getMergedIds(String senderId) {
            if (mergedIds.containsKey(senderId)) {
                return mergedIds.get(senderId);
            } else return new HashSet<>(Arrays.asList(Long.valueOf(senderId)));
        }

        /**
         * This records the merged id, then folds the items into the kept document, which is
         * changed in place. Unmatched items are collected and added after the loops, so the list
         * being iterated is not changed during iteration.
         */
        private DocumentBK mergeDocument(DocumentBK document, DocumentBK mergeDocument) {
            if (mergedIds.containsKey(document.getSenderId())) {
                mergedIds.get(document.getSenderId()).add(Long.valueOf(mergeDocument.getSenderId()));
            } else
                mergedIds.put(document.getSenderId(), new HashSet<>(Arrays.asList(Long.valueOf(document.getSenderId()), Long.valueOf(mergeDocument.getSenderId()))));


            Set<DocumentItem> notFoundItems = new HashSet<>(mergeDocument.getItems());
            for (DocumentItem mergeItem : mergeDocument.getItems()) {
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
         * Equality and hash both use the partner code and the date through Objects, so null values
         * still compare, and the key works in the HashMap.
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
                return Objects.equals(documentPartnet, that.documentPartnet) && Objects.equals(documentDate, that.documentDate);
            }

            @Override
            public int hashCode() {
                return Objects.hash(documentPartnet, documentDate);
            }
        }
    }
}
