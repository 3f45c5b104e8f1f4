package si.quasara.blagajna.order.gui.edit;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSeparator;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.AdvantikModelConstants;
import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.gui.JFilter;
import si.quasara.blagajna.common.gui.JSelectField;
import si.quasara.blagajna.common.gui.OrganizationUnitComboBox;
import si.quasara.blagajna.common.workstation.DataLockingUtils;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.order.data.OrderStatus;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.data.SalesOrderType;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.order.gui.DocumentSummary;
import si.quasara.blagajna.order.gui.ExtendedDocumentSummary;
import si.quasara.blagajna.order.gui.selectors.JPartyField;
import si.quasara.blagajna.party.PartyFilter;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.blagajna.sale.dao.PaymentMethodDAO;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.blagajna.sale.data.SalesInterval;
import si.quasara.blagajna.sale.data.SalesIntervalManager;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.JMoneyField;
import si.quasara.common.gui.date.JDateIntervalTimeHideableChooser;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;
import si.quasara.common.gui.renderer.MgListCellRenderer;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.util.HqlUtils;
import si.quasara.common.i18n.Localized;

public abstract class DocumentFilterForm<INVOICE_OBJECT> extends JFilter<INVOICE_OBJECT> {

    public static final Logger LOG = Logger.getLogger(DocumentFilterForm.class);
    private JPanel advancedFilterPanel;

    private OrganizationUnitComboBox orgUnitComboBox;
    private JDateIntervalTimeHideableChooser dateIntervalChooser;
    private MgLabel issuedInLabel;
    private MgTextField searchStringField;
    private JSelectField paymentStatusSelectField;
    private JSelectField documentStatusSelectField;
    private JSelectField vatTypeSelectField;
    private JMoneyField fromMoneyField;
    private JMoneyField toMoneyField;
    private MgComboBox paymentMethodsComboBox;
    private MgComboBox documentTypeComboBox;
    private MgCheckBox dispatchesWithoutInvoicesCheckBox;
    private JPanel searchButtonsPanel;
    private JPanel mainPanel;
    private JPartyField purchaserField;
    private MgCheckBox onlyWithVatDateInDiffrenteMonthThanInvoiceCheckBox;
    private MgCheckBox withPaymentChangesOnlyCheckBox;
    private MgCheckBox onlyThoseOutsideSalesIntervalCheckBox;

    private MgComboBox invoiceTypeField;
    private MgCheckBox onlySpecialInvoicesCheckbox;
    private MgCheckBox onlyViesCheckBox;

    private boolean findInvoices;
    protected boolean selectOrderLines = false;
    protected Map<DocumentType, Map<Long, DocumentSummary>> typeToSummariesMap = new HashMap<>();

    public DocumentFilterForm(
            DocumentType documentType,
            boolean selectOrderLines,
            boolean showPaymentStatuses) {

        this(
                Collections.singletonList(documentType),
                selectOrderLines,
                showPaymentStatuses);
    }

    public DocumentFilterForm(
            List<DocumentType> documentTypes,
            boolean selectOrderLines,
            boolean showPaymentStatuses) {

        super(AdvantikModelConstants.MAX_QUERY_RESULTS);
        $$$setupUI$$$();

        add(mainPanel);
        this.selectOrderLines = selectOrderLines;
        initFilter(searchButtonsPanel, advancedFilterPanel);

        onlyViesCheckBox.setVisible(Party.defaultParty().isDrKonekt());
        paymentStatusSelectField.setVisible(showPaymentStatuses);

        orgUnitComboBox.setNullElementEnabled(true);
        orgUnitComboBox.setNullMeansAll(true);

        orgUnitComboBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                updateDateIntervalChooser();
            }
        });
        updateDateIntervalChooser();

        purchaserField.setFilter(PartyFilter.CUSTOMERS_ONLY);

        paymentMethodsComboBox.addItem(null);

        Session session = HibernateUtils.createSession();
        try {
            SalesInterval salesInterval =
                    SalesIntervalManager.getCurrentOrLastSalesInterval(session);

            if (salesInterval != null) {
                orgUnitComboBox.setOrganizationUnit(salesInterval.getOrganizationUnit());
                dateIntervalChooser.setDateTimeInterval(salesInterval.getDateInterval());

            } else {
                dateIntervalChooser.setPredefinedDateInterval(
                        JDateIntervalTimeHideableChooser.Interval.TODAY);
            }

            paymentMethodsComboBox.addItems(
                    User.currentUser().isHardcoded()
                            ? PaymentMethodDAO.getInstance(session).findAll()
                            : PaymentMethodDAO.getInstance(session).findNotDeleted());
        } finally {
            session.close();
        }

        if (selectOrderLines) {
            paymentMethodsComboBox.setSelectedItem(GlobalSettings.getInstance().getDefaultPaymentMethod());
        } else {
            paymentMethodsComboBox.setSelectedItem(null);
        }
        paymentMethodsComboBox.setRenderer(MgListCellRenderer.createNameRenderer());

        paymentStatusSelectField.setOptions(Arrays.asList(PaymentStatus.values()));
        documentStatusSelectField.setOptions(Arrays.asList(DocumentStatus.values()));
        vatTypeSelectField.setOptions(Arrays.asList(VatType.values()));

        documentTypeComboBox.addItem(null);
        documentTypeComboBox.setRenderer(MgListCellRenderer.createLocalizedRenderer());
        documentTypeComboBox.addItems(documentTypes);
        if (selectOrderLines) {
            dispatchesWithoutInvoicesCheckBox.setVisible(false);
        } else {
            documentTypeComboBox.addItem(DocumentType.ADVANCE_PAYMENT);
        }

        DocumentType defaultSelectedDocumentType = documentTypes.contains(DocumentType.INVOICE)
                ? DocumentType.INVOICE
                : documentTypes.iterator().next();

        documentTypeComboBox.setDefaultSelectedItem(defaultSelectedDocumentType);
        documentTypeComboBox.setSelectedItem(defaultSelectedDocumentType);

        documentTypeComboBox.setVisible(documentTypes.size() > 1);
        findInvoices =
                documentTypes.contains(DocumentType.INVOICE) ||
                        (documentTypes.size() == 1 && documentTypes.iterator().next() == null);

        invoiceTypeField.addItem(null);
        invoiceTypeField.addItem(DocumentType.InvoiceType.INVOICE);
        invoiceTypeField.addItem(DocumentType.InvoiceType.CREDIT_NOTE);
        invoiceTypeField.setRenderer(MgListCellRenderer.createLocalizedRenderer());

        paymentMethodsComboBox.setVisible(documentTypes.contains(DocumentType.INVOICE) ||
                documentTypes.contains(DocumentType.DISPATCH_DOCUMENT));

        paymentStatusSelectField.setVisible(documentTypes.contains(DocumentType.INVOICE));

        onlyWithVatDateInDiffrenteMonthThanInvoiceCheckBox.setVisible(
                documentTypes.contains(DocumentType.INVOICE));

        onlySpecialInvoicesCheckbox.setVisible(
                GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.FISCALISATION_AUT));

        withPaymentChangesOnlyCheckBox.setVisible(
                documentTypes.contains(DocumentType.INVOICE));

        documentTypeComboBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                enableAndUpdateDocumentComponents();
            }
        });
        enableAndUpdateDocumentComponents();
        resetSelectFields();

        dateIntervalChooser.setStorageKey(
                "DocumentFilterForm." + (documentTypes.size() > 1
                        ? null
                        : documentTypes.iterator().next()));

        if (!Party.isDefaultPartyNonFIscal()) { // Removing "Cancelled/Not Cancelled"
            documentStatusSelectField.setVisible(false);
            documentStatusSelectField.setSelectedOption(DocumentStatus.ALL);
        }
    }

    protected void findDocuments(
            Session session, List<DocumentSummary> documentList, DocumentType selectedType, Integer maxResults) {

        if ((selectedType == null || selectedType == DocumentType.INVOICE) && findInvoices) {
            findInvoices(session, documentList, maxResults);
        }

        if ((selectedType == null || selectedType == DocumentType.DISPATCH_DOCUMENT) &&
                isWithinLimit(documentList, maxResults)) {
            findDispatchDocuments(session, documentList, remainingResultSlots(documentList, maxResults));
        }
        if ((selectedType == null || selectedType == DocumentType.QUOTATION) &&
                isWithinLimit(documentList, maxResults)) {
            findQuotations(session, documentList, remainingResultSlots(documentList, maxResults));
        }
        if ((selectedType == DocumentType.ADVANCE_PAYMENT) &&
                isWithinLimit(documentList, maxResults)) {
            findAdvancePaymentDocuments(session, documentList, remainingResultSlots(documentList, maxResults));
        }
        if (selectedType != DocumentType.INVOICE &&
                selectedType != DocumentType.DISPATCH_DOCUMENT &&
                selectedType != DocumentType.QUOTATION &&
                (selectedType != DocumentType.ADVANCE_PAYMENT) &&
                isWithinLimit(documentList, maxResults)) {
            findSalesOrders(session, documentList, remainingResultSlots(documentList, maxResults));
        }
    }

    private Integer remainingResultSlots(List<DocumentSummary> documentList, Integer maxResults) {
        return maxResults == null ? null : (maxResults - documentList.size());
    }

    private boolean isWithinLimit(List<DocumentSummary> documentList, Integer maxResults) {
        return maxResults == null || documentList.size() < maxResults;
    }

    protected void findInvoices(Session session, List<DocumentSummary> list, Integer maxResults) {
        String paymentMethodCondition = "";
        if (getPaymentMethod() != null) {
            paymentMethodCondition =
                    "AND (SELECT coalesce(count(ape.paymentMethod.id), 0) FROM AcceptedPayment ape " +
                            "WHERE ape.invoice.id = i.id AND ape.paymentMethod != :paymentMethod) = 0 ";
        }

        Query query = session.createQuery(
                "SELECT " + newSummaryStatement() +
                        "(o.id, i.id, i.number, i.cancelled, i.documentTimestamp, " +
                        "o.discount, v.id, v.name, sa.name, p.party.id, p.name, dr.party.id, dr.name, " +
                        "o.comment, i.printCount) FROM Invoice i " +
                        "JOIN i.order o " +
                        "LEFT OUTER JOIN o.vendor v " +
                        "LEFT OUTER JOIN o.purchaser p " +
                        "LEFT OUTER JOIN o.deliveryReceiver dr " +
                        "LEFT OUTER JOIN o.salesAgent sa " +
                        createWhereExpression("i", "v", "p", "sa") + " " +
                        paymentMethodCondition +
                        getSalesIntervalCondition() +
                        "ORDER BY i.documentTimestamp, i.id, o.id");

        setQueryParameters(query, session);
        if (getPaymentMethod() != null) {
            query.setParameter("paymentMethod", getPaymentMethod());
        }
        if (maxResults != null) {
            query.setMaxResults(maxResults);
        }
        Iterator<DocumentSummary> iterator = query.iterate();
        Map<Long, DocumentSummary> map = new HashMap<>();
        while (iterator.hasNext()) {
            DocumentSummary invoiceSummary = iterator.next();
            invoiceSummary.setDocumentType(DocumentType.INVOICE);
            map.put(invoiceSummary.getDocumentId(), invoiceSummary);
            list.add(invoiceSummary);
        }
        typeToSummariesMap.put(DocumentType.INVOICE, map);
    }

    protected String getSalesIntervalCondition() {
        if (!onlyThoseOutsideSalesIntervalCheckBox.isSelected()) return "";
        return " AND i.salesIntervalId IS NULL ";
    }

    protected String getSpecialInvoiceTypeCondition() {
        if (!onlySpecialInvoicesCheckbox.isSelectedAndEnabled()) return "";
        return " AND i.specialInvoiceType IS NOT NULL ";
    }

    protected String newSummaryStatement() {
        return " new " + (selectOrderLines
                ? ExtendedDocumentSummary.class.getName()
                : DocumentSummary.class.getName());
    }

    protected void findDispatchDocuments(Session session, List<DocumentSummary> list, Integer maxResults) {

        Query query = session.createQuery(
                "SELECT DISTINCT " + newSummaryStatement() +
                        "(o.id, d.id, d.number, d.cancelled, d.documentTimestamp, " +
                        "o.discount, v.id, v.name, sa.name, p.party.id, p.name, dr.party.id, dr.name, o.comment, d.printCount" +
                        (selectOrderLines
                                ? ""
                                : ", d.grossTotal, d.netTotal, o.paidTotalAmount, d.grossTotal.currency, " +
                                "(SELECT aggr_concat_distinct(pm.name) FROM AcceptedPayment ape JOIN ape.paymentMethod pm " +
                                "WHERE ape.order = o), concat_func(sp.name, aggr_concat(asp.name)), has_valid_invoice(o.id)") +
                        ") FROM DispatchDocument d " +
                        "JOIN d.order o " +
                        "LEFT OUTER JOIN o.purchaser p " +
                        "LEFT OUTER JOIN o.deliveryReceiver dr " +
                        "LEFT OUTER JOIN o.salesAgent sa " +
                        "LEFT OUTER JOIN o.vendor v " +
                        "LEFT OUTER JOIN o.servicePoint sp " +
                        "LEFT OUTER JOIN o.additionalServicePoints asp " +
                        createWhereExpression(DocumentType.DISPATCH_DOCUMENT, "d", "v", "p", "sa") +
                        (dispatchesWithoutInvoicesCheckBox.isSelected()
                                ? createUninvoicedDispatchesCondition()
                                : "") + " " +
                        (getPaymentMethod() == null
                                ? ""
                                : "AND o IN (SELECT ap.order FROM AcceptedPayment ap " +
                                "WHERE ap.paymentMethod = :paymentMethod) ") +
                        "GROUP BY o.id, d.id, d.number, p.party.id, p.name, dr.party.id, dr.name, sp.name, sa.name, " +
                        "d.documentTimestamp, d.cancelled, " +
                        "    v.id, v.name, o.comment, o.discount, d.printCount, d.grossTotal, d.netTotal " +
                        "ORDER BY d.documentTimestamp, d.id, o.id");

        if (getPaymentMethod() != null) {
            query.setParameter("paymentMethod", getPaymentMethod());
        }
        addResults(list, maxResults, query, DocumentType.DISPATCH_DOCUMENT, session);
    }

    public static String createUninvoicedDispatchesCondition() {
        return " AND o.status != 'CLOSED' AND has_valid_invoice(o.id) = false " +
                "AND (o.groupOrder.id IS NULL OR has_valid_invoice(o.groupOrder.id) = false)";
    }

    protected void findQuotations(Session session, List<DocumentSummary> list, Integer maxResults) {

        Query query = session.createQuery(
                "SELECT " + newSummaryStatement() +
                        "(o.id, d.id, d.number, d.cancelled, d.documentTimestamp, " +
                        "o.discount, v.id, v.name, sa.name, p.party.id, p.name, dr.party.id, dr.name, o.comment, d.printCount" +
                        (selectOrderLines ?
                                ") " :
                                ", d.grossTotal, d.netTotal, o.paidTotalAmount, d.grossTotal.currency, " +
                                        "(SELECT aggr_concat_distinct(pm.name) FROM AcceptedPayment ape JOIN ape.paymentMethod pm WHERE ape.order = o), " +
                                        "concat_func(sp.name, aggr_concat(asp.name)), has_valid_invoice(o.id)) ") +
                        "FROM Quotation d " +
                        "JOIN d.order o " +
                        "LEFT OUTER JOIN o.purchaser p " +
                        "LEFT OUTER JOIN o.deliveryReceiver dr " +
                        "LEFT OUTER JOIN o.salesAgent sa " +
                        "LEFT OUTER JOIN o.vendor v " +
                        "LEFT OUTER JOIN o.servicePoint sp " +
                        "LEFT OUTER JOIN o.additionalServicePoints asp " +
                        createWhereExpression(DocumentType.QUOTATION, "d", "v", "p", "sa") +
                        " GROUP BY o.id, d.id, d.number, p.party.id, p.name, dr.party.id, dr.name, sp.name, sa.name, " +
                        "d.documentTimestamp, d.cancelled, v.id, v.name, " +
                        "o.comment, o.discount, d.printCount, d.grossTotal, d.netTotal");

        addResults(list, maxResults, query, DocumentType.QUOTATION, session);
    }

    protected void findAdvancePaymentDocuments(Session session, List<DocumentSummary> list, Integer maxResults) {
        Query query = session.createQuery(
                "SELECT " + newSummaryStatement() +
                        "(o.id, d.id, d.number, d.cancelled, d.documentTimestamp, " +
                        "o.discount, v.id, v.name, sa.name, p.party.id, p.name, dr.party.id, dr.name, o.comment, d.printCount," +
                        "d.grossTotal, d.netTotal, d.moneyPaid, (SELECT aggr_concat_distinct(pm.name) FROM AcceptedPayment ape " +
                        "JOIN ape.paymentMethod pm WHERE ape.advancePaymentDocument = d), " +
                        "concat_func(sp.name, aggr_concat(asp.name)), has_valid_invoice(o.id)) " +
                        "FROM AdvancePaymentDocument d " +
                        "JOIN d.order o " +
                        "LEFT OUTER JOIN o.purchaser p " +
                        "LEFT OUTER JOIN o.deliveryReceiver dr " +
                        "LEFT OUTER JOIN o.salesAgent sa " +
                        "LEFT OUTER JOIN o.vendor v " +
                        "LEFT OUTER JOIN o.servicePoint sp " +
                        "LEFT OUTER JOIN o.additionalServicePoints asp " +
                        createWhereExpression(DocumentType.ADVANCE_PAYMENT, "d", "v", "p", "sa") +
                        " GROUP BY o.id, d.id, d.number, p.party.id, p.name, dr.party.id, dr.name, sp.name, sa.name, " +
                        "d.documentTimestamp, d.cancelled, d.grossTotal, d.netTotal, d.moneyPaid, v.id, v.name, " +
                        "o.comment, o.discount, d.printCount");

        addResults(list, maxResults, query, DocumentType.ADVANCE_PAYMENT, session);
    }

    private Map<Long, DocumentSummary> addResults(
            List<DocumentSummary> list, Integer maxResults, Query query, DocumentType type, Session session) {

        if (maxResults != null) {
            query.setMaxResults(maxResults);
        }
        setQueryParameters(query, session);
        Map<Long, DocumentSummary> orderIdToSummaryMap = new HashMap<>();
        Iterator<DocumentSummary> iterator = query.iterate();
        Map<Long, DocumentSummary> map = new HashMap<>();
        while (iterator.hasNext()) {
            DocumentSummary documentSummary = iterator.next();
            documentSummary.setDocumentType(type);
            long docId = documentSummary.getDocumentId();
            list.add(documentSummary);
            map.put(docId, documentSummary);
            orderIdToSummaryMap.put(documentSummary.getOrderId(), documentSummary);
        }
        typeToSummariesMap.put(type, map);
        return orderIdToSummaryMap;
    }

    protected void findSalesOrders(Session session, List<DocumentSummary> list, Integer maxResults) {

        SalesOrderType salesOrderType = getSalesOrderType(getSelectedDocumentType());

        Query query = session.createQuery(
                "SELECT s.id, s.number, s.status, s.createdTimestamp, " +
                        "s.discount, v.id, v.name, sa.name, p.party.id, p.name, dr.party.id, dr.name, " +
                        "s.salesOrderType, s.comment " +
                        (selectOrderLines
                                ? ""
                                : ", s.grossTotal, s.netTotal, s.paidTotalAmount, s.grossTotal.currency, " +
                                "(SELECT aggr_concat_distinct(pm.name) FROM AcceptedPayment ape JOIN ape.paymentMethod pm " +
                                "WHERE ape.order = s), " +
                                " concat_func(sp.name, aggr_concat(asp.name)), has_valid_invoice(s.id)\n") +
                        "FROM " +
                        "SalesOrder s " +
                        "LEFT OUTER JOIN s.purchaser p " +
                        "LEFT OUTER JOIN s.deliveryReceiver dr " +
                        "LEFT OUTER JOIN s.salesAgent sa " +
                        "LEFT OUTER JOIN s.vendor v " +
                        "LEFT OUTER JOIN s.servicePoint sp " +
                        "LEFT OUTER JOIN s.additionalServicePoints asp " +
                        createWhereExpression(DocumentType.SALES_ORDER, "s", "v", "p", "sa") + " " +
                        (salesOrderType == null
                                ? "AND s.salesOrderType != 'SALE' "
                                : "AND s.salesOrderType = '" + salesOrderType.name() + "' ") +
                        "AND (s.salesOrderType <> 'CONSUMPTION' OR s.inventoryRevision IS NULL) " +
                        "GROUP BY s.id, s.number, s.status, s.createdTimestamp, s.discount, s.grossTotal, s.netTotal, " +
                        "v.id, v.name, sp.name, sa.name, p.party.id, p.name, dr.party.id, dr.name, " +
                        "s.salesOrderType, s.comment");

        if (maxResults != null) {
            query.setMaxResults(maxResults);
        }
        setQueryParameters(query, session);
        Map<Long, DocumentSummary> map = new HashMap<>();
        Iterator<Object[]> iterator = query.iterate();
        while (iterator.hasNext()) {
            Object[] row = iterator.next();
            int col = 0;
            Long orderId = (Long) row[col++];
            DocumentNumber orderNumber = (DocumentNumber) row[col++];
            OrderStatus orderStatus = (OrderStatus) row[col++];
            Date timestamp = (Date) row[col++];
            Discount discount = (Discount) row[col++];
            long vendorId = (Long) row[col++];
            String vendorName = (String) row[col++];
            String salesAgentName = (String) row[col++];
            Long purchaserId = (Long) row[col++];
            String purchaserName = (String) row[col++];
            Long deliveryReceiverPartyId = (Long) row[col++];
            String deliveryReceiverName = (String) row[col++];
            DocumentType type = SalesOrder.getDocumentType((SalesOrderType) row[col++]);
            String orderComment = (String) row[col++];

            assert col == 14;
            DocumentSummary summary;
            if (selectOrderLines) {
                summary = new ExtendedDocumentSummary(
                        orderId,
                        orderId,
                        orderNumber,
                        orderStatus == OrderStatus.CANCELLED,
                        timestamp,
                        discount,
                        vendorId,
                        vendorName,
                        salesAgentName,
                        purchaserId,
                        purchaserName,
                        deliveryReceiverPartyId,
                        deliveryReceiverName,
                        orderComment,
                        null);

            } else {

                Money grossTotal = (Money) row[col++];
                Money netTotal = (Money) row[col++];
                BigDecimal amountPaid = (BigDecimal) row[col++];
                Currency currency = (Currency) row[col++];
                String paymentMethods = (String) row[col++];
                String servicePoints = (String) row[col++];
                boolean hasValidInvoice = (Boolean) row[col++];

                summary = new DocumentSummary(
                        orderId,
                        orderId,
                        orderNumber,
                        orderStatus == OrderStatus.CANCELLED,
                        timestamp,
                        discount,
                        vendorId,
                        vendorName,
                        salesAgentName,
                        purchaserId,
                        purchaserName,
                        deliveryReceiverPartyId,
                        deliveryReceiverName,
                        orderComment,
                        null,
                        grossTotal,
                        netTotal,
                        amountPaid,
                        currency,
                        paymentMethods,
                        servicePoints,
                        hasValidInvoice);
            }
            summary.setDocumentType(type);
            map.put(orderId, summary);
            list.add(summary);
        }
        typeToSummariesMap.put(DocumentType.SALES_ORDER, map);
    }

    protected Set<Long> getDocumentIds(DocumentType documentType) {
        if (typeToSummariesMap.containsKey(documentType)) {
            return typeToSummariesMap.get(documentType).keySet();
        } else {
            return new HashSet<>();
        }
    }

    private SalesOrderType getSalesOrderType(DocumentType documentType) {
        if (documentType == null) return null;
        switch (documentType) {
            case CONSUMPTION:
                return SalesOrderType.CONSUMPTION;

            case INTERNAL_CONSUMPTION:
                return SalesOrderType.INTERNAL_CONSUMPTION;

            case REPRESENTATION:
                return SalesOrderType.REPRESENTATION;

            case WRITE_OFF:
                return SalesOrderType.WRITE_OFF;
        }
        return null;
    }

    protected String createWhereExpression(
            String document,
            String vendorPartySummary,
            String purchaserPartySummary,
            String salesAgentPartySummary) {

        return createWhereExpression(
                DocumentType.INVOICE, document, vendorPartySummary, purchaserPartySummary, salesAgentPartySummary);
    }

    protected String createWhereExpression(
            DocumentType type,
            String document,
            String vendorPartySummary,
            String purchaserPartySummary,
            String salesAgentPartySummary) {

        boolean isInvoice = type == DocumentType.INVOICE;
        boolean isSalesOrder = type == DocumentType.SALES_ORDER;
        boolean isDispatchDocument = type == DocumentType.DISPATCH_DOCUMENT;
        boolean isReceiptDocument = type == DocumentType.RECEIPT_DOCUMENT;
        boolean isQuotation = type == DocumentType.QUOTATION;
        boolean isAdvancePaymentDocument = type == DocumentType.ADVANCE_PAYMENT;

        String searchString = getSearchString();
        List<String> searchFields = new ArrayList<String>();

        searchFields.add(document + ".number");
        if (DocumentNumber.isValidDocumentNumber(searchString)) {
            LOG.info("Searching only by document number.");
        } else {
            LOG.info("Searching by all fields.");

            searchFields.add(!isInvoice ? null : "o.comment");
            searchFields.add((isDispatchDocument || isReceiptDocument || isQuotation || isAdvancePaymentDocument)
                    ? null
                    : document + ".comment");
            searchFields.add(purchaserPartySummary == null ? null : purchaserPartySummary + ".name");
            searchFields.add(salesAgentPartySummary == null ? null : salesAgentPartySummary + ".name");
            searchFields.add(vendorPartySummary == null ? null : vendorPartySummary + ".name");
        }

        return "WHERE 1=1 " +
                (getOrganizationUnit() == null
                        ? ""
                        : "AND " + vendorPartySummary + ".party = :organizationUnit ") +
                DateTimeInterval.Hql.createDateIntervalCondition(
                        "AND",
                        getDateInterval(),
                        document +
                                (type == DocumentType.SALES_ORDER
                                        ? ".createdTimestamp"
                                        : ".documentTimestamp")) + " " +
                (getDocumentStatus() == DocumentStatus.CANCELLED
                        ? "AND " + document + (isSalesOrder
                        ? ".status = 'CANCELLED' "
                        : ".cancelled = true ")
                        : "") +
                (getDocumentStatus() == DocumentStatus.NOT_CANCELLED
                        ? "AND " + document + (isSalesOrder
                        ? ".status != 'CANCELLED' "
                        : ".cancelled = false AND o.status <> 'CANCELLED' ")
                        : "") +
                (purchaserField.isPartySelected()
                        ? "AND " + purchaserPartySummary + ".party = :purchaser "
                        : "") +
                (isInvoice && getVatType() == VatType.VAT_INVOICE
                        ? "AND " + document + ".vatInvoice = true "
                        : "") +
                (isInvoice && getVatType() == VatType.ORDINARY_INVOICE
                        ? "AND " + document + ".vatInvoice = false "
                        : "") +
                (isInvoice && getInvoiceType() == DocumentType.InvoiceType.INVOICE
                        ? "AND " + getDocumentGrossTotalStatement(type, document) + " >= 0 "
                        : "") +
                (isInvoice && getInvoiceType() == DocumentType.InvoiceType.CREDIT_NOTE
                        ? "AND " + getDocumentGrossTotalStatement(type, document) + " < 0 "
                        : "") +
                (getFromMoneyAmount() == null
                        ? ""
                        : "AND " + getDocumentGrossTotalStatement(type, document) + " >= " + getFromMoneyAmount() + " ") +
                (getToMoneyAmount() == null
                        ? ""
                        : "AND " + getDocumentGrossTotalStatement(type, document) + " <= " + getToMoneyAmount() + " ") +
                HqlUtils.createSearchStringCondition("AND", searchString, searchFields);
    }

    private String transformInvoiceNumberSearchString(String searchString) {
        String[] parts = searchString.split("-");
        return "-" + parts[1] + "-" + parts[2];
    }

    private String getDocumentGrossTotalStatement(DocumentType type, String document) {

        if (type == DocumentType.INVOICE) return document + ".grossTotal.amount";
        if (type == DocumentType.ADVANCE_PAYMENT) return document + ".moneyPaid.amount";
        if (type == DocumentType.QUOTATION) return document + ".grossTotal.amount";
        else
            return documentGrossTotalAmount(document);
    }

    protected String documentGrossTotalAmount(String document) {
        return document + ".grossTotal.amount";
    }

    protected void setQueryParameters(Query query, Session session) {
        if (getOrganizationUnit() != null) {
            query.setParameter("organizationUnit", getOrganizationUnit());
        }
        if (purchaserField.isPartySelected()) {
            query.setParameter("purchaser", purchaserField.getParty(session));
        }
        HqlUtils.setSearchStringQueryParameters(query, getSearchString());
        if (getDateInterval() != null) {
            DateTimeInterval.Hql.setQueryParameters(query, getDateInterval());
        }
    }

    protected void updateDateInterval(Session session) {
        DateTimeInterval dateInterval =
                DataLockingUtils.getAllowedDateInterval(
                        this,
                        session,
                        getOrganizationUnit(),
                        getDateInterval());

        if (dateInterval != null) {
            setDateInterval(dateInterval);
        }
    }

    public void setInvoiceType(DocumentType.InvoiceType invoiceType) {
        invoiceTypeField.setSelectedItem(invoiceType, false);
    }

    public DocumentType.InvoiceType getInvoiceType() {
        return (DocumentType.InvoiceType) invoiceTypeField.getSelectedItem();
    }


    /**
     * Method generated by IntelliJ IDEA GUI Designer
     * >>> IMPORTANT!! <<<
     * DO NOT edit this method OR call it in your code!
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(2, 5, new Insets(0, 0, 0, 0), -1, -1));
        advancedFilterPanel = new JPanel();
        advancedFilterPanel.setLayout(new GridLayoutManager(12, 2, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(advancedFilterPanel, new GridConstraints(1, 0, 1, 5, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        final MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("Document type:");
        mgLabel1.setZz_i18n("DocumentFilterForm.DocumentTypeLabel");
        advancedFilterPanel.add(mgLabel1, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel2 = new MgLabel();
        mgLabel2.setText("Status:");
        mgLabel2.setZz_i18n("DocumentFilterForm.StatusLabel");
        advancedFilterPanel.add(mgLabel2, new GridConstraints(11, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        documentStatusSelectField = new JSelectField();
        documentStatusSelectField.setVerticalLayout(false);
        advancedFilterPanel.add(documentStatusSelectField, new GridConstraints(11, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
        advancedFilterPanel.add(panel1, new GridConstraints(8, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
        paymentMethodsComboBox = new MgComboBox();
        panel1.add(paymentMethodsComboBox, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        paymentStatusSelectField = new JSelectField();
        paymentStatusSelectField.setVerticalLayout(false);
        panel1.add(paymentStatusSelectField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new GridLayoutManager(1, 4, new Insets(0, 0, 0, 0), -1, -1));
        advancedFilterPanel.add(panel2, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
        dispatchesWithoutInvoicesCheckBox = new MgCheckBox();
        dispatchesWithoutInvoicesCheckBox.setText("only those without an invoice");
        dispatchesWithoutInvoicesCheckBox.setZz_i18n("DocumentFilterForm.DispatchesWithoutInvoicesLabel");
        panel2.add(dispatchesWithoutInvoicesCheckBox, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        vatTypeSelectField = new JSelectField();
        vatTypeSelectField.setVerticalLayout(false);
        panel2.add(vatTypeSelectField, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        documentTypeComboBox = new MgComboBox();
        panel2.add(documentTypeComboBox, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        onlyWithVatDateInDiffrenteMonthThanInvoiceCheckBox = new MgCheckBox();
        onlyWithVatDateInDiffrenteMonthThanInvoiceCheckBox.setText("only those vith vat date in different month than invoice");
        onlyWithVatDateInDiffrenteMonthThanInvoiceCheckBox.setZz_i18n("DocumentFilterForm.OnlyWithVatDateInDiffrenteMonthThanInvoice");
        panel2.add(onlyWithVatDateInDiffrenteMonthThanInvoiceCheckBox, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel3 = new MgLabel();
        mgLabel3.setText("Payment method:");
        mgLabel3.setZz_i18n("DocumentFilterForm.PaymentMethodLabel");
        advancedFilterPanel.add(mgLabel3, new GridConstraints(8, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        issuedInLabel = new MgLabel();
        issuedInLabel.setText("Issued in:");
        issuedInLabel.setZz_i18n("DocumentFilterForm.IssuedInLabel");
        advancedFilterPanel.add(issuedInLabel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        orgUnitComboBox = new OrganizationUnitComboBox();
        advancedFilterPanel.add(orgUnitComboBox, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        purchaserField = new JPartyField();
        purchaserField.setSpecialOptionsEnabled(false);
        advancedFilterPanel.add(purchaserField, new GridConstraints(9, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        final MgLabel mgLabel4 = new MgLabel();
        mgLabel4.setText("Purchaser:");
        mgLabel4.setZz_i18n("DocumentFilterForm.PurchaserLabel");
        advancedFilterPanel.add(mgLabel4, new GridConstraints(9, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel5 = new MgLabel();
        mgLabel5.setText("Gross total between:");
        mgLabel5.setZz_i18n("DocumentFilterForm.GrossTotalBetweenLabel");
        advancedFilterPanel.add(mgLabel5, new GridConstraints(10, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel3 = new JPanel();
        panel3.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1));
        advancedFilterPanel.add(panel3, new GridConstraints(10, 1, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        fromMoneyField = new JMoneyField();
        panel3.add(fromMoneyField, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        toMoneyField = new JMoneyField();
        panel3.add(toMoneyField, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel6 = new MgLabel();
        mgLabel6.setText("and");
        mgLabel6.setZz_i18n("DocumentFilterForm.AndLabel");
        panel3.add(mgLabel6, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        withPaymentChangesOnlyCheckBox = new MgCheckBox();
        withPaymentChangesOnlyCheckBox.setText("only those with payment changes");
        withPaymentChangesOnlyCheckBox.setZz_i18n("DocumentFilterForm.WithPaymentChangesOnlyLabel");
        advancedFilterPanel.add(withPaymentChangesOnlyCheckBox, new GridConstraints(5, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JSeparator separator1 = new JSeparator();
        advancedFilterPanel.add(separator1, new GridConstraints(0, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        onlyThoseOutsideSalesIntervalCheckBox = new MgCheckBox();
        onlyThoseOutsideSalesIntervalCheckBox.setText("only those outside sales interval");
        onlyThoseOutsideSalesIntervalCheckBox.setZz_i18n("DocumentFilterForm.OnlyThoseOutsideSalesIntervalLabel");
        advancedFilterPanel.add(onlyThoseOutsideSalesIntervalCheckBox, new GridConstraints(6, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel7 = new MgLabel();
        mgLabel7.setText("Invoice type:");
        mgLabel7.setZz_i18n("DocumentFilterForm.InvoiceTypeLabel");
        advancedFilterPanel.add(mgLabel7, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        invoiceTypeField = new MgComboBox();
        advancedFilterPanel.add(invoiceTypeField, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        onlySpecialInvoicesCheckbox = new MgCheckBox();
        onlySpecialInvoicesCheckbox.setText("only special invoice types");
        onlySpecialInvoicesCheckbox.setZz_i18n("DocumentFilterForm.OnlySpecialInvoiceTypesCheckbox");
        advancedFilterPanel.add(onlySpecialInvoicesCheckbox, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        onlyViesCheckBox = new MgCheckBox();
        onlyViesCheckBox.setText("samo VIES ra\u010dune");
        advancedFilterPanel.add(onlyViesCheckBox, new GridConstraints(7, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel8 = new MgLabel();
        mgLabel8.setText("Query:");
        mgLabel8.setZz_i18n("DocumentFilterForm.QueryLabel");
        mainPanel.add(mgLabel8, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        searchStringField = new MgTextField();
        searchStringField.setColumns(20);
        mainPanel.add(searchStringField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_NORTH, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, new Dimension(80, -1), new Dimension(150, -1), null, 0, false));
        final MgLabel mgLabel9 = new MgLabel();
        mgLabel9.setText("Created between:");
        mgLabel9.setZz_i18n("DocumentFilterForm.CreatedBetweenLabel");
        mainPanel.add(mgLabel9, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        dateIntervalChooser = new JDateIntervalTimeHideableChooser();
        mainPanel.add(dateIntervalChooser, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        searchButtonsPanel = new JPanel();
        searchButtonsPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(searchButtonsPanel, new GridConstraints(0, 4, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        mgLabel1.setLabelFor(documentTypeComboBox);
        mgLabel2.setLabelFor(documentStatusSelectField);
        mgLabel3.setLabelFor(paymentMethodsComboBox);
        issuedInLabel.setLabelFor(orgUnitComboBox);
        mgLabel7.setLabelFor(invoiceTypeField);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }

    public static enum PaymentStatus implements Localized {
        ALL,
        NOT_PAID,
        OVERPAID;

        @Override
        public String toLocalizedString() {
            return I18n.i18n("DocumentFilterForm.PaymentStatus." + name());
        }

        @Override
        public String toString() {
            return toLocalizedString();
        }

        public String toOriginalString() {
            return super.toString();
        }
    }

    public static enum DocumentStatus implements Localized {
        ALL,
        CANCELLED,
        NOT_CANCELLED;

        @Override
        public String toLocalizedString() {
            return I18n.i18n("DocumentFilterForm.DocumentStatus." + name());
        }

        @Override
        public String toString() {
            return toLocalizedString();
        }

        public String toOriginalString() {
            return super.toString();
        }
    }

    public static enum VatType implements Localized {
        ALL,
        ORDINARY_INVOICE,
        VAT_INVOICE;

        @Override
        public String toLocalizedString() {
            return I18n.i18n("DocumentFilterForm.VatType." + name());
        }

        @Override
        public String toString() {
            return toLocalizedString();
        }

        public String toOriginalString() {
            return super.toString();
        }
    }

    private void enableAndUpdateDocumentComponents() {
        boolean invoicesSelected = documentTypeComboBox.getSelectedItem() == DocumentType.INVOICE;
        boolean dispatchDocumentsSelected = documentTypeComboBox.getSelectedItem() == DocumentType.DISPATCH_DOCUMENT;

        paymentMethodsComboBox.setEnabled(invoicesSelected || dispatchDocumentsSelected);
        onlyThoseOutsideSalesIntervalCheckBox.setEnabled(invoicesSelected);
        MgWidgetUtils.enableOrDisableLabels(paymentMethodsComboBox);
        paymentStatusSelectField.setEnabled(invoicesSelected);
        vatTypeSelectField.setVisible(invoicesSelected);

        if (!invoicesSelected) {
            paymentMethodsComboBox.setSelectedItem(null);
            paymentStatusSelectField.setSelectedOption(PaymentStatus.ALL);
            vatTypeSelectField.setSelectedOption(VatType.ALL);
            onlyThoseOutsideSalesIntervalCheckBox.setSelected(false);
        }
        dispatchesWithoutInvoicesCheckBox.setVisible(dispatchDocumentsSelected);
        invoiceTypeField.setVisible(invoicesSelected);
    }

    private void updateDateIntervalChooser() {
        dateIntervalChooser.setOrganizationUnit(getOrganizationUnit());
    }

    public Party getOrganizationUnit() {
        return orgUnitComboBox.getOrganizationUnit();
    }

    public DateTimeInterval getDateInterval() {
        return dateIntervalChooser.getDateTimeInterval();
    }

    public void setDateInterval(DateTimeInterval dateInterval) {
        dateIntervalChooser.setDateTimeInterval(dateInterval);
    }

    public String getSearchString() {
        String searchString = searchStringField.getText();
        if (Party.isDefaultPartyInSlovenia() && searchString.trim().matches("^\\w+-\\d+-\\d+$")) {
            return transformInvoiceNumberSearchString(searchString);
        }
        return searchString;
    }

    public PaymentStatus getPaymentStatus() {
        return (PaymentStatus) paymentStatusSelectField.getSelectedOption();
    }

    public DocumentStatus getDocumentStatus() {
        return (DocumentStatus) documentStatusSelectField.getSelectedOption();
    }

    public VatType getVatType() {
        return (VatType) vatTypeSelectField.getSelectedOption();
    }

    public BigDecimal getFromMoneyAmount() {
        return fromMoneyField.getMoney() == null ? null : fromMoneyField.getMoney().getAmount();
    }

    public BigDecimal getToMoneyAmount() {
        return toMoneyField.getMoney() == null ? null : toMoneyField.getMoney().getAmount();
    }

    protected void clearFilter() {
        dateIntervalChooser.reset();
        orgUnitComboBox.reset();
        paymentMethodsComboBox.reset();
        documentTypeComboBox.reset();
        fromMoneyField.reset();
        toMoneyField.reset();
        resetSelectFields();
    }

    private void resetSelectFields() {
        paymentStatusSelectField.setSelectedOption(PaymentStatus.ALL);
        documentStatusSelectField.setSelectedOption(DocumentStatus.ALL);
        vatTypeSelectField.setSelectedOption(VatType.ALL);
    }

    public PaymentMethod getPaymentMethod() {
        return getMode() == FilterMode.SIMPLE ? null : (PaymentMethod) paymentMethodsComboBox.getSelectedItem();
    }

    public DocumentType getSelectedDocumentType() {
        return (DocumentType) documentTypeComboBox.getSelectedItem();
    }

    public void setOnlyShowUninvoicedDispatchDocuments(boolean onlyShowUninvoicedDispatchDocuments) {
        dispatchesWithoutInvoicesCheckBox.setSelected(onlyShowUninvoicedDispatchDocuments);
    }

    public void setOnlyShowNotCancelledDocuments() {
        documentStatusSelectField.setSelectedOption(DocumentStatus.NOT_CANCELLED);
    }

    public boolean isOnlyShowUninvoicedDispatchDocuments() {
        return dispatchesWithoutInvoicesCheckBox.isSelected();
    }

    public MgCheckBox getDispatchesWithoutInvoicesCheckBox() {
        return dispatchesWithoutInvoicesCheckBox;
    }

    public boolean isOnlyShowThoseWithVatDateInDifferenteDifferentMonth() {
        return onlyWithVatDateInDiffrenteMonthThanInvoiceCheckBox.isSelected();
    }

    public boolean isWithPaymentChangesOnly() {
        return withPaymentChangesOnlyCheckBox.isSelected();
    }

    public boolean isOnlyVies() {
        return onlyViesCheckBox.isSelected();
    }
}
