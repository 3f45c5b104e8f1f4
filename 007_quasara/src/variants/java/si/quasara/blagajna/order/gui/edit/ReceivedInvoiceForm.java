package si.quasara.blagajna.order.gui.edit;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.hibernate.Session;
import org.jetbrains.annotations.Nullable;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.MutableListModelListImpl;
import si.quasara.blagajna.common.workstation.DataLockingUtils;
import si.quasara.blagajna.common.workstation.gui.GuiFieldListener;
import si.quasara.blagajna.common.workstation.gui.settingseditors.GuiField;
import si.quasara.blagajna.order.dao.ReceivedInvoiceDAO;
import si.quasara.blagajna.order.data.InvoiceNumberForVendorExistsException;
import si.quasara.blagajna.order.data.PaymentReference;
import si.quasara.blagajna.order.data.PurchaseOrder;
import si.quasara.blagajna.order.data.ReceivedInvoice;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.party.data.common.identifier.BankAccountNumber;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.common.AbortActionException;
import si.quasara.common.FieldRequiredException;
import si.quasara.common.FieldValidationException;
import si.quasara.common.UserException;
import si.quasara.common.gui.date.JDateAndDaysField;
import si.quasara.common.gui.date.JDateChooser;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;
import si.quasara.common.gui.renderer.MgListCellRenderer;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.ObjectUtils;

public class ReceivedInvoiceForm extends DocumentEventForm<ReceivedInvoice> {

	private static final int DEFAULT_PAYMENT_DUE_DAYS = 8;

	private JPanel mainPanel;
	private JDateChooser invoiceDateField;
	private JPanel linesTableFrame;
	private DocumentNumberField numberField;
	private JDateAndDaysField paymentDueDateAndDaysField;
	private MgTextField invoiceNumberField;
	private JDateChooser invoiceReceivedDateField;
	private JPaymentReferenceField paymentReferenceField;
	private JDateChooser goodsReceivedDateField;
	private MgComboBox bankAccountComboBox;
	private PurchaseOrderLinesTable linesTable;
	private PurchaseOrderForm purchaseOrderForm;
	private boolean isAddMode;
	private ReceivedInvoice lastReceivedInvoice;

	public ReceivedInvoiceForm() {
		this(null, true);
	}

	public ReceivedInvoiceForm(PurchaseOrderForm purchaseOrderForm, boolean isAddMode) {
		$$$setupUI$$$();
		setLayout(new BorderLayout(5, 5));
		add(mainPanel);

		this.isAddMode = isAddMode;
		paymentDueDateAndDaysField.setFromDateChooser(invoiceDateField);
		this.purchaseOrderForm = purchaseOrderForm;

		if (!isAddMode) {
			linesTable = new PurchaseOrderLinesTable(false);
			linesTable.setName("ReceivedInvoiceForm.LinesTable");
			linesTableFrame.add(linesTable);
		}

		numberField.setPrivilege(Privilege.CHANGE_RECEIVED_DOCUMENT_NUMBER);
		numberField.setDocumentType(DocumentType.RECEIVED_INVOICE);
		invoiceDateField.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				numberField.updateNumberField(getInvoiceDate());
			}
		});
		invoiceNumberField.addStateChangedListener(new GuiFieldListener() {
			@Override
			public void stateChanged(GuiField guiField) {
				updatePaymentReference();
			}
		});
		bankAccountComboBox.setRenderer(new MgListCellRenderer<BankAccountNumber>() {
			@Override
			public String getDisplayedText(BankAccountNumber value, int index) {
				if (value == null) {
					return " ";
				}
				return value.getIdentifier() + (value.getBank() == null ? "" :
								" (" + value.getBank().getName() + ")");
			}
		});
	}

	private void updatePaymentReference() {
		if (lastReceivedInvoice == null || lastReceivedInvoice.getPaymentReference() == null) {
			return;
		}

		PaymentReference guessedReference = lastReceivedInvoice.getPaymentReference().tryGuessNew(
						lastReceivedInvoice.getInvoiceNumber(),
						invoiceNumberField.getText());
		if (guessedReference != null) {
			paymentReferenceField.setPaymentReference(guessedReference);
		}
	}

	public void updateForm(int paymentDueDays, Date goodsReceivedDate,
						   Date invoiceDate, Date invoiceReceivedDate, @Nullable DocumentNumber invoiceNumber,
						   @Nullable String originalInvoiceNumber, @Nullable PaymentReference paymentReference,
						   boolean paymentReferenceEditable,
						   Collection<BankAccountNumber> bankAccountNumbers,
						   @Nullable BankAccountNumber bankAccountNumber) {
		invoiceReceivedDateField.setDate(invoiceReceivedDate);
		invoiceDateField.setDate(invoiceDate);
		invoiceNumberField.setText(originalInvoiceNumber);
		goodsReceivedDateField.setDate(goodsReceivedDate);
		if (invoiceNumber == null) {
			numberField.updateNumberField(invoiceDate);
		} else {
			numberField.setNumber(invoiceNumber);
		}
		paymentReferenceField.setEditable(paymentReferenceEditable);
		paymentReferenceField.setPaymentReference(paymentReference);
		paymentDueDateAndDaysField.setDays(paymentDueDays);
		setBankAccountNumbers(bankAccountNumbers);
		if (!isAddMode || bankAccountNumber != null) {
			bankAccountComboBox.setSelectedItem(bankAccountNumber, true);
		}
	}

	@Override
	public void updateForm(ReceivedInvoice data) {
		super.updateForm(data);

		if (data == null) {
			PartySummary vendor = purchaseOrderForm.getVendor();
			int paymentDueDays = vendor == null || vendor.getParty().getSupplier() == null ? DEFAULT_PAYMENT_DUE_DAYS : vendor.getParty().getSupplier().getPaymentDueDays();
			PurchaseOrder order = purchaseOrderForm.getPurchaseOrder();
			Date lastGoodsReceivedDate = order == null ? null : order.findLastGoodsReceivedDate();
			if (lastGoodsReceivedDate == null) {
				lastGoodsReceivedDate = DateUtils.today();
			}

			BankAccountNumber lastBankAccount = null;
			PaymentReference paymentReference = null;
			if (vendor != null) {
				Session session = HibernateUtils.createSession();
				try {
					lastBankAccount = ReceivedInvoiceDAO.getInstance(session).getLastBankAccountNumber(vendor.getParty());
					lastReceivedInvoice = ReceivedInvoiceDAO.getInstance(session).getLast(vendor.getParty());
				} finally {
					session.close();
				}
			}
			if (lastReceivedInvoice != null && lastReceivedInvoice.getPaymentReference() != null) {
				paymentReference = new PaymentReference(lastReceivedInvoice.getPaymentReference().getModel(), "");
			}

			updateForm(paymentDueDays, lastGoodsReceivedDate, DateUtils.today(), DateUtils.today(), null, null,
							paymentReference, true,
							vendor == null ? Collections.<BankAccountNumber>emptyList() : vendor.getParty().getBankAccounts(),
							lastBankAccount);
		} else {
			updateForm(data.getPaymentDueDays(), data.getGoodsReceivedDate(), data.getDocumentTimestamp(),
							data.getInvoiceReceivedDate(), data.getNumber(), data.getInvoiceNumber(),
							data.getPaymentReference(), true,
							getVendorBankAccountNumbers(data),
							data.getBankAccountNumber());
			linesTable.setListModel(new MutableListModelListImpl(data.getOrderLines()));
		}
	}

	private Set<BankAccountNumber> getVendorBankAccountNumbers(ReceivedInvoice data) {
		if (data == null || data.getOrder().getVendor() == null) {
			return Collections.emptySet();
		}
		return data.getOrder().getVendor().getParty().getBankAccounts();
	}

	@Override
	public ReceivedInvoice updateData(ReceivedInvoice data) {
		PurchaseOrder order = purchaseOrderForm.getPurchaseOrder();
		if (data == null) {
			data = order.createInvoice(getInvoiceNumber(), getInvoiceReceivedDate(),
							getGoodsReceivedDate(),
							getOriginalInvoiceNumber(), getInvoiceDate(),
							getPaymentDueDate(), getPaymentReference(),
							getBankAccountNumber());
		} else {
			if (getInvoiceNumber() != null) {
				data.setNumber(getInvoiceNumber());
			}
			data.setInvoiceReceivedDate(getInvoiceReceivedDate());
			data.setGoodsReceivedDate(getGoodsReceivedDate());
			data.setInvoiceNumber(getOriginalInvoiceNumber());
			data.setDocumentTimestamp(getInvoiceDate());
			data.setPaymentDueDate(getPaymentDueDate());
			data.setPaymentReference(getPaymentReference());
			data.setBankAccountNumber(getBankAccountNumber());
		}

		data.recalculateTotals();
		return data;
	}

	public BankAccountNumber getBankAccountNumber() {
		return (BankAccountNumber) bankAccountComboBox.getSelectedItem();
	}

	public Date getPaymentDueDate() {
		return paymentDueDateAndDaysField.getToDate();
	}

	public String getOriginalInvoiceNumber() {
		return invoiceNumberField.getText();
	}

	public Date getInvoiceReceivedDate() {
		return invoiceReceivedDateField.getDate();
	}

	public DocumentNumber getInvoiceNumber() {
		return numberField.getNumber();
	}

	@Override
	public boolean isModified(ReceivedInvoice data) {
		if (data == null) {
			return numberField.isEntered() ||
					paymentDueDateAndDaysField.getToDateField().isEntered();
		}
		return numberField.isModified(data.getNumber())
						|| ObjectUtils.isDifferent(data.getInvoiceReceivedDate(), getInvoiceReceivedDate())
						|| ObjectUtils.isDifferent(data.getGoodsReceivedDate(), getGoodsReceivedDate())
						|| ObjectUtils.isDifferent(data.getInvoiceNumber(), getOriginalInvoiceNumber())
						|| ObjectUtils.isDifferent(data.getDocumentTimestamp(), getInvoiceDate())
						|| ObjectUtils.isDifferent(data.getPaymentDueDate(), getPaymentDueDate())
						|| ObjectUtils.isDifferent(data.getPaymentReference(), getPaymentReference())
						|| ObjectUtils.isDifferent(data.getBankAccountNumber(), getBankAccountNumber());
	}

	public PaymentReference getPaymentReference() {
		return paymentReferenceField.getPaymentReference();
	}

	public Date getInvoiceDate() {
		return invoiceDateField.getDate();
	}

	public Date getGoodsReceivedDate() {
		return goodsReceivedDateField.getDate();
	}

	@Override
	public void assertFormDataValid(ReceivedInvoice data) {
		if (invoiceReceivedDateField.getDate() == null) {
			throw new FieldRequiredException(MgWidgetUtils.getLabel(invoiceReceivedDateField).getText());
		}
		if (invoiceReceivedDateField.getDate().after(new Date())) {
			throw new FieldValidationException(I18n.i18n("ReceiptDocumentForm.InvoiceReceivedDateLaterThanNow",
							"Invoice received date {0} is later than today. Please enter a different date.",
							new Object[]{I18n.i18n(invoiceReceivedDateField.getDate(), DateFormatKey.SHORT_DATE)}),
							invoiceReceivedDateField);
		}
		if (goodsReceivedDateField.getDate() == null) {
			throw new FieldRequiredException(MgWidgetUtils.getLabel(goodsReceivedDateField).getText());
		}
		if (goodsReceivedDateField.getDate().after(new Date())) {
			throw new FieldValidationException(I18n.i18n("ReceiptDocumentForm.GoodsReceivedDateLaterThanNow",
							"Goods received date {0} is later than today. Please enter a different date.",
							new Object[]{I18n.i18n(goodsReceivedDateField.getDate(), DateFormatKey.SHORT_DATE)}),
							goodsReceivedDateField);
		}
		if (invoiceDateField.getDate() == null) {
			throw new FieldRequiredException(MgWidgetUtils.getLabel(invoiceDateField).getText());
		}
		if (invoiceDateField.getDate().after(new Date())) {
			throw new FieldValidationException(I18n.i18n("ReceiptDocumentForm.InvoiceDateLaterThanNow",
							"Invoice date {0} is later than today. Please enter a different date.",
							new Object[]{I18n.i18n(invoiceDateField.getDate(), DateFormatKey.SHORT_DATE)}),
							invoiceDateField);
		}
		if (invoiceDateField.getDate().after(invoiceReceivedDateField.getDate())) {
			throw new UserException(I18n.i18n("ReceivedInvoiceForm.InvoiceDateAfterInvoiceReceivedDate",
							"Invoice date should not be after invoice received date!"));
		}
		getPaymentReference().validateCheckSumNumber();
		numberField.validateInput("ReceivedInvoice", data);

		purchaseOrderForm.assertVendorNotNull();
		Party deliveryReceiver = purchaseOrderForm.getDeliveryReceiverParty();
		Party purchaser = purchaseOrderForm.getPurchaserParty();
		DataLockingUtils.assertNotLocked(deliveryReceiver == null ? purchaser : deliveryReceiver,
						invoiceReceivedDateField.getDate());

		try {
			ReceivedInvoice.checkIfNumberExists(data, getOriginalInvoiceNumber(), purchaseOrderForm.getVendor());
		} catch (InvoiceNumberForVendorExistsException e) {
			if (MgOptionPane.showConfirmDialog(this,
							I18n.i18n("ReceivedInvoiceForm.DuplicatedInvoiceNumber.Message",
											"Invoice number from this vendor already exists on {0}.\n\nAre you sure you want to save another invoice with same number?",
											new Object[]{e.getExistingReceivedInvoiceDate()}),
							I18n.i18n("ReceivedInvoiceForm.DuplicatedInvoiceNumber.Title",
											"Duplicated received invoice number"),
							MgOptionPane.OptionType.YES_NO_OPTION) == MgOptionPaneAnswer.NO) {
				throw new AbortActionException();
			}
		}
	}

	@Override
	public boolean confirmCancel() {
		return MgOptionPane.showConfirmDialog(this,
						I18n.i18n("InvoiceForm.CancelInvoiceMessage",
										"Are you sure you want to void invoice {0}?",
										new Object[]{numberField.getNumber().getFullNumber()}),
						I18n.i18n("InvoiceForm.VoidInvoice.Title",
										"Void invoice?"),
						MgOptionPane.OptionType.YES_NO_OPTION) == MgOptionPaneAnswer.YES;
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
	public boolean canDocumentBeVoided(ReceivedInvoice invoice) {
		return !invoice.isCancelled();
	}

	@Override
	public boolean canDocumentBeRestored(ReceivedInvoice invoice) {
		return invoice.isCancelled() && invoice.getOrder().getValidReceivedInvoice() == null;
	}

	/**
	 * Fills bank accounts combobox with given collection of bank accounts.
	 * Bank accounts are selected in priority order:
	 * 1. if two or more bank accounts are given, then bank account previously
	 * selected in the combobox stays selected, if it is among them.
	 * 2. if only one bank account is available, then that bank account is used.
	 * Bank account combobox always contains blank item also.
	 *
	 * @param bankAccountNumbers collection of bank account numbers to display in combo box
	 */
	public void setBankAccountNumbers(Collection<BankAccountNumber> bankAccountNumbers) {
		Object selectedItem = bankAccountComboBox.getSelectedItem();
		bankAccountComboBox.removeAllItems();
		bankAccountComboBox.addItem(null);
		bankAccountComboBox.addItems(bankAccountNumbers);
		if (bankAccountNumbers.contains(selectedItem) && bankAccountNumbers.size() > 1) {
			bankAccountComboBox.setSelectedItem(selectedItem);
		} else if (bankAccountNumbers.size() == 1) {
			bankAccountComboBox.setSelectedItem(bankAccountNumbers.iterator().next());
		}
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
		mainPanel.setLayout(new GridLayoutManager(4, 6, new Insets(0, 0, 0, 0), -1, -1));
		linesTableFrame = new JPanel();
		linesTableFrame.setLayout(new BorderLayout(0, 0));
		mainPanel.add(linesTableFrame, new GridConstraints(3, 0, 1, 6, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
		final MgLabel invoiceNumberLabel = new MgLabel();
		invoiceNumberLabel.setText("Invoice Number:");
		invoiceNumberLabel.setZz_i18n("PurchaseOrderBasicsForm.InvoiceNumberLabel");
		mainPanel.add(invoiceNumberLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		invoiceNumberField = new MgTextField();
		mainPanel.add(invoiceNumberField, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
		final MgLabel invoiceDateLabel = new MgLabel();
		invoiceDateLabel.setText("Invoice date:");
		invoiceDateLabel.setZz_i18n("PurchaseOrderBasicsForm.InvoiceDateLabel");
		mainPanel.add(invoiceDateLabel, new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		invoiceDateField = new JDateChooser();
		invoiceDateField.setExcessiveDateOffsetWarningEnabled(true);
		invoiceDateField.setRequired(true);
		mainPanel.add(invoiceDateField, new GridConstraints(1, 3, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final MgLabel ourInvoiceNumberLabel = new MgLabel();
		ourInvoiceNumberLabel.setText("Invoice Number:");
		ourInvoiceNumberLabel.setZz_i18n("ReceivedInvoiceForm.OurInvoiceNumberLabel");
		mainPanel.add(ourInvoiceNumberLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		numberField = new DocumentNumberField();
		mainPanel.add(numberField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final MgLabel invoiceReceivedDateLabel = new MgLabel();
		invoiceReceivedDateLabel.setText("Invoice received date:");
		invoiceReceivedDateLabel.setZz_i18n("PurchaseOrderBasicsForm.DateInvoiceReceived");
		mainPanel.add(invoiceReceivedDateLabel, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		invoiceReceivedDateField = new JDateChooser();
		invoiceReceivedDateField.setExcessiveDateOffsetWarningEnabled(true);
		invoiceReceivedDateField.setRequired(true);
		mainPanel.add(invoiceReceivedDateField, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final MgLabel paymentDueDaysLabel = new MgLabel();
		paymentDueDaysLabel.setText("Payment due days:");
		paymentDueDaysLabel.setZz_i18n("InvoiceForm.PaymentDueDaysLabel");
		mainPanel.add(paymentDueDaysLabel, new GridConstraints(1, 4, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		paymentDueDateAndDaysField = new JDateAndDaysField();
		mainPanel.add(paymentDueDateAndDaysField, new GridConstraints(1, 5, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final MgLabel goodsReceivedLabel = new MgLabel();
		goodsReceivedLabel.setText("Goods received:");
		goodsReceivedLabel.setZz_i18n("ReceivedInvoiceForm.GoodsReceivedDateLabel");
		mainPanel.add(goodsReceivedLabel, new GridConstraints(0, 4, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		goodsReceivedDateField = new JDateChooser();
		goodsReceivedDateField.setExcessiveDateOffsetWarningEnabled(true);
		goodsReceivedDateField.setRequired(true);
		mainPanel.add(goodsReceivedDateField, new GridConstraints(0, 5, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final MgLabel bankAccountLabel = new MgLabel();
		bankAccountLabel.setText("Bank account:");
		bankAccountLabel.setZz_i18n("PurchaseOrderBasicsForm.BankAccountLabel");
		mainPanel.add(bankAccountLabel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		paymentReferenceField = new JPaymentReferenceField();
		mainPanel.add(paymentReferenceField, new GridConstraints(2, 3, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final JPanel panel1 = new JPanel();
		panel1.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
		mainPanel.add(panel1, new GridConstraints(2, 1, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
		bankAccountComboBox = new MgComboBox();
		panel1.add(bankAccountComboBox, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final MgLabel paymentReferenceLabel = new MgLabel();
		paymentReferenceLabel.setText("Payment reference:");
		paymentReferenceLabel.setZz_i18n("PurchaseOrderBasicsForm.PaymentReferenceLabel");
		panel1.add(paymentReferenceLabel, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		invoiceNumberLabel.setLabelFor(invoiceNumberField);
		invoiceDateLabel.setLabelFor(invoiceDateField);
		ourInvoiceNumberLabel.setLabelFor(numberField);
		invoiceReceivedDateLabel.setLabelFor(invoiceReceivedDateField);
		paymentDueDaysLabel.setLabelFor(paymentDueDateAndDaysField);
		goodsReceivedLabel.setLabelFor(goodsReceivedDateField);
		bankAccountLabel.setLabelFor(bankAccountComboBox);
		paymentReferenceLabel.setLabelFor(paymentReferenceField);
	}

	/**
	 * @noinspection ALL
	 */
	public JComponent $$$getRootComponent$$$() {
		return mainPanel;
	}
}
