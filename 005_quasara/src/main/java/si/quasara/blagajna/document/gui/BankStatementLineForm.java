/*
 * Edits one bank statement line: the user enters party details, references and an unsigned amount
 * with a credit or debit choice, then either spreads the amount over documents in the mappings
 * table or, when book-keeping is enabled, assigns the line to a book-keeping account. updateForm
 * loads an existing line into the widgets and the table, or resets them for a new one. updateData
 * validates the widgets and writes them back into the line, and isModified compares the two. Each
 * transfer between widgets and data applies the sign chosen by the credit/debit radios, and the
 * table is kept told of the signed total to pay. After each save, the amounts of mappings that
 * have no payment are copied into the shared transientMappings map, keyed by line.
 */
package si.quasara.blagajna.document.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;

import si.quasara.blagajna.accounting.gui.selectors.JBookKeepingAccountField;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.gui.ObjectAbstractEditForm;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.document.data.BankStatementLine;
import si.quasara.blagajna.document.data.BankStatementLineMapping;
import si.quasara.blagajna.document.data.Document;
import si.quasara.blagajna.order.gui.selectors.JPartyField;
import si.quasara.common.BusinessException;
import si.quasara.common.FieldValidationException;
import si.quasara.common.collection.CollectionUtils;
import si.quasara.common.gui.JDisablableFrame;
import si.quasara.common.gui.JMoneyField;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgRadioButton;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.gui.ui.JMoneyFieldChangeListener;
import si.quasara.common.util.ObjectUtils;

/**
 * Works on the inherited data field, which is null while a new line is being entered, and the
 * inherited session, which updateForm makes sure exists.
 */
public class BankStatementLineForm extends ObjectAbstractEditForm<BankStatementLine> {

    private JPanel mainPanel;

    private MgTextField partyNameField;
    private MgTextField accountNumberField;
    private MgTextField purposeOfPaymentField;
    private MgTextField ourReferenceField;
    private MgTextField theirReferenceField;
    private JMoneyField paymentAmountField;

    private JPanel orderSelectorPlaceholder;
    private MgRadioButton orderRadio;
    private MgRadioButton bookKeepingRadio;
    private MgRadioButton creditRadio;
    private MgRadioButton debiRadio;
    private JPartyField partyField;
    private MgLabel partyLabel;
    private JBookKeepingAccountField bookKeepingAccountField;

    /**
     * Mapping set the form works on: for an existing line, the set returned by
     * getBankStatementLineMappings, and for a new line an empty set. updateData scans it for
     * amounts and copies it into a newly created line.
     */
    private Set<BankStatementLineMapping> mappings;
    /**
     * Separate HashSet snapshot taken when a line is loaded; isModified compares the line's
     * current mapping set against it to detect changes in the mappings.
     */
    private Set<BankStatementLineMapping> mappingCopies;

    private BankStatementLineMappingsSelectorTable mappingsTable;
    /**
     * Read once from GlobalSettings in the constructor; when false, the book-keeping radio,
     * account field and party widgets are hidden and only the orders table remains usable.
     */
    private boolean bookKeepingEnabled;
    /**
     * Wraps the mappings table; with book-keeping enabled it is enabled only while the Orders
     * radio is the source of the latest radio event.
     */
    private JDisablableFrame disablableFrame;
    /**
     * Shared with the mappings table: for each line, the document-to-amount entries of mappings
     * that have no payment yet. updateData rebuilds the entry for the edited line.
     */
    private Map<BankStatementLine, Map<Document, Money>> transientMappings;

    public BankStatementLineForm(Map<BankStatementLine, Map<Document, Money>> transientMappings) {
        super(I18n.i18n("BankStatementLineform.Title", "Bank statement line"), false);
        // Creates every widget field, so it must run before any of them is used below; mainPanel
        // only exists after this call.
        $$$setupUI$$$();
        this.transientMappings = transientMappings;

        // The table receives the same map instance, so amounts recorded by updateData are visible
        // to it.
        mappingsTable = new BankStatementLineMappingsSelectorTable(transientMappings);


        add(mainPanel);

        bookKeepingEnabled = GlobalSettings.getInstance().isBookKeepingEnabled();

        // Without book-keeping only order mapping is possible, so the alternative mode widgets are
        // hidden and the table is left enabled.
        if (!bookKeepingEnabled) {
            bookKeepingRadio.setVisible(false);
            bookKeepingAccountField.setVisible(false);
            partyLabel.setVisible(false);
            partyField.setVisible(false);
            mappingsTable.setEnabled(true);
        } else {
            // The listener ignores whether an event is a select or a deselect. When a ButtonGroup
            // switches, Swing fires the old button's deselect before the new button's select, so
            // the final enabled state follows the newly selected button.
            ItemListener listener = new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {

                    MgRadioButton source = (MgRadioButton) e.getSource();
                    bookKeepingAccountField.setEnabled(bookKeepingRadio.equals(source));
                    partyField.setEnabled(bookKeepingRadio.equals(source));
                    disablableFrame.setEnabled(orderRadio.equals(source));
                }
            };
            orderRadio.addItemListener(listener);
            bookKeepingRadio.addItemListener(listener);
        }

        // Assigned before the first setSelected call below, which is the earliest point the mode
        // listener can fire and dereference this field.
        disablableFrame = new JDisablableFrame(mappingsTable);

        orderSelectorPlaceholder.add(disablableFrame, BorderLayout.CENTER);

        // Flipping between credit and debit changes the sign of the total, so the table is told
        // again.
        ItemListener listener = new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent event) {
                updateTotalToPay();
            }
        };

        creditRadio.addItemListener(listener);
        debiRadio.addItemListener(listener);

        // Defaults for a fresh form; with book-keeping enabled, selecting Orders fires the mode
        // listener and disables the account and party fields.
        orderRadio.setSelected(true);
        creditRadio.setSelected(true);

        // Both focus loss and the money field's change notification push the amount, so the
        // table's total follows edits made either way.
        paymentAmountField.addFocusListener(new FocusListener() {

            @Override
            public void focusGained(FocusEvent event) {
            }

            @Override
            public void focusLost(FocusEvent event) {
                updateTotalToPay();
            }
        });

        paymentAmountField.addChangeListener(new JMoneyFieldChangeListener() {
            @Override
            public void changeOccured() {
                updateTotalToPay();
            }

        });
    }

    /**
     * Converts the unsigned field value into the signed total the table checks against. Example:
     * 150.00 with Debt selected gives -150.00, with Credit 150.00; an empty field gives a total of
     * zero.
     */
    private void updateTotalToPay() {
        if (paymentAmountField.getMoney() != null) {
            mappingsTable.setTotalToPay(debiRadio.isSelected() ? paymentAmountField.getMoney().negate()
                    : paymentAmountField.getMoney());
        } else {
            mappingsTable.setTotalToPay(new Money(BigDecimal.ZERO));
        }
    }

    @Override
    protected void updateForm(boolean isClone) {
        // The session must exist before it is handed to the table and before the account field
        // resolves an account with it in updateData.
        findOrCreateSession();
        mappingsTable.setSession(session);

        // Resets the radios before loading so that a choice left from a previously shown line does
        // not carry over; the branch below may override them.
        creditRadio.setSelected(true);
        orderRadio.setSelected(true);

        boolean locked;

        // New line: nothing can be locked, and the table starts with an empty mapping set and a
        // zero total.
        if (data == null) {
            locked = false;
            if (bookKeepingEnabled) {
                bookKeepingAccountField.setBookKeepingAccount(null);
            }
            mappings = new HashSet<>();
            mappingCopies = new HashSet<>();
            mappingsTable.setTotalToPay(new Money(BigDecimal.ZERO));
            partyField.setParty(null);
        } else {
            // A line is locked only when it belongs to a statement that is locked; a line with no
            // statement stays editable.
            locked = data.getBankStatement() != null && data.getBankStatement().isLocked();

            partyNameField.setText(data.getPartyName());
            accountNumberField.setText(data.getPartyAccountNumber());
            purposeOfPaymentField.setText(data.getPurposeOfPayment());
            ourReferenceField.setText(data.getOurReference());
            theirReferenceField.setText(data.getTheirReference());
            // The field shows the magnitude and the radios carry the sign. Example: -42.50 shows
            // 42.50 with Debt selected. Zero is not negative, so it shows as Credit.
            paymentAmountField.setMoney(data.getPaymentAmount().abs());

            creditRadio.setSelected(!data.getPaymentAmount().isNegative());
            debiRadio.setSelected(data.getPaymentAmount().isNegative());

            // A mapped line is shown in Orders mode even if it also has an account. A line with
            // neither keeps the Orders default set above.
            if (data.isMapped()) {
                orderRadio.setSelected(true);
                mappingsTable.setMappings(data.getBankStatementLineMappings(), data);
            } else if (data.getBookKeepingAccount() != null) {
                bookKeepingRadio.setSelected(true);
            }
            // The stored account is loaded in both modes, so the field shows it even while Orders
            // is selected.
            bookKeepingAccountField.setBookKeepingAccount(data.getBookKeepingAccount());

            mappings = data.getBankStatementLineMappings();
            // Snapshot taken after the mapping set is read, so isModified reports a difference
            // only for later changes to the line's set.
            mappingCopies = new HashSet<>(mappings);


            // The stored amount is already signed, so no conversion through the radios is needed
            // here.
            mappingsTable.setTotalToPay(data.getPaymentAmount());

        }

        // For a new line, the table gets the empty set and a null line.
        mappingsTable.setMappings(mappings, data);

        // Locking disables the detail fields and the sign radios only; the mode radios, account
        // field and table stay as the mode listener left them.
        partyNameField.setEnabled(!locked);
        accountNumberField.setEnabled(!locked);
        purposeOfPaymentField.setEnabled(!locked);
        ourReferenceField.setEnabled(!locked);
        theirReferenceField.setEnabled(!locked);
        paymentAmountField.setEnabled(!locked);

        creditRadio.setEnabled(!locked);
        debiRadio.setEnabled(!locked);

        // With nothing mapped yet, the table is asked to search on the party name text currently
        // in the field.
        if (orderRadio.isSelected() && mappings.isEmpty()) {
            mappingsTable.doAutomaticSearch(partyNameField.getText());
        }
    }


    @Override
    protected void updateData() {

        // A missing amount is rejected first, before the table or the line is touched, and the
        // exception names the field.
        if (paymentAmountField.getMoney() == null) {
            throw new FieldValidationException(I18n.i18n("BankStatementLineForm.AmountNull",
                    "Payment amount is required"), paymentAmountField);
        }

        // Runs before the scan below, so the amount check works on the mappings as they stand
        // after the table's update.
        mappingsTable.updateMappings();

        // The line counts as mapped as soon as one mapping carries a non-null amount.
        boolean isMapped = false;
        for (BankStatementLineMapping mapping : mappings) {
            if (mapping.getPaymentAmount() != null) {
                isMapped = true;
                break;
            }
        }

        if (isMapped && orderRadio.isSelected()) {
            // The sum check only applies in orders mode when at least one mapping carries an
            // amount. A line with mappings but no amounts passes.
            if (!mappingsTable.totalSumMatches()) {
               throw new BusinessException(I18n.i18n("BankStatementLineForm.TotalAmountMismatch",
                        "The sum of payments doesn't match line amount"));
            }
        }

        // Same sign rule as in updateTotalToPay: 75.00 with Debt selected is stored as -75.00.
        Money money = paymentAmountField.getMoney();
        if (debiRadio.isSelected()) {
            money = money.negate();
        }

        if (data == null) {
            // A new line is built from the field texts and the signed amount, then receives every
            // mapping collected in the form's set.
            data = new BankStatementLine(partyNameField.getText(), accountNumberField.getText(),
                    purposeOfPaymentField.getText(), ourReferenceField.getText(), theirReferenceField.getText(),
                    money);
            data.getBankStatementLineMappings().addAll(mappings);
        } else {
            data.setPartyName(partyNameField.getText());
            data.setPartyAccountNumber(accountNumberField.getText());
            data.setPurposeOfPayment(purposeOfPaymentField.getText());
            data.setOurReference(ourReferenceField.getText());
            data.setTheirReference(theirReferenceField.getText());
            data.setPaymentAmount(money);
        }

        // Orders mode removes any stored account. Book-keeping mode resolves the account through
        // the session and clears the amount on each mapping in the form's set, so no document
        // allocation remains alongside the account.
        if (orderRadio.isSelected()) {
            data.setBookKeepingAccount(null);
        } else if (bookKeepingRadio.isSelected()){
            data.setBookKeepingAccount(bookKeepingAccountField.getBookKeepingAccount(session));

            //clear payment amounts of all existing mappings
            for (BankStatementLineMapping mapping : mappings) {
                mapping.setPaymentAmount(null);
            }
        }

        // The line's entry is reused and emptied rather than replaced, so the map stays the same
        // instance the table holds. A line saved for the first time gets a new entry.
        Map<Document, Money> map = transientMappings.get(data);
        if (map == null) {
            map = new HashMap<>();
            transientMappings.put(data, map);
        } else {
            map.clear();
        }

        // Only mappings without a payment but with an amount are recorded. Example: mappings
        // (document A, payment set, 100) and (document B, no payment, 50) leave the entry holding
        // just B mapped to 50.
        for (BankStatementLineMapping mapping : data.getBankStatementLineMappings()) {
            if (mapping.getPayment() == null && mapping.getPaymentAmount() != null) {
                map.put(mapping.getDocument(), mapping.getPaymentAmount());
            }
        }
    }

    @Override
    public boolean isModified() {
        // For a new line, any entered text, an amount, any mapping, or an account typed into the
        // visible account field counts as a change.
        if (data == null) {
            return partyNameField.isEntered()
                    || accountNumberField.isEntered()
                    || purposeOfPaymentField.isEntered()
                    || ourReferenceField.isEntered()
                    || theirReferenceField.isEntered()
                    || paymentAmountField.getMoney() != null
                    || mappings.size() > 0
                    || (bookKeepingAccountField.isVisible() && bookKeepingAccountField.isEntered());
        } else {

            // Signed the same way updateData stores it; a cleared field stays null and therefore
            // differs from any stored amount.
            Money money = paymentAmountField.getMoney();
            if (money != null && debiRadio.isSelected()) {
                money = money.negate();
            }

            // The account is compared against the field only when the book-keeping radio is
            // visible and selected, otherwise against null, matching what updateData would store:
            // in Orders mode a line that still has an account counts as modified.
            return ObjectUtils.isDifferent(data.getPartyName(), partyNameField.getText())
                    || ObjectUtils.isDifferent(data.getPartyAccountNumber(), accountNumberField.getText())
                    || ObjectUtils.isDifferent(data.getPurposeOfPayment(), purposeOfPaymentField.getText())
                    || ObjectUtils.isDifferent(data.getOurReference(), ourReferenceField.getText())
                    || ObjectUtils.isDifferent(data.getTheirReference(), theirReferenceField.getText())
                    || ObjectUtils.isDifferent(data.getPaymentAmount(), money)
                    || CollectionUtils.isDifferent(data.getBankStatementLineMappings(), mappingCopies)
                    || ObjectUtils.isDifferent(data.getBookKeepingAccount(),
                        bookKeepingRadio.isVisible() && bookKeepingRadio.isSelected() ? bookKeepingAccountField.getBookKeepingAccount() : null);
        }
    }

    /**
     * Builds the widget tree into mainPanel and registers it nowhere else; the constructor adds
     * mainPanel to the form.
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        // Nine rows by two columns: amount with sign radios at row 0, our reference, party name,
        // account number, purpose of payment, their reference at rows 1 to 5, then account, party,
        // and the Orders radio with the table placeholder at rows 6 to 8.
        mainPanel.setLayout(new GridLayoutManager(9, 2, new Insets(0, 0, 0, 0), -1, -1));
        final MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("Party name");
        mgLabel1.setDisplayedMnemonic('M');
        // The mnemonic index points at a character of the label text: in "Party name", index 8 is
        // the "m" matching mnemonic M.
        mgLabel1.setDisplayedMnemonicIndex(8);
        mgLabel1.setZz_i18n("BankStatementLineForm.PartyName");
        mainPanel.add(mgLabel1, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        partyNameField = new MgTextField();
        partyNameField.setColumns(40);
        mainPanel.add(partyNameField, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        accountNumberField = new MgTextField();
        accountNumberField.setColumns(40);
        mainPanel.add(accountNumberField, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        purposeOfPaymentField = new MgTextField();
        purposeOfPaymentField.setColumns(40);
        mainPanel.add(purposeOfPaymentField, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        theirReferenceField = new MgTextField();
        theirReferenceField.setColumns(40);
        mainPanel.add(theirReferenceField, new GridConstraints(5, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel2 = new MgLabel();
        mgLabel2.setText("Account number");
        mgLabel2.setDisplayedMnemonic('N');
        mgLabel2.setDisplayedMnemonicIndex(8);
        mgLabel2.setZz_i18n("BankStatementLineForm.AccountNumber");
        mainPanel.add(mgLabel2, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel3 = new MgLabel();
        mgLabel3.setText("Purpose of payment");
        mgLabel3.setDisplayedMnemonic('P');
        mgLabel3.setDisplayedMnemonicIndex(0);
        mgLabel3.setZz_i18n("BankStatementLineForm.PurposeOfPayment");
        mainPanel.add(mgLabel3, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel4 = new MgLabel();
        mgLabel4.setText("Their reference");
        mgLabel4.setDisplayedMnemonic('T');
        mgLabel4.setDisplayedMnemonicIndex(0);
        mgLabel4.setZz_i18n("BankStatementForm.TheirReference");
        mainPanel.add(mgLabel4, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        orderRadio = new MgRadioButton();
        orderRadio.setText("Orders");
        orderRadio.setZz_i18n("BankStatementLineForm.Orders");
        mainPanel.add(orderRadio, new GridConstraints(8, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        orderSelectorPlaceholder = new JPanel();
        orderSelectorPlaceholder.setLayout(new BorderLayout(0, 0));
        // Empty BorderLayout panel that the constructor later fills with the table frame in its
        // center.
        mainPanel.add(orderSelectorPlaceholder, new GridConstraints(8, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        final MgLabel mgLabel5 = new MgLabel();
        mgLabel5.setText("Payment amount");
        mgLabel5.setDisplayedMnemonic('A');
        mgLabel5.setDisplayedMnemonicIndex(8);
        mgLabel5.setZz_i18n("BankStatementForm.PaymentAmount");
        mainPanel.add(mgLabel5, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        // Nested panel placing the amount field in its first cell and a second panel holding the
        // credit and debit radios in its second.
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(panel1, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        paymentAmountField = new JMoneyField();
        panel1.add(paymentAmountField, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
        panel1.add(panel2, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        creditRadio = new MgRadioButton();
        creditRadio.setText("Credit");
        creditRadio.setMnemonic('C');
        creditRadio.setDisplayedMnemonicIndex(0);
        creditRadio.setZz_i18n("BankStatementLineForm.Credit");
        panel2.add(creditRadio, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        debiRadio = new MgRadioButton();
        debiRadio.setText("Debt");
        debiRadio.setMnemonic('D');
        debiRadio.setDisplayedMnemonicIndex(0);
        debiRadio.setZz_i18n("BankStatementLineForm.Debt");
        panel2.add(debiRadio, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        ourReferenceField = new MgTextField();
        ourReferenceField.setColumns(40);
        mainPanel.add(ourReferenceField, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel6 = new MgLabel();
        mgLabel6.setText("Our reference");
        mgLabel6.setDisplayedMnemonic('O');
        mgLabel6.setDisplayedMnemonicIndex(0);
        mgLabel6.setZz_i18n("BankStatementForm.OurReference");
        mainPanel.add(mgLabel6, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        bookKeepingRadio = new MgRadioButton();
        bookKeepingRadio.setText("Bookkeeping plan");
        bookKeepingRadio.setZz_i18n("BankStatementLineForm.BookKeepingPlan");
        mainPanel.add(bookKeepingRadio, new GridConstraints(6, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        partyField = new JPartyField();
        mainPanel.add(partyField, new GridConstraints(7, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        partyLabel = new MgLabel();
        partyLabel.setText("Party");
        partyLabel.setZz_i18n("BankStatementLineForm.Party");
        mainPanel.add(partyLabel, new GridConstraints(7, 0, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        bookKeepingAccountField = new JBookKeepingAccountField();
        mainPanel.add(bookKeepingAccountField, new GridConstraints(6, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        // Links each label to its field, so activating the label's mnemonic moves focus to the
        // field.
        mgLabel1.setLabelFor(partyNameField);
        mgLabel2.setLabelFor(accountNumberField);
        mgLabel3.setLabelFor(purposeOfPaymentField);
        mgLabel4.setLabelFor(theirReferenceField);
        mgLabel5.setLabelFor(paymentAmountField);
        mgLabel6.setLabelFor(ourReferenceField);
        // Two independent groups reuse one variable: Orders and Bookkeeping plan exclude each
        // other, and so do Debt and Credit.
        ButtonGroup buttonGroup;
        buttonGroup = new ButtonGroup();
        buttonGroup.add(orderRadio);
        buttonGroup.add(bookKeepingRadio);
        buttonGroup = new ButtonGroup();
        buttonGroup.add(debiRadio);
        buttonGroup.add(creditRadio);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        // Returns the same panel the constructor adds to the form.
        return mainPanel;
    }

}
