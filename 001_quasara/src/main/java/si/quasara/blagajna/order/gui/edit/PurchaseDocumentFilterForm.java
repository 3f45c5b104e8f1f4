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

import si.quasara.blagajna.AdvantikModelConstants;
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
import si.quasara.common.gui.date.JDateIntervalTimeHideableChooser;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.gui.renderer.MgListCellRenderer;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.util.HqlUtils;

public class PurchaseDocumentFilterForm extends JFilter<PurchaseDocumentSummary> {

	public static final Logger LOG =
		Logger.getLogger(PurchaseDocumentFilterForm.class);

	private JPanel advancedFilterPanel;
	private OrganizationUnitComboBox orgUnitComboBox;
	private JDateIntervalTimeHideableChooser dateIntervalChooser;
	private MgTextField searchStringField;
	private MgComboBox documentTypeComboBox;
	private JPanel searchButtonsPanel;
	private JPanel mainPanel;
	private MgCheckBox receiptDocumentsWithoutInvoicesCheckBox;
	private JSelectField documentStatusSelectField;
	private MgComboBox paymentTypeComboBox;

	public PurchaseDocumentFilterForm(final DocumentType documentType) {
		this(Collections.singleton(documentType));
	}

	public PurchaseDocumentFilterForm(final Set<DocumentType> documentTypes) {
		super(AdvantikModelConstants.MAX_QUERY_RESULTS);
        $$$setupUI$$$();
        add(mainPanel);
		initFilter(searchButtonsPanel, advancedFilterPanel);
		orgUnitComboBox.setNullElementEnabled(true);
		orgUnitComboBox.setNullMeansAll(true);
		orgUnitComboBox.addItemListener(new ItemListener() {
			public void itemStateChanged(final ItemEvent e) {
				updateDateIntervalChooser();
			}
		});
		updateDateIntervalChooser();
		documentTypeComboBox.setRenderer(
			MgListCellRenderer.createLocalizedRenderer());
		documentTypeComboBox.addItems(documentTypes);
		documentTypeComboBox.setDefaultSelectedItem(
			documentTypes.contains(DocumentType.RECEIVED_INVOICE) ?
				DocumentType.RECEIVED_INVOICE :
				documentTypes.iterator().next());
		documentTypeComboBox.setSelectedItem(
			documentTypes.contains(DocumentType.RECEIVED_INVOICE) ?
				DocumentType.RECEIVED_INVOICE :
				documentTypes.iterator().next());
		documentTypeComboBox.setVisible(documentTypes.size() > 1);
		dateIntervalChooser.setStorageKey("DocumentFilterForm." +
			(documentTypes.size() > 1 ?
				null : documentTypes.iterator().next()));
		documentStatusSelectField.setOptions(
			Arrays.asList(DocumentFilterForm.DocumentStatus.values()));
		documentStatusSelectField.setSelectedOption(
			DocumentFilterForm.DocumentStatus.ALL);
		final Session session = HibernateUtils.createSession();
		try {
			final List<PaymentMethod> paymentMethods =
				new ArrayList<PaymentMethod>();
			paymentMethods.add(null);
			paymentMethods.addAll(
				PaymentMethodDAO.getInstance(session).findAll());
			paymentTypeComboBox.setRenderer(
				MgListCellRenderer.createNameRenderer());
			paymentTypeComboBox.addItems(paymentMethods);
			paymentTypeComboBox.setVisible(
				documentTypes.contains(DocumentType.RECEIVED_INVOICE));
		} finally {
			session.close();
		}
		receiptDocumentsWithoutInvoicesCheckBox.setVisible(false);
	}

	@Override
	public Collection<? extends PurchaseDocumentSummary> getList(
			final Session session, final Integer maxResults) {
		final List<PurchaseDocumentSummary> documentList =
			new ArrayList<PurchaseDocumentSummary>();
		final DocumentType selectedType = getSelectedDocumentType();
		if (selectedType == null || selectedType ==
				DocumentType.RECEIVED_INVOICE) {
			findReceivedInvoices(session, documentList, maxResults);
		}
		if (selectedType == null || selectedType ==
				DocumentType.RECEIPT_DOCUMENT) {
			findReceiptDocuments(session, documentList, maxResults);
		}
		return documentList;
	}

	/**
	 * Finds received invoices from the database.
	 *
	 * @param session session to use
	 * @param list list to add found invoices to
	 * @param maxResults maximum number of results (or null for no limit)
	 */
	protected void findReceivedInvoices(final Session session,
			final List<PurchaseDocumentSummary> list,
			final Integer maxResults) {
		final PaymentMethod selectedPaymentMethod =
			(PaymentMethod) paymentTypeComboBox.getSelectedItem();
		final Query query = session.createQuery(
			"SELECT new " + ReceivedInvoiceSummary.class.getName() +
				"(o.id, ri.id, o.purchaseOrderType, ri.number, ri.cancelled, " +
					"ri.documentTimestamp, ri.invoiceReceivedDate, " +
					"ri.documentTimestamp, ri.invoiceNumber, " +
					"ri.goodsReceivedDate, ri.paymentDueDate, " +
					"ri.paymentReference, vp.id, v.name, sa.name, " +
					"dr.name, o.comment, o.description, ri.grossTotal, " +
					"ri.netTotal, ri.grossTotal.currency, " +
					"ri.exportedToEbank, ri.zzBool1, " +
					"ri.paidTotalAmount, " +
					"(SELECT aggr_concat(pm.name) FROM " +
						"MadePayment" +
						" mpe JOIN mpe.paymentMethod pm " +
						"WHERE mpe.order = o)" +
				") " +
			"FROM ReceivedInvoice ri " +
				"JOIN ri.order o " +
				"LEFT OUTER JOIN o.vendor v " +
				"LEFT OUTER JOIN v.party vp " +
				"LEFT OUTER JOIN o.deliveryReceiver dr " +
				"LEFT OUTER JOIN o.salesAgent sa " +
				createWhereExpression(DocumentType.RECEIVED_INVOICE,
					"ri.cancelled", "ri.number", "ri.invoiceReceivedDate", "v",
					"dr", "sa", "o") +
			" ORDER BY ri.documentTimestamp, ri.id, o.id");
		setQueryParameters(query);
		if (maxResults != null) {
			query.setMaxResults(maxResults);
		}
		final Iterator<ReceivedInvoiceSummary> iterator = query.iterate();
		final Map<Long, PurchaseDocumentSummary> map =
			new HashMap<Long, PurchaseDocumentSummary>();
		while (iterator.hasNext()) {
			final ReceivedInvoiceSummary invoiceSummary = iterator.next();
			// Skip entries that don't match the desired payment method
			if (selectedPaymentMethod != null &&
					!invoiceSummary.isPaidWith(selectedPaymentMethod)) {
				continue;
			}
			invoiceSummary.setDocumentType(DocumentType.RECEIVED_INVOICE);
			map.put(invoiceSummary.getDocumentId(), invoiceSummary);
			list.add(invoiceSummary);
		}
	}

	/**
	 * Finds receipt documents from the database.
	 *
	 * @param session session to use
	 * @param list list to add found documents to
	 * @param maxResults maximum number of results (or null for no limit)
	 */
	protected void findReceiptDocuments(final Session session,
			final List<PurchaseDocumentSummary> list,
			final Integer maxResults) {
		final Query query = session.createQuery(
			"SELECT DISTINCT new " + PurchaseDocumentSummary.class.getName() +
				"(o.id, rd.id, o.purchaseOrderType, rd.number, " +
					"rd.cancelled, rd.documentTimestamp, " +
					"rd.documentTimestamp, rd.dispatchDocumentDate, " +
					"rd.dispatchDocumentNumber, vp.id, v.name, " +
					"sa.name, dr.name, o.comment, o.description, " +
					"rd.grossTotal, rd.netTotal, " +
					"(SELECT aggr_concat(ri2.invoiceNumber) FROM " +
						"ReceivedInvoice ri2 " +
						"WHERE ri2.order = o), " +
					"o.createdTimestamp, " +
					"(SELECT aggr_concat(ri2.number) FROM " +
						"ReceivedInvoice ri2 " +
						"WHERE ri2.order = o)) " +
			"FROM ReceiptDocument rd " +
				"JOIN rd.order o " +
				"LEFT OUTER JOIN o.deliveryReceiver dr " +
				"LEFT OUTER JOIN o.salesAgent sa " +
				"LEFT OUTER JOIN o.vendor v " +
				"LEFT OUTER JOIN v.party vp " +
				createWhereExpression(DocumentType.RECEIPT_DOCUMENT,
					"rd.cancelled", "rd.number", "rd.documentTimestamp",
					"v", "dr", "sa", "o") +
				(receiptDocumentsWithoutInvoicesCheckBox.isSelected() ?
					" AND NOT EXISTS (SELECT 1 FROM " +
						"ReceivedInvoice ri " +
						"WHERE ri.order = o " +
						"OR ri.order = o.groupOrder)" : "") +
			" ORDER BY rd.documentTimestamp, rd.id, o.id");
		addResults(list, maxResults, query, DocumentType.RECEIPT_DOCUMENT,
			session);
	}

	/**
	 * Executes the specified query and converts the results to a list of
	 * <code>PurchaseDocumentSummary</code> objects.
	 *
	 * @param list the list to add results to
	 * @param maxResults maximum number of results (can be null for no limit)
	 * @param query the query to execute
	 * @param documentType the document type these results represent
	 * @param session the session to use for querying
	 */
	private void addResults(List<PurchaseDocumentSummary> list,
			Integer maxResults, Query query, DocumentType documentType,
			final Session session) {
		if (maxResults != null) {
			query.setMaxResults(maxResults);
		}
		setQueryParameters(query);
		final Iterator<PurchaseDocumentSummary> iterator = query.iterate();
		while (iterator.hasNext()) {
			final PurchaseDocumentSummary documentSummary = iterator.next();
			documentSummary.setDocumentType(documentType);
			list.add(documentSummary);
		}
	}

	/**
	 * Creates a WHERE expression to be used for filtering a query.
	 *
	 * @param documentType the type of documents to query for
	 * @param cancelledField the name of the field containing the document's
	 * cancelled flag
	 * @param documentNumberField the name of the field containing the
	 * document's number
	 * @param documentReceivedDateField the name of the field containing
	 * the document's received date
	 * @param vendorPartySummary the name of the summary of the vendor
	 * (can be <code>null</code> which means no vendor)
	 * @param deliveryReceiverPartySummary the name of the summary of the
	 * delivery receiver
	 * @param salesAgentPartySummary the name of the summary of the sales agent
	 * (can be <code>null</code> which means no sales agent)
	 * @param orderField the name of the field containing the document's
	 * order (this can be used to check the status of the order)
	 * @return the WHERE expression
	 */
	protected String createWhereExpression(final DocumentType documentType,
			final String cancelledField, final String documentNumberField,
			final String documentReceivedDateField,
			final String vendorPartySummary,
			final String deliveryReceiverPartySummary,
			final String salesAgentPartySummary, final String orderField) {
		String cancelledExpression = "";
		if (getMode() == JFilter.FilterMode.ADVANCED) {
			if (documentStatusSelectField.getSelectedOption() ==
					DocumentFilterForm.DocumentStatus.CANCELLED) {
				cancelledExpression = "AND (" + cancelledField + " = true OR " +
					orderField + ".status = 'CANCELLED')";
			} else if (documentStatusSelectField.getSelectedOption() ==
					DocumentFilterForm.DocumentStatus.NOT_CANCELLED) {
				cancelledExpression = "AND " + cancelledField + " = false AND " +
					orderField + ".status <> 'CANCELLED'";
			}
		}
		return "WHERE 1=1 " + cancelledExpression +
			(getOrganizationUnit() == null ? "" : "AND " +
				deliveryReceiverPartySummary + ".party = " +
				":organizationUnit ") +
			DateTimeInterval.Hql.createDateIntervalCondition("AND",
				dateIntervalChooser.getDateTimeInterval(),
			documentReceivedDateField) + " " +
			HqlUtils.createSearchStringCondition("AND",
				searchStringField.getText(), new String[] {
				documentNumberField,
				deliveryReceiverPartySummary == null ?
					null : deliveryReceiverPartySummary + ".name",
				salesAgentPartySummary == null ? null :
					salesAgentPartySummary + ".name",
				vendorPartySummary == null ? null :
					vendorPartySummary + ".name",
				documentType == DocumentType.RECEIVED_INVOICE ?
					"ri.invoiceNumber" : null});
	}

	/**
	 * Returns the name of the "grossTotalAmount" property which contains the
	 * document's gross total amount which can be used by subclasses to access
	 * the property.
	 *
	 * @param document the name of the document (in queries)
	 * @return the name of the "grossTotalAmount" property (e.g. d.grossTotalAmount)
	 */
	protected String documentGrossTotalAmount(final String document) {
		return document + ".grossTotalAmount";
	}

	/**
	 * Sets the query parameters to the query.
	 *
	 * @param query the query
	 */
	protected void setQueryParameters(final Query query) {
		if (getOrganizationUnit() != null) {
			query.setParameter("organizationUnit", getOrganizationUnit());
		}
		HqlUtils.setSearchStringQueryParameters(query,
			searchStringField.getText());
		if (dateIntervalChooser.getDateTimeInterval() != null) {
			DateTimeInterval.Hql.setQueryParameters(query,
				dateIntervalChooser.getDateTimeInterval());
		}
	}

	/**
	 * Called when the organization unit is changed.
	 */
	private void updateDateIntervalChooser() {
		dateIntervalChooser.setOrganizationUnit(getOrganizationUnit());
	}

	public Party getOrganizationUnit() {
		return orgUnitComboBox.getOrganizationUnit();
	}

	public void setDateInterval(final DateTimeInterval dateInterval) {
		dateIntervalChooser.setDateTimeInterval(dateInterval);
	}

	public MgCheckBox getReceiptDocumentsWithoutInvoicesCheckBox() {
		return receiptDocumentsWithoutInvoicesCheckBox;
	}

	public DocumentType getSelectedDocumentType() {
		return (DocumentType) documentTypeComboBox.getSelectedItem();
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
        dateIntervalChooser = new JDateIntervalTimeHideableChooser();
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

    /** @noinspection ALL */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
