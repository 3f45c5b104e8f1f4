package si.quasara.blagajna.order.gui.edit;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.hibernate.Query;
import org.hibernate.Session;
import org.joda.time.TimeOfDay;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.exception.UserExceptionDialog;
import si.quasara.blagajna.common.gui.FormCustomizer;
import si.quasara.blagajna.common.gui.MutableListModelListImpl;
import si.quasara.blagajna.common.workstation.DataLockingUtils;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.PurchaseOrder;
import si.quasara.blagajna.order.data.ReceiptDocument;
import si.quasara.blagajna.order.gui.ReceiptDocumentValidator;
import si.quasara.blagajna.order.gui.selectors.JPartySummaryField;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.common.AbortActionException;
import si.quasara.common.FieldValidationException;
import si.quasara.common.gui.date.JDateChooser;
import si.quasara.common.gui.date.JDateTimeChooser;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.ObjectUtils;

public class ReceiptDocumentForm extends DocumentEventForm<ReceiptDocument> {
	private JPanel mainPanel;
	private DocumentNumberField numberField;
	private JDateTimeChooser dateReceivedField;
	private MgTextField dispatchDocumentNumberField;
	private JDateChooser dispatchDocumentDateField;
	private JPanel linesTableFrame;
	private PurchaseOrderForm purchaseOrderForm;
	private PurchaseOrderLinesTable linesTable;

	public ReceiptDocumentForm(PurchaseOrderForm purchaseOrderForm, boolean isAddMode) {
		super();
		$$$setupUI$$$();
		setLayout(new BorderLayout(5, 5));
		add(mainPanel);

		this.purchaseOrderForm = purchaseOrderForm;

		linesTable = new PurchaseOrderLinesTable(isAddMode);
		linesTable.setName("ReceiptDocumentForm.LinesTable");
		linesTableFrame.add(linesTable);

		dateReceivedField.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dateReceivedField.setDate(addDefaultReceiptTimeToDate(dateReceivedField.getDate()));
				numberField.updateNumberField(dateReceivedField.getDate());

				ReceiptDocumentValidator.validateDateReceived(dateReceivedField);
			}
		});

		dispatchDocumentDateField.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				ReceiptDocumentValidator.validateDispatchDocumentDate(dispatchDocumentDateField);
			}
		});

		numberField.setPrivilege(Privilege.CHANGE_RECEIVED_DOCUMENT_NUMBER);
		numberField.setDocumentType(DocumentType.RECEIPT_DOCUMENT);

		FormCustomizer formCustomizer = FormCustomizer.getInstance(this);
		formCustomizer.registerField("receiptDocumentNumber", numberField);
		formCustomizer.registerField("dispatchNumber", dispatchDocumentNumberField);
	}

	private Date addDefaultReceiptTimeToDate(Date date) {
		if (DateUtils.isDateNotTimestamp(date)) {
			TimeOfDay defaultTime = GlobalSettings.getInstance().getDefaultGoodsReceptionTime();

			if (defaultTime != null) {
				return DateUtils.createDate(date, defaultTime);
			}
		}

		return date;
	}

	@Override
	public void updateForm(ReceiptDocument data) {
		super.updateForm(data);

		if (data == null) {
			numberField.setNumber(null);
			dateReceivedField.setDate(addDefaultReceiptTimeToDate(DateUtils.today()));

			Set<OrderLine> receivedOrderLines = purchaseOrderForm.getPurchaseOrder() == null ?
				Collections.<OrderLine>emptySet() :
				purchaseOrderForm.getPurchaseOrder().getReceivedOrderLines();
			List<OrderLine> unreceivedOrderLines = new ArrayList<OrderLine>();

			for (OrderLine orderLine: purchaseOrderForm.getOrderLinesListModel().getList()) {
				if (!receivedOrderLines.contains(orderLine) && !receivedOrderLines.contains(orderLine.getOriginalOrderLine())) {
					unreceivedOrderLines.add(orderLine);
				}
			}

			linesTable.setListModel(new MutableListModelListImpl<OrderLine>(unreceivedOrderLines));

			linesTable.getCheckedLines().addAll(unreceivedOrderLines);
		} else {
			numberField.setNumber(data.getNumber());
			dateReceivedField.setDate(data.getDocumentTimestamp());
			dispatchDocumentNumberField.setText(data.getDispatchDocumentNumber());
			dispatchDocumentDateField.setDate(data.getDispatchDocumentDate());
			linesTable.setListModel(new MutableListModelListImpl<OrderLine>(data.getOrderLines()));
		}
	}

	@Override
	public ReceiptDocument updateData(ReceiptDocument data) {
		if (data == null) {
			Set<OrderLine> orderLinesToReceive = getOrderLinesToReceive();
			data = purchaseOrderForm.getPurchaseOrder().receive(dateReceivedField.getDate(), orderLinesToReceive);

			if (dateReceivedField.getDate() != null && dispatchDocumentDateField.getData() == null) {
				dispatchDocumentDateField.setDate(DateUtils.truncToDate(dateReceivedField.getDate()));
			}
		} else {
			numberField.validateInput("ReceiptDocument", data);
		}

		if (numberField.isEntered()) {
			data.setNumber(numberField.getNumber());
		}

		data.setDocumentTimestamp(dateReceivedField.getDate());
		data.setDispatchDocumentNumber(dispatchDocumentNumberField.getText());
		data.setDispatchDocumentDate(dispatchDocumentDateField.getDate());

		data.recalculateTotals();

		if (data.getReceiptEvent() != null) {
			data.getReceiptEvent().setTimestamp(data.getDocumentTimestamp());
		}

		return data;
	}

	protected Set<OrderLine> getOrderLinesToReceive() {
		Set<OrderLine> orderLinesToReceive = new HashSet<OrderLine>();

		for (OrderLine orderLine : linesTable.getCheckedLines()) {
			if (purchaseOrderForm.getPurchaseOrder().getOrderLines().contains(orderLine)) {
				orderLinesToReceive.add(orderLine);
			} else if (purchaseOrderForm.getPurchaseOrder().getOrderLines().contains(orderLine.getOriginalOrderLine())) {
				orderLinesToReceive.add(orderLine.getOriginalOrderLine());
			} else {
				throw new InternalError("this should not happen! ");
			}
		}

		return orderLinesToReceive;
	}

	private void checkIfDispatchDocumentNumberExists() {
		String dispatchDocumentNumber = dispatchDocumentNumberField.getText().trim();
		PartySummary vendor = purchaseOrderForm.getVendor();

		if (dispatchDocumentNumber.isEmpty() || vendor == null) {
			return;
		}

		PurchaseOrder thisOrder = purchaseOrderForm.getPurchaseOrder();
		Session session = MgWidgetUtils.getSession(this);

		ReceiptDocument receiptDocument = findReceiptDocument(dispatchDocumentNumber, vendor.getParty(), session);

		if (receiptDocument != null && !receiptDocument.getOrder().equals(thisOrder)) {
			MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(
				this,
				I18n.i18n(
					"PurchaseOrderBasicsForm.ReceiptDocumentWithThisDispatchDocumentNumberAlreadyExists",
					"Receipt document for selected supplier with the same dispatch document number already exists, save anyway?"
				),
				I18n.i18n(
					"PurchaseOrderBasicsForm.ReceiptDocumentWithThisDispatchDocumentNumberAlreadyExistsTitle",
					"Duplicate dispatch document number"
				),
				MgOptionPane.OptionType.YES_NO_OPTION
			);

			if (answer != MgOptionPaneAnswer.YES) {
				throw new AbortActionException();
			}
		}
	}

	public static ReceiptDocument findReceiptDocument(String dispatchDocumentNumber, Party vendorParty, Session session) {
		Query q = session.createQuery(
			"SELECT rd FROM ReceiptDocument rd" +
				" JOIN rd.receiptEvent re" +
				" JOIN re.order o" +
				" WHERE o.vendorParty = :vendor AND lower(rd.dispatchDocumentNumber) = :number AND o.status <> 'CANCELLED'"
		);
		q.setParameter("vendor", vendorParty);
		q.setParameter("number", dispatchDocumentNumber.toLowerCase());
		q.setMaxResults(1);

		return (ReceiptDocument) q.uniqueResult();
	}

	@Override
	public void assertFormDataValid(ReceiptDocument data) {
		if (Workstation.currentWorkstation().getDefaultInventory() == null) {
			UserExceptionDialog.showError(
				this,
				I18n.i18n("DispatchDocumentForm.DispatchHasNoInventory", "There is no inventory specified for this workstation, so this order can't be dispatched!")
			);
			throw new FieldValidationException("", mainPanel);
		}

		if (dateReceivedField.getDate() == null) {
			throw new FieldValidationException(
				I18n.i18n("DispatchDocumentForm.NoDateReceivedEntered", "You need to enter date received!"),
				dateReceivedField
			);
		}

		if (isDateModified(data) || purchaseOrderForm.isModifiedWithoutPayments()) {
			ReceiptDocumentValidator.validateDateReceived(dateReceivedField);
			ReceiptDocumentValidator.validateDispatchDocumentDate(dispatchDocumentDateField);
		}

		JPartySummaryField vendorPartySummaryField = purchaseOrderForm.getBasicsForm().getVendorPartySummaryField();

		if (vendorPartySummaryField.getPartySummary() == null) {
			throw new FieldValidationException(I18n.i18n("ReceiptDocumentForm.VendorValidation.NoVendorSelected", "You need to select vendor."), vendorPartySummaryField);
		}

		numberField.validateInput("ReceiptDocument", data);

		checkIfDispatchDocumentNumberExists();

		Party deliveryReceiver = purchaseOrderForm.getDeliveryReceiverParty();
		Party purchaser = purchaseOrderForm.getPurchaserParty();

		DataLockingUtils.assertNotLocked(deliveryReceiver == null ? purchaser : deliveryReceiver, dateReceivedField.getDate());
	}

	@Override
	public boolean isModified(ReceiptDocument data) {
		boolean modified;

		if (data == null) {
			modified =
				numberField.isEntered()
					|| dateReceivedField.isEntered()
					|| dispatchDocumentNumberField.isEntered()
					|| dispatchDocumentDateField.isEntered();
		} else {
			modified =
				numberField.isModified(data.getNumber())
					|| ObjectUtils.isDifferent(data.getDocumentTimestamp(), dateReceivedField.getDate())
					|| ObjectUtils.isDifferent(data.getDispatchDocumentNumber(), dispatchDocumentNumberField.getText())
					|| ObjectUtils.isDifferent(data.getDispatchDocumentDate(), dispatchDocumentDateField.getDate());
		}

		return modified || isDateModified(data);
	}

	public boolean isDateModified(ReceiptDocument data) {
		if (data == null) {
			return dateReceivedField.isEntered() || dispatchDocumentDateField.isEntered();
		}
		else {
			return ObjectUtils.isDifferent(data.getDocumentTimestamp(), dateReceivedField.getDate())
				|| ObjectUtils.isDifferent(data.getDispatchDocumentDate(), dispatchDocumentDateField.getDate());
		}
	}

	@Override
	public boolean confirmCancel() {
		return MgOptionPane.showConfirmDialog(
			this,
			I18n.i18n(
				"ReceiptDocumentForm.VoidReceiptDocumentMessage",
				"Are you sure you want to void receipt document {0}?",
				numberField.getNumber().getFullNumber()
			),
			I18n.i18n("ReceiptDocumentForm.VoidReceiptDocument.Title", "Void receipt document?"),
			MgOptionPane.OptionType.YES_NO_OPTION
		) == MgOptionPaneAnswer.YES;
	}

	@Override
	public boolean isEDocumentPossible() {
		return false;
	}

	@Override
	public boolean isEDocumentEnabled() {
		return false;
	}

	@Override
	public boolean canDocumentBeVoided(ReceiptDocument document) {
		return !document.isCancelled();
	}

	@Override
	public boolean canDocumentBeRestored(ReceiptDocument document) {
		return document.isCancelled() && ((PurchaseOrder) document.getOrder()).getReceivedOrderLines().isEmpty();
	}

	public void hideTable() {
		linesTable.setVisible(false);
	}

	public void setDispatchDocumentNumber(String documentNumber) {
		dispatchDocumentNumberField.setText(documentNumber);
	}

	public void setDispatchDocumentDate(Date documentDate) {
		dispatchDocumentDateField.setDate(documentDate);
	}

	public void setReceivedDate(Date serviceDate) {
		dateReceivedField.setDate(serviceDate);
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
		mainPanel.setLayout(new GridLayoutManager(3, 4, new Insets(0, 0, 0, 0), -1, -1));
		linesTableFrame = new JPanel();
		linesTableFrame.setLayout(new BorderLayout(0, 0));
		mainPanel.add(linesTableFrame, new GridConstraints(2, 0, 1, 4, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
		final MgLabel mgLabel1 = new MgLabel();
		mgLabel1.setText("Receipt document number:");
		mgLabel1.setZz_i18n("PurchaseOrderBasicsForm.ReceiptDocumentNumberLabel");
		mainPanel.add(mgLabel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		numberField = new DocumentNumberField();
		mainPanel.add(numberField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
		final MgLabel mgLabel2 = new MgLabel();
		mgLabel2.setText("Document number:");
		mgLabel2.setZz_i18n("PurchaseOrderBasicsForm.DocumentNumberLabel");
		mainPanel.add(mgLabel2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		dispatchDocumentNumberField = new MgTextField();
		mainPanel.add(dispatchDocumentNumberField, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
		final MgLabel mgLabel3 = new MgLabel();
		mgLabel3.setText("Document date:");
		mgLabel3.setZz_i18n("PurchaseOrderBasicsForm.DocumentDateLabel");
		mainPanel.add(mgLabel3, new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		dispatchDocumentDateField = new JDateChooser();
		dispatchDocumentDateField.setExcessiveDateOffsetWarningEnabled(true);
		mainPanel.add(dispatchDocumentDateField, new GridConstraints(1, 3, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final MgLabel mgLabel4 = new MgLabel();
		mgLabel4.setText("Date received:");
		mgLabel4.setZz_i18n("PurchaseOrderBasicsForm.DateReceivedLabel");
		mainPanel.add(mgLabel4, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		dateReceivedField = new JDateTimeChooser();
		dateReceivedField.setExcessiveDateOffsetWarningEnabled(true);
		dateReceivedField.setMillisEnabled(false);
		dateReceivedField.setRequired(true);
		dateReceivedField.setSecondsEnabled(false);
		mainPanel.add(dateReceivedField, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		mgLabel1.setLabelFor(numberField);
		mgLabel2.setLabelFor(dispatchDocumentNumberField);
		mgLabel3.setLabelFor(dispatchDocumentDateField);
		mgLabel4.setLabelFor(dateReceivedField);
	}

	/**
	 * @noinspection ALL
	 */
	public JComponent $$$getRootComponent$$$() {
		return mainPanel;
	}
}
