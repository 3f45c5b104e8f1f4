package si.quasara.blagajna.party.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.math.BigDecimal;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.hibernate.Session;
import org.jetbrains.annotations.Nullable;

import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.paymentplugin.adyen.paymentplatform.PaymentPlatformMgInternalService;
import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.gui.FormCustomizer;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.device.barcode.BarcodeScannedEvent;
import si.quasara.blagajna.device.barcode.BarcodeScanner;
import si.quasara.blagajna.device.barcode.BarcodeScannerListener;
import si.quasara.blagajna.device.cardreader.CardReader;
import si.quasara.blagajna.device.cardreader.CardReaderListener;
import si.quasara.blagajna.device.cardreader.CardSwipedEvent;
import si.quasara.blagajna.party.data.common.Customer;
import si.quasara.blagajna.party.data.common.EInvoiceOption;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.FieldValidationException;
import si.quasara.common.gui.JDiscountField;
import si.quasara.common.gui.JMoneyField;
import si.quasara.common.gui.date.JDateIntervalTimeHideableChooser;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgIntegerField;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgRadioButton;
import si.quasara.common.gui.mgwidget.MgTextArea;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.ObjectUtils;

public class CustomerForm extends JPanel {

    private final Discount defaultDiscount = new Discount(BigDecimal.ZERO);
    private MyCardReaderListener cardReaderListener = new MyCardReaderListener();
    private MgCheckBox noDebtLimitCheckBox;
    private JMoneyField maxDebtAllowedField;
    private MgIntegerField paymentDueDaysField;
    private JDiscountField discountField;
    private MgTextField customerCardNumberField;
    private MgCheckBox canBeIssuedRepresentationCheckBox;
    private JMoneyField maxDispatchAllowanceField;
    private JDateIntervalTimeHideableChooser dispatchAllowanceValidityField;
    private JPanel mainPanel;
    private MgRadioButton noDispatchDocumentsRadioButton;
    private MgRadioButton unlimitedDispatchDocumentsRadioButton;
    private MgRadioButton limitedDispatchDocumentsRadioButton;
    private CustomerClassComboBox customerClassComboBox;
    private JMoneyField usedUpLimitField;
    private MgRadioButton doesNotReceiveEInvoiceField;
    private MgRadioButton receivesEInvoiceViaEBankField;
    private MgRadioButton receivesEInvoiceViaEMailField;
    private MgCheckBox adyenFundTransferInUseCheckBox;
    private MgTextArea invoiceNoteTextArea;
    private JPanel maxDebtAllowedPanel;
    private MgLabel maxDebtAllowedLabel;
    private JPanel limitDispatchDocumentsSelectionPanel;
    private JPanel limitDispatchDocumentsPanel;
    private MgCheckBox mgAuthorizedToClaimCertificateCheckBox;
    private MgCheckBox payingForCertificateStoreCheckBox;
    private MgLabel fursCertificateLabel;
    private MgCheckBox isDailyOfferDelayedPaymentEnabledCheckBox;
    private MgLabel dailyOfferDelayedPaymentLabel;
    private MgRadioButton receivesEInvoiceViaBizBoxField;
    private MgRadioButton receivesEInvoiceViaBizBoxWithAttachmentsField;

    public CustomerForm() {
        super(new BorderLayout());
        $$$setupUI$$$();
        add(mainPanel);

        noDebtLimitCheckBox.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {
                updateMoneyField(maxDebtAllowedField, noDebtLimitCheckBox);
            }
        });
        updateMoneyField(maxDebtAllowedField, noDebtLimitCheckBox);

        limitedDispatchDocumentsRadioButton.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                maxDispatchAllowanceField.setEnabled(e.getStateChange() == ItemEvent.SELECTED);
                dispatchAllowanceValidityField.setEnabled(e.getStateChange() == ItemEvent.SELECTED);
            }
        });
        paymentDueDaysField.setDefaultValue(0);


        FormCustomizer formCustomizer = FormCustomizer.getInstance(this);
        formCustomizer.registerField("discount", discountField);
        formCustomizer.registerField("customerCardNumber", customerCardNumberField);
        formCustomizer.registerField("dispatchDocumentInterval", dispatchAllowanceValidityField);

        customerClassComboBox.setVisible(Party.defaultParty().isMNZ());

        handleMaxDebtAllowedFields();
        handleDispatchDocumentsLimitFields();

        final boolean isQuasara = Party.defaultParty().isQuasara();
        fursCertificateLabel.setVisible(isQuasara);
        mgAuthorizedToClaimCertificateCheckBox.setVisible(isQuasara);
        payingForCertificateStoreCheckBox.setVisible(isQuasara);

        receivesEInvoiceViaEMailField.setVisible(GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.ESLOG));
        receivesEInvoiceViaBizBoxField.setVisible(GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.ESLOG_BIZBOX));
        receivesEInvoiceViaBizBoxWithAttachmentsField.setVisible(GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.ESLOG_BIZBOX));
        receivesEInvoiceViaBizBoxField.setEnabled(OrganizationUnitSettings.getInstance().isBizBoxServiceInUse());
        receivesEInvoiceViaBizBoxWithAttachmentsField.setEnabled(OrganizationUnitSettings.getInstance().isBizBoxServiceInUse());

        dailyOfferDelayedPaymentLabel.setVisible(GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.DAILY_OFFERS));
        isDailyOfferDelayedPaymentEnabledCheckBox.setVisible(GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.DAILY_OFFERS));

        adyenFundTransferInUseCheckBox.setVisible(PaymentPlatformMgInternalService.isEnabled());
    }

    private void handleMaxDebtAllowedFields() {
        maxDebtAllowedLabel.setVisible(false);
        maxDebtAllowedPanel.setVisible(false);
    }

    private void handleDispatchDocumentsLimitFields() {
        final boolean isVisible = OrganizationUnitSettings.getInstance().isDispatchDocumentsAmountLimits();
        limitDispatchDocumentsSelectionPanel.setVisible(isVisible);
        limitDispatchDocumentsPanel.setVisible(isVisible);
    }

    private void updateMoneyField(JMoneyField moneyField, MgCheckBox checkBox) {
        moneyField.setEnabled(!checkBox.isSelected());
        if(checkBox.isSelected()) {
            moneyField.setMoney(null);
        } else {
            moneyField.reset();
        }
    }

    @Override
    public void addNotify() {
        super.addNotify();
        CardReader.getInstance().addCardReaderListener(cardReaderListener);
        BarcodeScanner.getInstance().addBarcodeScannerListener(cardReaderListener);
    }

    @Override
    public void removeNotify() {
        CardReader.getInstance().removeCardReaderListener(cardReaderListener);
        BarcodeScanner.getInstance().removeBarcodeScannerListener(cardReaderListener);
        super.removeNotify();
    }

    public void validateInput() {
        Integer paymentDueDays = paymentDueDaysField.getValue();
        assertPaymentDueDaysNotNegative(paymentDueDays);

        discountField.getDiscount();
        maxDebtAllowedField.getMoney();
    }

    public void updateForm(Party party, boolean clone) {
        Customer data = party == null ? null : party.getRole(Customer.class);

        paymentDueDaysField.reset();
        customerCardNumberField.reset();
        maxDebtAllowedField.reset();
        maxDispatchAllowanceField.reset();
        dispatchAllowanceValidityField.reset();
        mgAuthorizedToClaimCertificateCheckBox.reset();
        payingForCertificateStoreCheckBox.reset();
        isDailyOfferDelayedPaymentEnabledCheckBox.reset();

        if (data == null) {
            discountField.setDiscount(defaultDiscount);
            noDebtLimitCheckBox.setSelected(false);
            canBeIssuedRepresentationCheckBox.setSelected(false);
            noDispatchDocumentsRadioButton.setSelected(true);
            usedUpLimitField.setMoney(new Money(BigDecimal.ZERO));
            usedUpLimitField.putClientProperty("customerId", null);
            doesNotReceiveEInvoiceField.setSelected(true);
            invoiceNoteTextArea.setText("");
            paymentDueDaysField.setValue(10);
        } else {
            paymentDueDaysField.setValue(data.getPaymentDueDays());
            canBeIssuedRepresentationCheckBox.setSelected(data.isCanBeIssuedRepresentation());
            discountField.setDiscount(data.getDiscount());
            customerCardNumberField.setText(data.getCardNumber());
            invoiceNoteTextArea.setText(data.getInvoiceComment());
            adyenFundTransferInUseCheckBox.setSelected(data.isAdyenFundTransferInUse());
            mgAuthorizedToClaimCertificateCheckBox.setSelected(data.isMgAuthorizedToClaimFursCertificate());
            payingForCertificateStoreCheckBox.setSelected(data.isPayingForCertificateStore());
            isDailyOfferDelayedPaymentEnabledCheckBox.setSelected(data.isDailyOfferDelayedPaymentEnabled());

            noDebtLimitCheckBox.setSelected(data.getMaxDebtAllowed() == null);
            maxDebtAllowedField.setMoney(data.getMaxDebtAllowed());
            if(data.isCanBeIssuedDispatchDocument()) {
                if(data.getMaxDispatchAllowance() != null) {
                    limitedDispatchDocumentsRadioButton.setSelected(true);
                    maxDispatchAllowanceField.setMoney(data.getMaxDispatchAllowance());
                    dispatchAllowanceValidityField.setDateTimeInterval(data.getDispatchAllowanceValidity());
                } else {
                    unlimitedDispatchDocumentsRadioButton.setSelected(true);
                }
            } else {
                noDispatchDocumentsRadioButton.setSelected(true);
            }
            if(data.getEInvoiceOption() == null || clone) {
                doesNotReceiveEInvoiceField.setSelected(true);
            } else {
                switch (data.getEInvoiceOption()) {
                    case NO_E_INVOICE:
                        doesNotReceiveEInvoiceField.setSelected(true);
                        break;
                    case E_INVOICE_VIA_BANK:
                        receivesEInvoiceViaEBankField.setSelected(true);
                        break;
                    case E_INVOICE_VIA_MAIL:
                        receivesEInvoiceViaEMailField.setSelected(true);
                        break;
                    case E_INVOICE_VIA_BIZBOX:
                        receivesEInvoiceViaBizBoxField.setSelected(true);
                        break;
                    case E_INVOICE_VIA_BIZBOX_WITH_ATTACHMENTS:
                        receivesEInvoiceViaBizBoxWithAttachmentsField.setSelected(true);
                        break;
                    default:
                        throw new IllegalStateException("Unknown e-invoice option!");
                }
            }

            customerClassComboBox.setCustomerClass(data.getCustomerClass());

            usedUpLimitField.setMoney(null);
            usedUpLimitField.putClientProperty("customerId", data.getId());
        }
    }

    public void updateData(Session session, Party party, boolean customerRoleEnabled) {
        Customer data = party.getRole(Customer.class);
        if(customerRoleEnabled) {
            if(data == null) {
                data = new Customer(party);
                party.addRole(data);
            }
            data.setCardNumber(customerCardNumberField.getText());

            Integer paymentDueDays = paymentDueDaysField.getValue();
            assertPaymentDueDaysNotNegative(paymentDueDays);
            data.setPaymentDueDays(paymentDueDays);
            data.setDiscount(discountField.getDiscount());
            data.setMaxDebtAllowed(noDebtLimitCheckBox.isSelected() ? null : maxDebtAllowedField.getMoney());
            data.setCanBeIssuedRepresentation(canBeIssuedRepresentationCheckBox.isSelected());
            data.setCustomerClass(customerClassComboBox.getCustomerClass());
            data.setInvoiceComment(invoiceNoteTextArea.getDataSafeText());
            data.setAdyenFundTransferInUse(adyenFundTransferInUseCheckBox.isSelected());
            data.setMgAuthorizedToClaimFursCertificate(mgAuthorizedToClaimCertificateCheckBox.isSelected());
            data.setPayingForCertificateStore(payingForCertificateStoreCheckBox.isSelected());
            data.setDailyOfferDelayedPaymentEnabled(isDailyOfferDelayedPaymentEnabledCheckBox.isSelected());

            if(noDispatchDocumentsRadioButton.isSelected()) {
                data.setCanBeIssuedDispatchDocument(false);
            } else if(unlimitedDispatchDocumentsRadioButton.isSelected()) {
                    data.setCanBeIssuedDispatchDocument(true);
                    data.setMaxDispatchAllowance(null);
                    data.setDispatchAllowanceValidity(null);
            } else if (limitedDispatchDocumentsRadioButton.isSelected()) {
                data.setCanBeIssuedDispatchDocument(true);
                data.setMaxDispatchAllowance(maxDispatchAllowanceField.getMoney());
                data.setDispatchAllowanceValidity(dispatchAllowanceValidityField.getDateTimeInterval());
            } else {
                throw new InternalError("at least one dispatch option radio button should have been selected!");
            }

            data.setEInvoiceOption(getSelectedEInvoiceOption());
        } else {
            party.removeRole(data);
        }
    }

    private EInvoiceOption getSelectedEInvoiceOption() {
        if (doesNotReceiveEInvoiceField.isSelected()) {
            return EInvoiceOption.NO_E_INVOICE;
        } else if (receivesEInvoiceViaEBankField.isSelected()) {
            return EInvoiceOption.E_INVOICE_VIA_BANK;
        } else if (receivesEInvoiceViaEMailField.isSelected()) {
            return EInvoiceOption.E_INVOICE_VIA_MAIL;
        } else if (receivesEInvoiceViaBizBoxField.isSelected()) {
            return EInvoiceOption.E_INVOICE_VIA_BIZBOX;
        } else if (receivesEInvoiceViaBizBoxWithAttachmentsField.isSelected()) {
            return EInvoiceOption.E_INVOICE_VIA_BIZBOX_WITH_ATTACHMENTS;
        } else {
            return null;
        }
    }

    private void assertPaymentDueDaysNotNegative(Integer paymentDueDays) {
        if (paymentDueDays != null && paymentDueDays < 0) {
            throw new FieldValidationException(
                    I18n.i18n("PartyBasicsForm.InvalidPaymentDueDays", "Please enter a valid value for payment due (days)"),
                    paymentDueDaysField);
        }
    }

    private boolean canBeIssuedDispatchDocument() {
        return unlimitedDispatchDocumentsRadioButton.isSelected() || limitedDispatchDocumentsRadioButton.isSelected();
    }

    public boolean isModified(Party party) {
        Customer data = party == null ? null : party.getRole(Customer.class);
        if(data == null) {
            return customerClassComboBox.isEntered()
                        || customerCardNumberField.isEntered()
                        || discountField.isEntered() && !defaultDiscount.equals(discountField.getDiscount())
                        || noDebtLimitCheckBox.isEntered()
                        || !noDispatchDocumentsRadioButton.isSelected()
                        || canBeIssuedRepresentationCheckBox.isEntered()
                        || maxDebtAllowedField.isModified()
                        || paymentDueDaysField.getValue() != 10
                        || maxDebtAllowedField.getMoney() != null
                        || dispatchAllowanceValidityField.isEntered()
                        || !doesNotReceiveEInvoiceField.isSelected()
                        || adyenFundTransferInUseCheckBox.isSelected()
                        || mgAuthorizedToClaimCertificateCheckBox.isSelected()
                        || payingForCertificateStoreCheckBox.isSelected()
                        || isDailyOfferDelayedPaymentEnabledCheckBox.isSelected()
                        || invoiceNoteTextArea.isEntered();
        } else {
            return ObjectUtils.isDifferent(customerClassComboBox.getCustomerClass(), data.getCustomerClass())
                    || ObjectUtils.isDifferent(customerCardNumberField.getText(), data.getCardNumber())
                    || ObjectUtils.isDifferent(canBeIssuedDispatchDocument(), data.isCanBeIssuedDispatchDocument())
                    || ObjectUtils.isDifferent(canBeIssuedRepresentationCheckBox.isSelected(), data.isCanBeIssuedRepresentation())
                    || ObjectUtils.isDifferent(mgAuthorizedToClaimCertificateCheckBox.isSelected(), data.isMgAuthorizedToClaimFursCertificate())
                    || ObjectUtils.isDifferent(payingForCertificateStoreCheckBox.isSelected(), data.isPayingForCertificateStore())
                    || ObjectUtils.isDifferent(isDailyOfferDelayedPaymentEnabledCheckBox.isSelected(), data.isDailyOfferDelayedPaymentEnabled())
                    || ObjectUtils.isDifferent(discountField.getDiscount(), data.getDiscount())
                    || ObjectUtils.isDifferent(paymentDueDaysField.getValue(), data.getPaymentDueDays())
                    || (noDebtLimitCheckBox.isSelected() && data.getMaxDebtAllowed() != null)
                    || (!noDebtLimitCheckBox.isSelected() && ObjectUtils.isDifferent(maxDebtAllowedField.getMoney(), data.getMaxDebtAllowed()))
                    || (!noDispatchDocumentsRadioButton.isSelected()
                            && (ObjectUtils.isDifferent(maxDispatchAllowanceField.getMoney(), data.getMaxDispatchAllowance())
                            || ObjectUtils.isDifferent(dispatchAllowanceValidityField.getDateTimeInterval(), data.getDispatchAllowanceValidity())))
                    || ObjectUtils.isDifferent(invoiceNoteTextArea.getDataSafeText(), data.getInvoiceComment())
                    || ObjectUtils.isDifferent(adyenFundTransferInUseCheckBox.isSelected(), data.isAdyenFundTransferInUse())
                    || ObjectUtils.isDifferent(getSelectedEInvoiceOption(), data.getEInvoiceOption());
        }
    }

    public String getTitle() {
        return I18n.i18n("CustomerForm.Title", "Customer");
    }

    private void createUIComponents() {
        // Subclassed so that the used-up amount is loaded in the background once the field is painted
        usedUpLimitField = new JMoneyField() {

            private Thread usedUpAllowanceLoadingThread;

            @Override
            public void paint(Graphics g) {
                super.paint(g);
                if(getMoney() == null && usedUpAllowanceLoadingThread == null) {
                    Long customerId = (Long) getClientProperty("customerId");
                    if(customerId != null) {
                        usedUpAllowanceLoadingThread = new UsedUpAllowanceLoadingThread(this, customerId);
                        usedUpAllowanceLoadingThread.start();
                    }
                }
            }

            @Override
            public void setMoney(@Nullable Money money) {
                super.setMoney(money);
                usedUpAllowanceLoadingThread = null;
            }
        };
    }


    private static class UsedUpAllowanceLoadingThread extends Thread {

        private final long customerId;
        private JMoneyField moneyField;

        public UsedUpAllowanceLoadingThread(JMoneyField moneyField, long customerId) {
            this.moneyField = moneyField;
            this.customerId = customerId;
        }

        @Override
        public void run() {
            Session session = HibernateUtils.createSession();
            try {
                Customer customer = (Customer) session.load(Customer.class, customerId);

                final Money usedUpAllowance = new Money(customer.getParty().getUsedUpAllowanceAmount(customer.getDispatchAllowanceValidity()));

                EventQueue.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        moneyField.setMoney(usedUpAllowance);
                    }
                });
            } finally {
                session.close();
            }
        }
    }

    private class MyCardReaderListener implements CardReaderListener, BarcodeScannerListener {

        @Override
        public void cardSwiped(CardSwipedEvent event) {
            customerCardNumberField.setText(event.getCode());
        }

        @Override
        public Integer getPriority() {
            return 0;
        }

        @Override
        public void barcodeScanned(BarcodeScannedEvent event) {
            customerCardNumberField.setText(event.getBarcode());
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
        createUIComponents();
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(20, 2, new Insets(0, 0, 0, 0), -1, -1));
        maxDebtAllowedLabel = new MgLabel();
        maxDebtAllowedLabel.setText("Max debt allowed:");
        maxDebtAllowedLabel.setZz_i18n("Party.PersonBasicsForm.MaxDebtAlowedLabel");
        mainPanel.add(maxDebtAllowedLabel, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final Spacer spacer1 = new Spacer();
        mainPanel.add(spacer1, new GridConstraints(19, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        maxDebtAllowedPanel = new JPanel();
        maxDebtAllowedPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(maxDebtAllowedPanel, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        noDebtLimitCheckBox = new MgCheckBox();
        noDebtLimitCheckBox.setActionCommand("NoLimit");
        noDebtLimitCheckBox.setSelectedDefault(false);
        noDebtLimitCheckBox.setText("No limit");
        noDebtLimitCheckBox.setZz_i18n("Party.PersonBasicsForm.NoLimitCheckBox");
        maxDebtAllowedPanel.add(noDebtLimitCheckBox, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        maxDebtAllowedField = new JMoneyField();
        maxDebtAllowedPanel.add(maxDebtAllowedField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("Discount:");
        mgLabel1.setZz_i18n("Party.PersonBasicsForm.DiscountLabel");
        mainPanel.add(mgLabel1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        discountField = new JDiscountField();
        discountField.setBoundProperty("discount");
        mainPanel.add(discountField, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        final MgLabel mgLabel2 = new MgLabel();
        mgLabel2.setText("Card number:");
        mgLabel2.setZz_i18n("Party.PersonBasicsForm.PasswordLabel");
        mainPanel.add(mgLabel2, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        customerCardNumberField = new MgTextField();
        mainPanel.add(customerCardNumberField, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        final MgLabel mgLabel3 = new MgLabel();
        mgLabel3.setText("Payment due Days:");
        mgLabel3.setZz_i18n("Party.PersonBasicsForm.PaymentDueDaysLabel");
        mainPanel.add(mgLabel3, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), 3, -1));
        mainPanel.add(panel1, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        paymentDueDaysField = new MgIntegerField();
        paymentDueDaysField.setBoundProperty("paymentDueDays");
        paymentDueDaysField.setColumns(4);
        paymentDueDaysField.setText("");
        panel1.add(paymentDueDaysField, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel4 = new MgLabel();
        mgLabel4.setText("days");
        mgLabel4.setZz_i18n("Party.OrganizationBasicsForm.DaysLabel");
        panel1.add(mgLabel4, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel5 = new MgLabel();
        mgLabel5.setText("Dispatch documents:");
        mgLabel5.setZz_i18n("CustomerForm.DispatchDocumentsLabel");
        mainPanel.add(mgLabel5, new GridConstraints(6, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        noDispatchDocumentsRadioButton = new MgRadioButton();
        noDispatchDocumentsRadioButton.setSelected(true);
        noDispatchDocumentsRadioButton.setText("This customer is not allowed to be issued dispatch documents");
        noDispatchDocumentsRadioButton.setZz_i18n("CustomerForm.NoDispatchDocumentsRadioButton");
        mainPanel.add(noDispatchDocumentsRadioButton, new GridConstraints(6, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        unlimitedDispatchDocumentsRadioButton = new MgRadioButton();
        unlimitedDispatchDocumentsRadioButton.setText("This customer can be issued dispatch documents without any limitations");
        unlimitedDispatchDocumentsRadioButton.setZz_i18n("CustomerForm.UnlimitedDispatchDocumentsRadioButton");
        mainPanel.add(unlimitedDispatchDocumentsRadioButton, new GridConstraints(7, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        limitDispatchDocumentsSelectionPanel = new JPanel();
        limitDispatchDocumentsSelectionPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(limitDispatchDocumentsSelectionPanel, new GridConstraints(8, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        limitedDispatchDocumentsRadioButton = new MgRadioButton();
        limitedDispatchDocumentsRadioButton.setText("This customer can be issued dispatch documents up to the following limit:");
        limitedDispatchDocumentsRadioButton.setZz_i18n("CustomerForm.LimitedDispatchDocumentsRadioButton");
        limitDispatchDocumentsSelectionPanel.add(limitedDispatchDocumentsRadioButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        maxDispatchAllowanceField = new JMoneyField();
        limitDispatchDocumentsSelectionPanel.add(maxDispatchAllowanceField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        limitDispatchDocumentsPanel = new JPanel();
        limitDispatchDocumentsPanel.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(limitDispatchDocumentsPanel, new GridConstraints(9, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        dispatchAllowanceValidityField = new JDateIntervalTimeHideableChooser();
        limitDispatchDocumentsPanel.add(dispatchAllowanceValidityField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel6 = new MgLabel();
        mgLabel6.setText("from");
        mgLabel6.setZz_i18n("Party.PersonBasicsForm.DispatchAllowanceValidFromLabel");
        limitDispatchDocumentsPanel.add(mgLabel6, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 2, false));
        final MgLabel mgLabel7 = new MgLabel();
        mgLabel7.setText("used up:");
        mgLabel7.setZz_i18n("Party.PersonBasicsForm.UsedUpAmountLabel");
        limitDispatchDocumentsPanel.add(mgLabel7, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 2, false));
        usedUpLimitField.setEditable(false);
        usedUpLimitField.setEnabled(true);
        limitDispatchDocumentsPanel.add(usedUpLimitField, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel8 = new MgLabel();
        mgLabel8.setText("Representation:");
        mgLabel8.setZz_i18n("CustomerForm.RepresentationLabel");
        mainPanel.add(mgLabel8, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        canBeIssuedRepresentationCheckBox = new MgCheckBox();
        canBeIssuedRepresentationCheckBox.setText("Can be issued representation");
        canBeIssuedRepresentationCheckBox.setZz_i18n("PartyAdditionalDataForm.CanBeIssuedRepresentationLabel");
        mainPanel.add(canBeIssuedRepresentationCheckBox, new GridConstraints(5, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel9 = new MgLabel();
        mgLabel9.setText("Customer class:");
        mgLabel9.setZz_i18n("Party.PersonBasicsForm.CustomerClassLabel");
        mainPanel.add(mgLabel9, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        customerClassComboBox = new CustomerClassComboBox();
        mainPanel.add(customerClassComboBox, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel10 = new MgLabel();
        mgLabel10.setText("E - Invoice:");
        mgLabel10.setZz_i18n("CustomerForm.EInvoice");
        mainPanel.add(mgLabel10, new GridConstraints(10, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        doesNotReceiveEInvoiceField = new MgRadioButton();
        doesNotReceiveEInvoiceField.setSelected(true);
        doesNotReceiveEInvoiceField.setText("does not receive e-invoice");
        doesNotReceiveEInvoiceField.setZz_i18n("CustomerForm.NoEInvoice");
        mainPanel.add(doesNotReceiveEInvoiceField, new GridConstraints(10, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        receivesEInvoiceViaEBankField = new MgRadioButton();
        receivesEInvoiceViaEBankField.setText("receives e-invoice via e-bank");
        receivesEInvoiceViaEBankField.setZz_i18n("CustomerForm.EInvoiceViaBank");
        mainPanel.add(receivesEInvoiceViaEBankField, new GridConstraints(11, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        receivesEInvoiceViaEMailField = new MgRadioButton();
        receivesEInvoiceViaEMailField.setText("receives e-invoice via e-mail");
        receivesEInvoiceViaEMailField.setZz_i18n("CustomerForm.EInvoiceViaEMail");
        mainPanel.add(receivesEInvoiceViaEMailField, new GridConstraints(12, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel11 = new MgLabel();
        mgLabel11.setText("Invoice note:");
        mgLabel11.setZz_i18n("CustomerFormInvoiceNoteLabel");
        mainPanel.add(mgLabel11, new GridConstraints(16, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JScrollPane scrollPane1 = new JScrollPane();
        mainPanel.add(scrollPane1, new GridConstraints(16, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        invoiceNoteTextArea = new MgTextArea();
        invoiceNoteTextArea.setRows(3);
        scrollPane1.setViewportView(invoiceNoteTextArea);
        fursCertificateLabel = new MgLabel();
        fursCertificateLabel.setText("FURS certificate:");
        fursCertificateLabel.setZz_i18n("CustomerFormInvoice.FursCertificateLabel");
        mainPanel.add(fursCertificateLabel, new GridConstraints(17, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 1, false));
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(panel2, new GridConstraints(17, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        payingForCertificateStoreCheckBox = new MgCheckBox();
        payingForCertificateStoreCheckBox.setText("is paying for certificate store");
        payingForCertificateStoreCheckBox.setZz_i18n("CustomerFormInvoice.IsPayingForCertificateStore");
        panel2.add(payingForCertificateStoreCheckBox, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        mgAuthorizedToClaimCertificateCheckBox = new MgCheckBox();
        mgAuthorizedToClaimCertificateCheckBox.setText("is Quasara authorized to claim certificate");
        mgAuthorizedToClaimCertificateCheckBox.setZz_i18n("CustomerFormInvoice.IsQuasaraAuthorizedToClaimCertificate");
        panel2.add(mgAuthorizedToClaimCertificateCheckBox, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        isDailyOfferDelayedPaymentEnabledCheckBox = new MgCheckBox();
        isDailyOfferDelayedPaymentEnabledCheckBox.setText("Delayed payment");
        isDailyOfferDelayedPaymentEnabledCheckBox.setZz_i18n("CustomerForm.DailyOfferDelayedPaymentEnabledCheckBox");
        mainPanel.add(isDailyOfferDelayedPaymentEnabledCheckBox, new GridConstraints(18, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        dailyOfferDelayedPaymentLabel = new MgLabel();
        dailyOfferDelayedPaymentLabel.setText("Daily offer:");
        dailyOfferDelayedPaymentLabel.setZz_i18n("CustomerForm.DailyOfferLabel");
        mainPanel.add(dailyOfferDelayedPaymentLabel, new GridConstraints(18, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        receivesEInvoiceViaBizBoxField = new MgRadioButton();
        receivesEInvoiceViaBizBoxField.setText("receives e-invoice via bizBox");
        receivesEInvoiceViaBizBoxField.setZz_i18n("CustomerForm.EInvoiceViaBizBox");
        mainPanel.add(receivesEInvoiceViaBizBoxField, new GridConstraints(13, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        receivesEInvoiceViaBizBoxWithAttachmentsField = new MgRadioButton();
        receivesEInvoiceViaBizBoxWithAttachmentsField.setText("receives e-invoice via bizBox with attachments");
        receivesEInvoiceViaBizBoxWithAttachmentsField.setZz_i18n("CustomerForm.EInvoiceViaBizBoxWithAttachments");
        mainPanel.add(receivesEInvoiceViaBizBoxWithAttachmentsField, new GridConstraints(14, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        adyenFundTransferInUseCheckBox = new MgCheckBox();
        adyenFundTransferInUseCheckBox.setText("Adyen fund transfer in use");
        adyenFundTransferInUseCheckBox.setZz_i18n("CustomerForm.AdyenFundTransferInUseCheckBox");
        mainPanel.add(adyenFundTransferInUseCheckBox, new GridConstraints(15, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        mgLabel1.setLabelFor(discountField);
        mgLabel2.setLabelFor(customerCardNumberField);
        mgLabel3.setLabelFor(paymentDueDaysField);
        mgLabel5.setLabelFor(noDispatchDocumentsRadioButton);
        mgLabel6.setLabelFor(dispatchAllowanceValidityField);
        mgLabel7.setLabelFor(usedUpLimitField);
        mgLabel8.setLabelFor(canBeIssuedRepresentationCheckBox);
        mgLabel9.setLabelFor(customerClassComboBox);
        ButtonGroup buttonGroup;
        buttonGroup = new ButtonGroup();
        buttonGroup.add(limitedDispatchDocumentsRadioButton);
        buttonGroup.add(limitedDispatchDocumentsRadioButton);
        buttonGroup.add(noDispatchDocumentsRadioButton);
        buttonGroup.add(unlimitedDispatchDocumentsRadioButton);
        buttonGroup = new ButtonGroup();
        buttonGroup.add(doesNotReceiveEInvoiceField);
        buttonGroup.add(receivesEInvoiceViaEBankField);
        buttonGroup.add(receivesEInvoiceViaEMailField);
        buttonGroup.add(receivesEInvoiceViaBizBoxField);
        buttonGroup.add(receivesEInvoiceViaBizBoxWithAttachmentsField);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
