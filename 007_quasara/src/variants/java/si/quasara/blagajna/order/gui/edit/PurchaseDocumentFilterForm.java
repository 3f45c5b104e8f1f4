package si.quasara.blagajna.order.gui.edit;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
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

import si.quasara.blagajna.common.gui.JFilter;
import si.quasara.blagajna.common.gui.JSelectField;
import si.quasara.blagajna.common.gui.OrganizationUnitComboBox;
import si.quasara.blagajna.order.gui.PurchaseDocumentSummary;
import si.quasara.blagajna.order.gui.ReceivedInvoiceSummary;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.blagajna.sale.dao.PaymentMethodDAO;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.date.JDateIntervalChooser;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.gui.renderer.MgListCellRenderer;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.util.HqlUtils;

public class PurchaseDocumentFilterForm extends JFilter<PurchaseDocumentSummary> {
  public static final Logger LOG = Logger.getLogger(PurchaseDocumentFilterForm.class);

  private JPanel advancedFilterPanel;
  private OrganizationUnitComboBox orgUnitComboBox;
  private JDateIntervalChooser dateIntervalChooser;
  private MgTextField searchStringField;
  private MgComboBox documentTypeComboBox;
  private JPanel searchButtonsPanel;
  private JPanel mainPanel;
  private MgCheckBox receiptDocumentsWithoutInvoicesCheckBox;
  private JSelectField documentStatusSelectField;
  private MgComboBox paymentTypeComboBox;

  public PurchaseDocumentFilterForm(DocumentType documentType) {
    this(Collections.singleton(documentType));
  }

  public PurchaseDocumentFilterForm(Set<DocumentType> documentTypes) {
    super(5000);
    add(mainPanel);
    initFilter(searchButtonsPanel, advancedFilterPanel);

    orgUnitComboBox.setNullElementEnabled(true);
    orgUnitComboBox.setNullMeansAll(true);
    orgUnitComboBox.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        updateDateIntervalChooser();
      }
    });
    updateDateIntervalChooser();

    documentTypeComboBox.setRenderer(MgListCellRenderer.createLocalizedRenderer());
    documentTypeComboBox.addItems(documentTypes);
    documentTypeComboBox.setDefaultSelectedItem(documentTypes.contains(DocumentType.RECEIVED_INVOICE) ? DocumentType.RECEIVED_INVOICE : documentTypes.iterator().next());
    documentTypeComboBox.setSelectedItem(documentTypes.contains(DocumentType.RECEIVED_INVOICE) ? DocumentType.RECEIVED_INVOICE : documentTypes.iterator().next());
    documentTypeComboBox.setVisible(documentTypes.size() > 1);

    dateIntervalChooser.setStorageKey("DocumentFilterForm." + (documentTypes.size() > 1 ? null : documentTypes.iterator().next()));
    dateIntervalChooser.setUseDefaultDayBoundary(false);

    documentStatusSelectField.setOptions(Arrays.asList(DocumentFilterForm.DocumentStatus.values()));
    documentStatusSelectField.setSelectedOption(DocumentFilterForm.DocumentStatus.ALL);

    Session session = HibernateUtils.createSession();
    try {
      List<PaymentMethod> paymentMethods = new ArrayList<PaymentMethod>();
      paymentMethods.add(null);
      paymentMethods.addAll(PaymentMethodDAO.getInstance(session).findAll());
      paymentTypeComboBox.setRenderer(MgListCellRenderer.createNameRenderer());
      paymentTypeComboBox.addItems(paymentMethods);
      paymentTypeComboBox.setVisible(documentTypes.contains(DocumentType.RECEIVED_INVOICE));
    } finally {
      session.close();
    }
    receiptDocumentsWithoutInvoicesCheckBox.setVisible(false);
  }

  public Collection<? extends PurchaseDocumentSummary> getList(Session session, Integer maxResults) {
    List<PurchaseDocumentSummary> invoicesList = new ArrayList<PurchaseDocumentSummary>();

    DocumentType selectedType = getSelectedDocumentType();
    if (selectedType == null || selectedType == DocumentType.RECEIVED_INVOICE) {
      findReceivedInvoices(session, invoicesList, maxResults);
    }
    if (selectedType == null || selectedType == DocumentType.RECEIPT_DOCUMENT) {
      findReceiptDocuments(session, invoicesList, maxResults);
    }
    return invoicesList;
  }

  protected void findReceivedInvoices(Session session, List<PurchaseDocumentSummary> invoicesList, Integer maxResults) {
    PaymentMethod selectedPaymentMethod = (PaymentMethod) paymentTypeComboBox.getSelectedItem();
    Query query = session.createQuery("SELECT new si.quasara.blagajna.order.gui.ReceivedInvoiceSummary(o.id, " +
            "ri.id, o.purchaseOrderType, ri.number, ri.cancelled, ri.documentTimestamp, ri.invoiceReceivedDate, " +
            "ri.documentTimestamp, " + "ri.invoiceNumber, ri.goodsReceivedDate, ri.paymentDueDate, ri.paymentReference, " +
            "vp.id, v.name, sa.name, dr.name, o.comment, ri.grossTotal, ri.netTotal, ri.grossTotal.currency, ri.exportedToEbank, ri.zzBool1, ri.paidTotalAmount, " +
            "(SELECT aggr_concat(pm.name) FROM MadePayment mpe JOIN mpe.paymentMethod pm WHERE mpe.order = o)) " +
            "FROM ReceivedInvoice ri JOIN ri.order o " +
            "LEFT OUTER JOIN o.vendor v LEFT OUTER JOIN v.party vp " +
            "LEFT OUTER JOIN o.deliveryReceiver dr LEFT OUTER JOIN o.salesAgent sa " +
            createWhereExpression(DocumentType.RECEIVED_INVOICE, "ri.cancelled",
                    "ri.number", "ri.invoiceReceivedDate", "v", "dr", "sa", "o") +
            " ORDER BY ri.documentTimestamp, ri.id, o.id");
    setQueryParameters(query);
    if (maxResults != null) {
      query.setMaxResults(maxResults);
    }
    Iterator<ReceivedInvoiceSummary> iterator = query.iterate();
    Map<Long, PurchaseDocumentSummary> documentsMap = new HashMap<Long, PurchaseDocumentSummary>();
    while (iterator.hasNext()) {
      ReceivedInvoiceSummary invoiceSummary = iterator.next();
      if (selectedPaymentMethod == null  || invoiceSummary.isPaidWith(selectedPaymentMethod)) {
        invoiceSummary.setDocumentType(DocumentType.RECEIVED_INVOICE);
        documentsMap.put(invoiceSummary.getDocumentId(), invoiceSummary);
        invoicesList.add(invoiceSummary);
      }
    }
  }

  protected void findReceiptDocuments(Session session, List<PurchaseDocumentSummary> documentsList,
                                      Integer maxResults) {
    Query query = session.createQuery("SELECT DISTINCT new si.quasara.blagajna.order.gui.PurchaseDocumentSummary(" +
            "o.id, rd.id, o.purchaseOrderType, rd.number, rd.cancelled, rd.documentTimestamp, " +
            "rd.documentTimestamp, " + "rd.dispatchDocumentDate, rd.dispatchDocumentNumber, " +
            "vp.id, v.name, sa.name, dr.name, o.comment, rd.grossTotal, rd.netTotal, " +
            "(SELECT aggr_concat(ri2.invoiceNumber) FROM ReceivedInvoice ri2 WHERE ri2.order = o), o.createdTimestamp) " +
            "FROM ReceiptDocument rd JOIN rd.order o " +
            "LEFT OUTER JOIN o.deliveryReceiver dr LEFT OUTER JOIN o.salesAgent sa " +
            "LEFT OUTER JOIN o.vendor v LEFT OUTER JOIN v.party vp " +
            createWhereExpression(DocumentType.RECEIPT_DOCUMENT, "rd.cancelled",
                    "rd.number", "rd.documentTimestamp", "v", "dr", "sa", "o") +
            (receiptDocumentsWithoutInvoicesCheckBox.isSelected() ?
                    " AND NOT EXISTS (SELECT 1 FROM ReceivedInvoice ri WHERE ri.order = o OR ri.order = o.groupOrder)" :
                    "") +
            " ORDER BY rd.documentTimestamp, rd.id, o.id");
    addResults(documentsList, maxResults, query, DocumentType.RECEIPT_DOCUMENT, session);
  }

  private void addResults(List<PurchaseDocumentSummary> documentsList,
                          Integer maxResults, Query query, DocumentType type, Session session) {
    if (maxResults != null) {
      query.setMaxResults(maxResults);
    }
    setQueryParameters(query);
    Iterator<PurchaseDocumentSummary> iterator = query.iterate();
    while (iterator.hasNext()) {
      PurchaseDocumentSummary documentSummary = iterator.next();
      documentSummary.setDocumentType(type);
      documentsList.add(documentSummary);
    }
  }

  protected String createWhereExpression(DocumentType type,
                                         String cancelledField,
                                         String documentNumberField,
                                         String documentReceivedDateField,
                                         String vendorPartySummary,
                                         String deliveryReceiverPartySummary,
                                         String salesAgentPartySummary,
                                         String orderField) {
    String cancelledExpression = "";
    if (getMode() == JFilter.FilterMode.ADVANCED) {
      if (documentStatusSelectField.getSelectedOption() == DocumentFilterForm.DocumentStatus.CANCELLED) {
        cancelledExpression = "AND (" + cancelledField + " = true OR " + orderField + ".status = 'CANCELLED')";
      } else if (documentStatusSelectField.getSelectedOption() == DocumentFilterForm.DocumentStatus.NOT_CANCELLED) {
        cancelledExpression = "AND " + cancelledField + " = false AND " + orderField + ".status <> 'CANCELLED'";
      }
    }
    return  "WHERE 1=1 " +
            cancelledExpression +
            (getOrganizationUnit() == null ? "" :
              "AND " + deliveryReceiverPartySummary + ".party = :organizationUnit ") +
            DateTimeInterval.Hql.createDateIntervalCondition(
                    "AND", dateIntervalChooser.getDateTimeInterval(), documentReceivedDateField) +
            " " + HqlUtils.createSearchStringCondition("AND", searchStringField.getText(),
            new String[]{documentNumberField,
                    deliveryReceiverPartySummary == null ? null : deliveryReceiverPartySummary + ".name",
                    salesAgentPartySummary == null ? null : salesAgentPartySummary + ".name",
                    vendorPartySummary == null ? null : vendorPartySummary + ".name",
                    type == DocumentType.RECEIVED_INVOICE ? "ri.invoiceNumber" : null});
  }

  protected String documentGrossTotalAmount(String document) {
    return document + ".grossTotalAmount";
  }

  protected void setQueryParameters(Query query) {
    if (getOrganizationUnit() != null) {
      query.setParameter("organizationUnit", getOrganizationUnit());
    }
    HqlUtils.setSearchStringQueryParameters(query, searchStringField.getText());
    if (dateIntervalChooser.getDateTimeInterval() != null) {
      DateTimeInterval.Hql.setQueryParameters(query, dateIntervalChooser.getDateTimeInterval());
    }
  }

  private void updateDateIntervalChooser() {
    dateIntervalChooser.setOrganizationUnit(getOrganizationUnit());
  }

  public Party getOrganizationUnit() {
    return orgUnitComboBox.getOrganizationUnit();
  }

  public void setDateInterval(DateTimeInterval dateInterval){
    dateIntervalChooser.setDateTimeInterval(dateInterval);
  }

  public MgCheckBox getReceiptDocumentsWithoutInvoicesCheckBox() {
    return receiptDocumentsWithoutInvoicesCheckBox;
  }

  public DocumentType getSelectedDocumentType() {
    return (DocumentType) documentTypeComboBox.getSelectedItem();
  }

  {
// GUI initializer generated by IntelliJ IDEA GUI Designer
// >>> IMPORTANT!! <<<
// DO NOT EDIT OR ADD ANY CODE HERE!
    $$$setupUI$$$();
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
    advancedFilterPanel.setLayout(new GridLayoutManager(7, 2, new Insets(0, 0, 0, 0), -1, -1));
    mainPanel.add(advancedFilterPanel, new GridConstraints(1, 0, 1, 5, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
    final MgLabel mgLabel1 = new MgLabel();
    mgLabel1.setText("Document type:");
    mgLabel1.setZz_i18n("PurchaseDocumentFilterForm.DocumentTypeLabel");
    advancedFilterPanel.add(mgLabel1, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    final MgLabel mgLabel2 = new MgLabel();
    mgLabel2.setText("Org. unit:");
    mgLabel2.setZz_i18n("PurchaseDocumentFilterForm.OrganizationUnitLabel");
    advancedFilterPanel.add(mgLabel2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    orgUnitComboBox = new OrganizationUnitComboBox();
    advancedFilterPanel.add(orgUnitComboBox, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    documentTypeComboBox = new MgComboBox();
    advancedFilterPanel.add(documentTypeComboBox, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    receiptDocumentsWithoutInvoicesCheckBox = new MgCheckBox();
    receiptDocumentsWithoutInvoicesCheckBox.setText("only those without an invoice");
    receiptDocumentsWithoutInvoicesCheckBox.setZz_i18n("PurchaseDocumentFilterForm.DispatchesWithoutInvoicesLabel");
    advancedFilterPanel.add(receiptDocumentsWithoutInvoicesCheckBox, new GridConstraints(5, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    final MgLabel mgLabel3 = new MgLabel();
    mgLabel3.setText("Status:");
    mgLabel3.setZz_i18n("DocumentFilterForm.StatusLabel");
    advancedFilterPanel.add(mgLabel3, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    documentStatusSelectField = new JSelectField();
    documentStatusSelectField.setVerticalLayout(false);
    advancedFilterPanel.add(documentStatusSelectField, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
    final JSeparator separator1 = new JSeparator();
    advancedFilterPanel.add(separator1, new GridConstraints(0, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    final Spacer spacer1 = new Spacer();
    advancedFilterPanel.add(spacer1, new GridConstraints(6, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
    final Spacer spacer2 = new Spacer();
    advancedFilterPanel.add(spacer2, new GridConstraints(6, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
    final MgLabel mgLabel4 = new MgLabel();
    mgLabel4.setText("Payment type:");
    mgLabel4.setZz_i18n("PurchaseDocumentFilterForm.PaymentTypeLabel");
    advancedFilterPanel.add(mgLabel4, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    paymentTypeComboBox = new MgComboBox();
    advancedFilterPanel.add(paymentTypeComboBox, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    final MgLabel mgLabel5 = new MgLabel();
    mgLabel5.setText("Query:");
    mgLabel5.setZz_i18n("PurchaseDocumentFilterForm.QueryLabel");
    mainPanel.add(mgLabel5, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    searchStringField = new MgTextField();
    searchStringField.setColumns(40);
    mainPanel.add(searchStringField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, new Dimension(80, -1), new Dimension(150, -1), null, 0, false));
    dateIntervalChooser = new JDateIntervalChooser();
    mainPanel.add(dateIntervalChooser, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    final MgLabel mgLabel6 = new MgLabel();
    mgLabel6.setText("Received on:");
    mgLabel6.setZz_i18n("PurchaseDocumentFilterForm.ReceivedBetweenLabel");
    mainPanel.add(mgLabel6, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    searchButtonsPanel = new JPanel();
    searchButtonsPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
    mainPanel.add(searchButtonsPanel, new GridConstraints(0, 4, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    mgLabel1.setLabelFor(documentTypeComboBox);
    mgLabel2.setLabelFor(orgUnitComboBox);
    mgLabel3.setLabelFor(documentStatusSelectField);
    mgLabel4.setLabelFor(paymentTypeComboBox);
  }

  /**
   * @noinspection ALL
   */
  public JComponent $$$getRootComponent$$$() {
    return mainPanel;
  }
}
