/*
 * Builds a Swing panel that edits the Customer role of a Party. updateForm copies a Customer (or
 * new-customer defaults) into the widgets, and the user edits them. validateInput checks a few
 * fields, updateData writes the widgets back into the Party, and isModified compares the widgets
 * with the stored role or with the same defaults. While the panel is attached to a displayed
 * hierarchy, one listener receives card swipes and barcode scans and writes the code into the card
 * number field. The read-only used-up amount is fetched lazily on a background thread the first
 * time the field paints with no amount but with a customer id attached.
 */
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
import si.quasara.common.gui.date.JDateIntervalChooser;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgIntegerField;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgRadioButton;
import si.quasara.common.gui.mgwidget.MgTextArea;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.ObjectUtils;

/**
 * Callers should run updateForm before isModified or updateData, because both compare or read
 * widget state that updateForm establishes, and updateData reuses or creates the Customer role on
 * the Party passed in.
 */
public class CustomerForm extends JPanel {

    /** Used to notify if user set discount, or only set a default one by form load. */
    private final Discount defaultDiscount = new Discount(BigDecimal.ZERO);

    /**
     * One listener instance serves both the card reader and the barcode scanner, so the same
     * object is registered in addNotify and unregistered in removeNotify.
     */
    private MyCardReaderListener cardReaderListener = new MyCardReaderListener();
    private MgCheckBox noDebtLimitCheckBox;
    private JMoneyField maxDebtAllowedField;
    private MgIntegerField paymentDueDaysField;
    private JDiscountField discountField;
    private MgTextField customerCardNumberField;
    private MgCheckBox canBeIssuedRepresentationCheckBox;
    private JMoneyField maxDispatchAllowanceField;
    private JDateIntervalChooser dispatchAllowanceValidityField;
    private JPanel mainPanel;
    private MgRadioButton noDispatchDocumentsRadioButton;
    private MgRadioButton unlimitedDispatchDocumentsRadioButton;
    private MgRadioButton limitedDispatchDocumentsRadioButton;
    private CustomerClassComboBox customerClassComboBox;
    /**
     * Built in createUIComponents as an anonymous JMoneyField subclass that starts the background
     * load from paint, not as a plain JMoneyField.
     */
    private JMoneyField usedUpLimitField;
    private MgRadioButton doesNotReceiveEInvoiceField;
    private MgRadioButton receivesEInvoiceViaEBankField;
    private MgRadioButton receivesEInvoiceViaEMailField;
    private MgCheckBox printNoteOnInvoiceCheckBox;
    private MgTextArea invoiceNoteTextArea;
    /**
     * This panel and its label are always hidden by handleMaxDebtAllowedFields, yet the checkbox
     * and money field inside it still feed updateData and isModified.
     */
    private JPanel maxDebtAllowedPanel;
    private MgLabel maxDebtAllowedLabel;
    private JPanel limitDispatchDocumentsSelectionPanel;
    private JPanel limitDispatchDocumentsPanel;

    /**
     * $$$setupUI$$$ must run before anything else here, because every widget field is null until
     * it has built them.
     */
    public CustomerForm() {
        super(new BorderLayout());
        $$$setupUI$$$();
        add(mainPanel);
        // Keeps the max debt field disabled and emptied while "no limit" is ticked; the listener
        // only fires on a state change.
        noDebtLimitCheckBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                updateMoneyField(maxDebtAllowedField, noDebtLimitCheckBox);
            }
        });
        // Called once by hand so the field matches the checkbox's initial unselected state, which
        // never produces an item event.
        updateMoneyField(maxDebtAllowedField, noDebtLimitCheckBox);

        // The button group deselects this radio when another dispatch option is picked, so the
        // DESELECTED event disables the amount and validity fields again. Example: choose limited
        // and both are enabled; then choose unlimited and both are disabled.
        limitedDispatchDocumentsRadioButton.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                maxDispatchAllowanceField.setEnabled(e.getStateChange() == ItemEvent.SELECTED);
                dispatchAllowanceValidityField.setEnabled(e.getStateChange() == ItemEvent.SELECTED);
            }
        });

        paymentDueDaysField.setDefaultValue(0);

        // Registers three widgets under string keys with the customizer obtained for this panel.
        FormCustomizer formCustomizer = FormCustomizer.getInstance(this);
        formCustomizer.registerField("discount", discountField);
        formCustomizer.registerField("customerCardNumber", customerCardNumberField);
        formCustomizer.registerField("dispatchDocumentInterval", dispatchAllowanceValidityField);

        // The customer class row is shown only when the default party reports isMNZ.
        customerClassComboBox.setVisible(Party.defaultParty().isMNZ());
        handleMaxDebtAllowedFields();
        handleDispatchDocumentsLimitFields();
        // The e-mail option is hidden unless the ESLOG module is enabled, but updateForm can still
        // select it from stored data.
        receivesEInvoiceViaEMailField.setVisible(GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.ESLOG));
    }

    /**
     * Hides the whole max debt row unconditionally; the widgets stay alive, so a stored limit
     * still round-trips through updateForm and updateData.
     */
    private void handleMaxDebtAllowedFields() {
        maxDebtAllowedLabel.setVisible(false);
        maxDebtAllowedPanel.setVisible(false);
    }

    /**
     * The limited-dispatch radio with its amount, and the validity and used-up row, appear only
     * when the organization unit enables amount limits. The "none" and "unlimited" radios are
     * always visible.
     */
    private void handleDispatchDocumentsLimitFields() {
        boolean isVisible = OrganizationUnitSettings.getInstance().isDispatchDocumentsAmountLimits();
        limitDispatchDocumentsSelectionPanel.setVisible(isVisible);
        limitDispatchDocumentsPanel.setVisible(isVisible);
    }

    /**
     * Example: ticking "no limit" disables the field and sets its money to null; unticking
     * re-enables it and calls reset on it.
     */
    private void updateMoneyField(JMoneyField moneyField, MgCheckBox checkBox) {
        moneyField.setEnabled(!checkBox.isSelected());
        if (checkBox.isSelected()) {
            moneyField.setMoney(null);
        } else {
            moneyField.reset();
        }
    }

    /**
     * Registers with the device singletons once the panel becomes displayable, so scans only reach
     * a form that is on screen.
     */
    @Override
    public void addNotify() {
        super.addNotify();
        CardReader.getInstance().addCardReaderListener(cardReaderListener);
        BarcodeScanner.getInstance().addBarcodeScannerListener(cardReaderListener);
    }

    /**
     * Unregisters before super.removeNotify so that each registration from addNotify is undone;
     * otherwise the singletons would keep calling into a detached form.
     */
    @Override
    public void removeNotify() {
        CardReader.getInstance().removeCardReaderListener(cardReaderListener);
        BarcodeScanner.getInstance().removeBarcodeScannerListener(cardReaderListener);
        super.removeNotify();
    }

    /**
     * Only the payment-due check is explicit; the discount and money getters are called for their
     * side effects and their values are discarded.
     */
    public void validateInput() {
        Integer paymentDueDays = paymentDueDaysField.getValue();
        // A null value passes; only a negative number raises FieldValidationException tied to the
        // due-days field.
        assertPaymentDueDaysNotNegative(paymentDueDays);

        discountField.getDiscount();
        maxDebtAllowedField.getMoney();
    }

    /**
     * The clone flag only affects the e-invoice choice: a cloned party always starts with "does
     * not receive e-invoice", while every other value is copied.
     */
    public void updateForm(Party party, boolean clone) {
        // A null party and a party without a Customer role are handled the same way, through the
        // defaults branch.
        Customer data = party == null ? null : (Customer) party.getRole(Customer.class);
        // Resets clear values left from a previously shown party before the new ones are applied.
        // The text area and checkbox for the invoice note are not reset here.
        paymentDueDaysField.reset();
        customerCardNumberField.reset();
        maxDebtAllowedField.reset();
        maxDispatchAllowanceField.reset();
        dispatchAllowanceValidityField.reset();
        // These defaults (zero discount, 10 days, no dispatch, no e-invoice) must match the checks
        // in isModified's null branch, or an untouched new-customer form would report changes.
        if (data == null) {
            discountField.setDiscount(defaultDiscount);
            noDebtLimitCheckBox.setSelected(false);
            canBeIssuedRepresentationCheckBox.setSelected(false);
            noDispatchDocumentsRadioButton.setSelected(true);
            // Shows zero and clears the customer id, so the paint override has no id and starts no
            // background load.
            usedUpLimitField.setMoney(new Money(BigDecimal.ZERO));
            usedUpLimitField.putClientProperty("customerId", null);
            doesNotReceiveEInvoiceField.setSelected(true);
            paymentDueDaysField.setValue(10);
        } else {
            paymentDueDaysField.setValue(data.getPaymentDueDays());
            canBeIssuedRepresentationCheckBox.setSelected(data.isCanBeIssuedRepresentation());
            discountField.setDiscount(data.getDiscount());
            customerCardNumberField.setText(data.getCardNumber());
            invoiceNoteTextArea.setText(data.getInvoiceComment());
            printNoteOnInvoiceCheckBox.setSelected(data.isPrintInvoiceComment());
            // A null stored limit means "no limit". The checkbox is set first, so its listener can
            // enable or clear the field, and setMoney then applies the stored amount. Example: a
            // limit of 500 unticks the box, enabling the field, and then 500 is shown.
            noDebtLimitCheckBox.setSelected(data.getMaxDebtAllowed() == null);
            maxDebtAllowedField.setMoney(data.getMaxDebtAllowed());
            // Maps stored data onto the three radios: dispatch not allowed gives "none"; allowed
            // with a null maximum gives "unlimited"; otherwise "limited", with the amount and
            // validity interval filled in.
            if (data.isCanBeIssuedDispatchDocument()) {
                if (data.getMaxDispatchAllowance() == null) {
                    unlimitedDispatchDocumentsRadioButton.setSelected(true);
                } else {
                    limitedDispatchDocumentsRadioButton.setSelected(true);
                    maxDispatchAllowanceField.setMoney(data.getMaxDispatchAllowance());
                    dispatchAllowanceValidityField.setDateTimeInterval(data.getDispatchAllowanceValidity());
                }
            } else {
                noDispatchDocumentsRadioButton.setSelected(true);
            }
            // A missing option is treated like NO_E_INVOICE.
            if (data.getEInvoiceOption() == null || clone) {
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
                    default:
                        // Reached only by an EInvoiceOption constant that none of the cases above
                        // handles.
                        throw new IllegalStateException("Unknown e-invoice option!");
                }
            }
            customerClassComboBox.setCustomerClass(data.getCustomerClass());
            // A null amount together with the customer id makes the next paint start
            // UsedUpAllowanceLoadingThread. setMoney also clears any stale loader reference.
            usedUpLimitField.setMoney(null);
            usedUpLimitField.putClientProperty("customerId", data.getId());
        }
    }

    /**
     * With the role disabled, the existing Customer role is removed. With it enabled, the role is
     * created and attached if missing, and every widget value is written into it.
     */
    public void updateData(Session session, Party party, boolean customerRoleEnabled) {
        Customer data = (Customer) party.getRole(Customer.class);
        if (customerRoleEnabled) {
            if (data == null) {
                data = new Customer(party);
                party.addRole(data);
            }
            data.setCardNumber(customerCardNumberField.getText());
            Integer paymentDueDays = paymentDueDaysField.getValue();
            // Repeated here because updateData can be called without validateInput; a negative
            // value aborts before any field of the role is written.
            assertPaymentDueDaysNotNegative(paymentDueDays);
            data.setPaymentDueDays(paymentDueDays);
            data.setDiscount(discountField.getDiscount());
            // Ticking "no limit" stores null, which updateForm reads back as "no limit".
            data.setMaxDebtAllowed(noDebtLimitCheckBox.isSelected() ? null : maxDebtAllowedField.getMoney());
            data.setCanBeIssuedRepresentation(canBeIssuedRepresentationCheckBox.isSelected());
            data.setCustomerClass(customerClassComboBox.getCustomerClass());
            data.setInvoiceComment(invoiceNoteTextArea.getDataSafeText());
            data.setPrintInvoiceComment(printNoteOnInvoiceCheckBox.isSelected());
            // Choosing "none" only clears the flag; any stored maximum and validity stay as they
            // were.
            if (noDispatchDocumentsRadioButton.isSelected()) {
                data.setCanBeIssuedDispatchDocument(false);
            } else if (unlimitedDispatchDocumentsRadioButton.isSelected()) {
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
            // The reverse of the switch in updateForm: each radio maps to exactly one
            // EInvoiceOption constant.
            if (doesNotReceiveEInvoiceField.isSelected()) {
                data.setEInvoiceOption(EInvoiceOption.NO_E_INVOICE);
            } else if (receivesEInvoiceViaEBankField.isSelected()) {
                data.setEInvoiceOption(EInvoiceOption.E_INVOICE_VIA_BANK);
            } else if (receivesEInvoiceViaEMailField.isSelected()) {
                data.setEInvoiceOption(EInvoiceOption.E_INVOICE_VIA_MAIL);
            } else {
                throw new InternalError("at least one dispatch option radio button should have been selected!");
            }
        } else {
            party.removeRole(data);
        }
    }

    /**
     * Shared by validateInput and updateData, so both reject the same inputs with the same message
     * and field.
     */
    private void assertPaymentDueDaysNotNegative(Integer paymentDueDays) {
        if (paymentDueDays != null && paymentDueDays < 0) {
            throw new FieldValidationException(
                    I18n.i18n("PartyBasicsForm.InvalidPaymentDueDays", "Please enter a valid value for payment due (days)"),
                    paymentDueDaysField
            );
        }
    }

    /**
     * True for either the unlimited or the limited option, mirroring the stored
     * isCanBeIssuedDispatchDocument flag.
     */
    private boolean canBeIssuedDispatchDocument() {
        return unlimitedDispatchDocumentsRadioButton.isSelected() || limitedDispatchDocumentsRadioButton.isSelected();
    }

    /**
     * When there is no Customer role, changes are judged against the defaults from updateForm's
     * null branch. Example: typing a 0 discount makes the field entered, but it equals
     * defaultDiscount, so it alone does not count; changing due days from 10 to 14 does.
     */
    public boolean isModified(Party party) {
        Customer data = party == null ? null : (Customer) party.getRole(Customer.class);
        if (data == null) {
            return customerClassComboBox.isEntered()
                    || customerCardNumberField.isEntered()
                    || (discountField.isEntered() && !defaultDiscount.equals(discountField.getDiscount()))
                    || noDebtLimitCheckBox.isEntered()
                    || !noDispatchDocumentsRadioButton.isSelected()
                    || canBeIssuedRepresentationCheckBox.isEntered()
                    || maxDebtAllowedField.isModified()
                    || ObjectUtils.isDifferent(paymentDueDaysField.getValue(), 10)
                    || maxDebtAllowedField.getMoney() != null
                    || dispatchAllowanceValidityField.isEntered()
                    || !doesNotReceiveEInvoiceField.isSelected()
                    || printNoteOnInvoiceCheckBox.isSelected()
                    || invoiceNoteTextArea.isEntered();
        }
        // With a stored role, each widget is compared with its stored value through
        // ObjectUtils.isDifferent. The dispatch amount and validity count only while some dispatch
        // option is selected. Example: stored "not allowed", and the user picks unlimited, so
        // canBeIssuedDispatchDocument becomes true against false and the form is modified.
        return ObjectUtils.isDifferent(customerClassComboBox.getCustomerClass(), data.getCustomerClass())
                || ObjectUtils.isDifferent(customerCardNumberField.getText(), data.getCardNumber())
                || ObjectUtils.isDifferent(canBeIssuedDispatchDocument(), data.isCanBeIssuedDispatchDocument())
                || ObjectUtils.isDifferent(canBeIssuedRepresentationCheckBox.isSelected(), data.isCanBeIssuedRepresentation())
                || ObjectUtils.isDifferent(discountField.getDiscount(), data.getDiscount())
                || ObjectUtils.isDifferent(paymentDueDaysField.getValue(), data.getPaymentDueDays())
                || (noDebtLimitCheckBox.isSelected() && data.getMaxDebtAllowed() != null)
                || (!noDebtLimitCheckBox.isSelected() && ObjectUtils.isDifferent(maxDebtAllowedField.getMoney(), data.getMaxDebtAllowed()))
                || (!noDispatchDocumentsRadioButton.isSelected()
                        && (ObjectUtils.isDifferent(maxDispatchAllowanceField.getMoney(), data.getMaxDispatchAllowance())
                        || ObjectUtils.isDifferent(dispatchAllowanceValidityField.getDateTimeInterval(), data.getDispatchAllowanceValidity())))
                || ObjectUtils.isDifferent(invoiceNoteTextArea.getDataSafeText(), data.getInvoiceComment())
                || ObjectUtils.isDifferent(printNoteOnInvoiceCheckBox.isSelected(), data.isPrintInvoiceComment());
    }

    /**
     * Returns the translated title, falling back to "Customer".
     */
    public String getTitle() {
        return I18n.i18n("CustomerForm.Title", "Customer");
    }

    /**
     * Must run before the layout is built, because $$$setupUI$$$ configures and places
     * usedUpLimitField later on.
     */
    private void createUIComponents() {
        usedUpLimitField = new JMoneyField() {
            // Non-null while a load is pending, so frequent repaints do not start duplicate
            // threads for the same customer.
            private Thread usedUpAllowanceLoadingThread;

            @Override
            public void paint(Graphics g) {
                super.paint(g);
                // Loads only when nothing is shown yet. Once the loader's amount arrives, money is
                // non-null and later paints start nothing.
                if (getMoney() == null && usedUpAllowanceLoadingThread == null) {
                    // Set by updateForm: null for a new customer, so no load is attempted for it.
                    Long customerId = (Long) getClientProperty("customerId");
                    if (customerId != null) {
                        usedUpAllowanceLoadingThread = new UsedUpAllowanceLoadingThread(this, customerId);
                        usedUpAllowanceLoadingThread.start();
                    }
                }
            }

            @Override
            public void setMoney(@Nullable Money money) {
                super.setMoney(money);
                // Clearing the reference on every setMoney, including the loader's own result,
                // lets a later null amount start a fresh load.
                usedUpAllowanceLoadingThread = null;
            }
        };
    }

    /**
     * Lays out a 16-row, 2-column grid. Labels sit in column 0 and editors in column 1, in this
     * order: class, discount, due days, card, max debt, representation, dispatch options (rows 6
     * to 9), e-invoice options (10 to 12), note and print checkbox. The spacer in row 15 takes up
     * the remaining height.
     */
    private void $$$setupUI$$$() {
        createUIComponents();
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(16, 2, new Insets(0, 0, 0, 0), -1, -1));
        maxDebtAllowedLabel = new MgLabel();
        maxDebtAllowedLabel.setText("Max debt allowed:");
        maxDebtAllowedLabel.setZz_i18n("Party.PersonBasicsForm.MaxDebtAlowedLabel");
        // The first four GridConstraints arguments are row, column, row span and column span.
        mainPanel.add(maxDebtAllowedLabel, new GridConstraints(4, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        Spacer spacer1 = new Spacer();
        mainPanel.add(spacer1, new GridConstraints(15, 0, 1, 1, 0, 2, 1, 4, null, null, null, 0, false));
        maxDebtAllowedPanel = new JPanel();
        maxDebtAllowedPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(maxDebtAllowedPanel, new GridConstraints(4, 1, 1, 1, 8, 0, 3, 3, null, null, null, 0, false));
        noDebtLimitCheckBox = new MgCheckBox();
        noDebtLimitCheckBox.setActionCommand("NoLimit");
        noDebtLimitCheckBox.setSelectedDefault(false);
        noDebtLimitCheckBox.setText("No limit");
        noDebtLimitCheckBox.setZz_i18n("Party.PersonBasicsForm.NoLimitCheckBox");
        maxDebtAllowedPanel.add(noDebtLimitCheckBox,
                new GridConstraints(0, 0, 1, 1, 8, 3, 3, 0, null, null, null, 0, false));
        maxDebtAllowedField = new JMoneyField();
        maxDebtAllowedPanel.add(maxDebtAllowedField,
                new GridConstraints(0, 1, 1, 1, 0, 0, 4, 0, null, null, null, 0, false));
        MgLabel discountLabel = new MgLabel();
        discountLabel.setText("Discount:");
        discountLabel.setZz_i18n("Party.PersonBasicsForm.DiscountLabel");
        mainPanel.add(discountLabel, new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        discountField = new JDiscountField();
        discountField.setBoundProperty("discount");
        mainPanel.add(discountField, new GridConstraints(1, 1, 1, 1, 8, 0, 3, 3, null, null, null, 0, false));
        MgLabel cardNumberLabel = new MgLabel();
        cardNumberLabel.setText("Card number:");
        cardNumberLabel.setZz_i18n("Party.PersonBasicsForm.PasswordLabel");
        mainPanel.add(cardNumberLabel, new GridConstraints(3, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        customerCardNumberField = new MgTextField();
        mainPanel.add(customerCardNumberField,
                new GridConstraints(3, 1, 1, 1, 8, 0, 4, 0, null, new Dimension(150, -1), null, 0, false));
        MgLabel paymentDueDaysLabel = new MgLabel();
        paymentDueDaysLabel.setText("Payment due Days:");
        paymentDueDaysLabel.setZz_i18n("Party.PersonBasicsForm.PaymentDueDaysLabel");
        mainPanel.add(paymentDueDaysLabel, new GridConstraints(2, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        JPanel paymentDueDaysPanel = new JPanel();
        // A horizontal gap of 3 separates the due-days field from its "days" label.
        paymentDueDaysPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), 3, -1));
        mainPanel.add(paymentDueDaysPanel, new GridConstraints(2, 1, 1, 1, 8, 0, 3, 3, null, null, null, 0, false));
        paymentDueDaysField = new MgIntegerField();
        paymentDueDaysField.setBoundProperty("paymentDueDays");
        paymentDueDaysField.setColumns(4);
        paymentDueDaysField.setText("");
        paymentDueDaysPanel.add(paymentDueDaysField, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        MgLabel daysLabel = new MgLabel();
        daysLabel.setText("days");
        daysLabel.setZz_i18n("Party.OrganizationBasicsForm.DaysLabel");
        paymentDueDaysPanel.add(daysLabel, new GridConstraints(0, 1, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        MgLabel dispatchDocumentsLabel = new MgLabel();
        dispatchDocumentsLabel.setText("Dispatch documents:");
        dispatchDocumentsLabel.setZz_i18n("CustomerForm.DispatchDocumentsLabel");
        mainPanel.add(dispatchDocumentsLabel, new GridConstraints(6, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        noDispatchDocumentsRadioButton = new MgRadioButton();
        // Selected from the start, so the dispatch group already has a selection before updateForm
        // runs and updateData finds one radio selected.
        noDispatchDocumentsRadioButton.setSelected(true);
        noDispatchDocumentsRadioButton.setText("This customer is not allowed to be issued dispatch documents");
        noDispatchDocumentsRadioButton.setZz_i18n("CustomerForm.NoDispatchDocumentsRadioButton");
        mainPanel.add(noDispatchDocumentsRadioButton,
                new GridConstraints(6, 1, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        unlimitedDispatchDocumentsRadioButton = new MgRadioButton();
        unlimitedDispatchDocumentsRadioButton.setText("This customer can be issued dispatch documents without any limitations");
        unlimitedDispatchDocumentsRadioButton.setZz_i18n("CustomerForm.UnlimitedDispatchDocumentsRadioButton");
        mainPanel.add(unlimitedDispatchDocumentsRadioButton,
                new GridConstraints(7, 1, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        // The limited radio and its amount share this sub-panel, so
        // handleDispatchDocumentsLimitFields can hide them together.
        limitDispatchDocumentsSelectionPanel = new JPanel();
        limitDispatchDocumentsSelectionPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(limitDispatchDocumentsSelectionPanel,
                new GridConstraints(8, 1, 1, 1, 0, 3, 3, 3, null, null, null, 0, false));
        limitedDispatchDocumentsRadioButton = new MgRadioButton();
        limitedDispatchDocumentsRadioButton.setText("This customer can be issued dispatch documents up to the following limit:");
        limitedDispatchDocumentsRadioButton.setZz_i18n("CustomerForm.LimitedDispatchDocumentsRadioButton");
        limitDispatchDocumentsSelectionPanel.add(limitedDispatchDocumentsRadioButton,
                new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        maxDispatchAllowanceField = new JMoneyField();
        limitDispatchDocumentsSelectionPanel.add(maxDispatchAllowanceField,
                new GridConstraints(0, 1, 1, 1, 8, 0, 4, 0, null, null, null, 0, false));
        // Holds the validity interval and the used-up amount, hidden together with the panel
        // above.
        limitDispatchDocumentsPanel = new JPanel();
        limitDispatchDocumentsPanel.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(limitDispatchDocumentsPanel,
                new GridConstraints(9, 1, 1, 1, 0, 3, 3, 3, null, null, null, 0, false));
        dispatchAllowanceValidityField = new JDateIntervalChooser();
        limitDispatchDocumentsPanel.add(dispatchAllowanceValidityField,
                new GridConstraints(0, 1, 1, 1, 8, 0, 4, 0, null, null, null, 0, false));
        MgLabel validFromLabel = new MgLabel();
        validFromLabel.setText("from");
        validFromLabel.setZz_i18n("Party.PersonBasicsForm.DispatchAllowanceValidFromLabel");
        limitDispatchDocumentsPanel.add(validFromLabel,
                new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null, 2, false));
        MgLabel usedUpLabel = new MgLabel();
        usedUpLabel.setText("used up:");
        usedUpLabel.setZz_i18n("Party.PersonBasicsForm.UsedUpAmountLabel");
        limitDispatchDocumentsPanel.add(usedUpLabel,
                new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null, 2, false));
        // The used-up field is read-only and enabled here, because updateForm fills it with
        // a computed amount.
        usedUpLimitField.setEditable(false);
        usedUpLimitField.setEnabled(true);
        limitDispatchDocumentsPanel.add(usedUpLimitField,
                new GridConstraints(1, 1, 1, 1, 8, 0, 4, 0, null, null, null, 0, false));
        MgLabel representationLabel = new MgLabel();
        representationLabel.setText("Representation:");
        representationLabel.setZz_i18n("CustomerForm.RepresentationLabel");
        mainPanel.add(representationLabel, new GridConstraints(5, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        canBeIssuedRepresentationCheckBox = new MgCheckBox();
        canBeIssuedRepresentationCheckBox.setText("Can be issued representation");
        canBeIssuedRepresentationCheckBox.setZz_i18n("PartyAdditionalDataForm.CanBeIssuedRepresentationLabel");
        mainPanel.add(canBeIssuedRepresentationCheckBox,
                new GridConstraints(5, 1, 1, 1, 8, 0, 5, 0, null, null, null, 0, false));
        MgLabel customerClassLabel = new MgLabel();
        customerClassLabel.setText("Customer class:");
        customerClassLabel.setZz_i18n("Party.PersonBasicsForm.CustomerClassLabel");
        mainPanel.add(customerClassLabel, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        customerClassComboBox = new CustomerClassComboBox();
        mainPanel.add(customerClassComboBox, new GridConstraints(0, 1, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        MgLabel eInvoiceLabel = new MgLabel();
        eInvoiceLabel.setText("E - Invoice:");
        eInvoiceLabel.setZz_i18n("CustomerForm.EInvoice");
        mainPanel.add(eInvoiceLabel, new GridConstraints(10, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        doesNotReceiveEInvoiceField = new MgRadioButton();
        // Selected from the start for the same reason as the "none" dispatch radio: the e-invoice
        // group begins with a selection.
        doesNotReceiveEInvoiceField.setSelected(true);
        doesNotReceiveEInvoiceField.setText("does not receive e-invoice");
        doesNotReceiveEInvoiceField.setZz_i18n("CustomerForm.NoEInvoice");
        mainPanel.add(doesNotReceiveEInvoiceField,
                new GridConstraints(10, 1, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        receivesEInvoiceViaEBankField = new MgRadioButton();
        receivesEInvoiceViaEBankField.setText("receives e-invoice via e-bank");
        receivesEInvoiceViaEBankField.setZz_i18n("CustomerForm.EInvoiceViaBank");
        mainPanel.add(receivesEInvoiceViaEBankField,
                new GridConstraints(11, 1, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        receivesEInvoiceViaEMailField = new MgRadioButton();
        receivesEInvoiceViaEMailField.setText("receives e-invoice via e-mail");
        receivesEInvoiceViaEMailField.setZz_i18n("CustomerForm.EInvoiceViaEMail");
        mainPanel.add(receivesEInvoiceViaEMailField,
                new GridConstraints(12, 1, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        MgLabel invoiceNoteLabel = new MgLabel();
        invoiceNoteLabel.setText("Invoice note:");
        invoiceNoteLabel.setZz_i18n("CustomerFormInvoiceNoteLabel");
        mainPanel.add(invoiceNoteLabel, new GridConstraints(13, 0, 1, 1, 9, 0, 0, 0, null, null, null, 0, false));
        printNoteOnInvoiceCheckBox = new MgCheckBox();
        printNoteOnInvoiceCheckBox.setText("Print on invoice");
        printNoteOnInvoiceCheckBox.setZz_i18n("CustomerFormPrintInvoiceNoteCheckBox");
        mainPanel.add(printNoteOnInvoiceCheckBox,
                new GridConstraints(14, 1, 1, 1, 8, 0, 3, 0, null, null, null, 0, false));
        JScrollPane invoiceNoteScrollPane = new JScrollPane();
        mainPanel.add(invoiceNoteScrollPane, new GridConstraints(13, 1, 1, 1, 0, 3, 5, 0, null, null, null, 0, false));
        invoiceNoteTextArea = new MgTextArea();
        invoiceNoteTextArea.setRows(3);
        invoiceNoteScrollPane.setViewportView(invoiceNoteTextArea);
        // setLabelFor ties each label to its editor, so a label's mnemonic moves focus to that
        // editor.
        discountLabel.setLabelFor(discountField);
        cardNumberLabel.setLabelFor(customerCardNumberField);
        paymentDueDaysLabel.setLabelFor(paymentDueDaysField);
        dispatchDocumentsLabel.setLabelFor(noDispatchDocumentsRadioButton);
        validFromLabel.setLabelFor(dispatchAllowanceValidityField);
        usedUpLabel.setLabelFor(usedUpLimitField);
        representationLabel.setLabelFor(canBeIssuedRepresentationCheckBox);
        customerClassLabel.setLabelFor(customerClassComboBox);
        // Makes the dispatch radios mutually exclusive, which the DESELECTED handling in the
        // constructor depends on.
        ButtonGroup buttonGroup = new ButtonGroup();
        buttonGroup.add(limitedDispatchDocumentsRadioButton);
        buttonGroup.add(limitedDispatchDocumentsRadioButton);
        buttonGroup.add(noDispatchDocumentsRadioButton);
        buttonGroup.add(unlimitedDispatchDocumentsRadioButton);
        // A second group makes the three e-invoice radios mutually exclusive, separately from the
        // dispatch radios.
        buttonGroup = new ButtonGroup();
        buttonGroup.add(doesNotReceiveEInvoiceField);
        buttonGroup.add(receivesEInvoiceViaEBankField);
        buttonGroup.add(receivesEInvoiceViaEMailField);
    }

    /**
     * Returns the same mainPanel that the constructor adds to this BorderLayout panel.
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }

    /**
     * Runs the database query off the event thread. It opens its own Hibernate session and
     * computes the party's used-up amount over the customer's dispatch validity interval. The
     * result is handed back to the event thread, because Swing components are updated there.
     */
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
                // The amount is computed on the next line while this session is still open; the
                // finally block closes the session whether or not loading throws.
                Customer customer = (Customer) session.load(Customer.class, customerId);
                // The Money is built before invokeLater, so only a plain value reaches the event
                // thread, and the Runnable may run after the session has closed.
                final Money usedUpAllowance = new Money(customer.getParty().getUsedUpAllowanceAmount(customer.getDispatchAllowanceValidity()));
                EventQueue.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        // This setMoney runs through the paint override's setMoney, which clears
                        // the loader reference.
                        moneyField.setMoney(usedUpAllowance);
                    }
                });
            } finally {
                session.close();
            }
        }
    }

    /**
     * Both device events overwrite the card number field with the read code, replacing anything
     * typed there.
     */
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
}
