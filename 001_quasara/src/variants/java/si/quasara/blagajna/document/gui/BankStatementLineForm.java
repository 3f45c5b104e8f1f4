/*
 * Backs a Swing dialog for editing one bank statement line: its party, account, purpose,
 * references, a signed payment amount, and how that amount is split across documents in a mappings
 * table. The constructor builds the layout, connects the amount field and the credit/debt radios
 * to the table's expected total, and adds party controls only when bookkeeping is enabled.
 * updateForm copies the edited line into the widgets and snapshots its mappings, updateData
 * validates and writes the widgets back, and isModified compares the widgets with that line.
 * updateData also refreshes the shared transientMappings map with the amounts for mappings that
 * have no payment yet.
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

public class BankStatementLineForm extends ObjectAbstractEditForm<BankStatementLine>{
    private JPanel mainPanel;
    private MgTextField partyNameField;
    private MgTextField accountNumberField;
    private MgTextField purposeOfPaymentField;
    private MgTextField ourReferenceField;
    private MgTextField theirReferenceField;
    private JMoneyField paymentAmountField;
    private JPanel orderSelectorPlaceholder;
    private MgRadioButton orderRadio;
    private MgRadioButton creditRadio;
    private MgRadioButton debtRadio;
    private JPartyField partyField;
    private MgLabel partyLabel;
    /**
     * Mappings the table edits: a new empty set for a new line, otherwise the set returned by the
     * line's getter in updateForm. updateData reads it to decide whether totals must match.
     */
    private Set<BankStatementLineMapping> mappings;
    /**
     * Snapshot of the mappings taken in updateForm. isModified compares the line's current
     * mappings against it to detect changes made through the table.
     */
    private Set<BankStatementLineMapping> mappingCopies;
    private BankStatementLineMappingsSelectorTable mappingsTable;
    /**
     * Read once in the constructor from GlobalSettings. It decides whether the party label and
     * field are hidden and whether the order radio gets its listener.
     */
    private boolean bookKeepingEnabled;
    /**
     * Wraps mappingsTable so the whole table can be enabled or disabled as one component.
     */
    private JDisablableFrame disablableFrame;
    /**
     * Map passed in by the caller and shared with mappingsTable, keyed by statement line. For each
     * line it holds the amount assigned to each document for mappings that have no payment yet.
     * updateData rewrites the entry for the edited line.
     */
    private Map<BankStatementLine, Map<Document, Money>> transientMappings;

    /**
     * The caller owns transientMappings. The form keeps the reference and writes into it, so other
     * lines' entries stay visible to the table.
     */
    public BankStatementLineForm(Map<BankStatementLine, Map<Document, Money>> transientMappings) {
        super(I18n.i18n("BankStatementLineform.Title", "Bank statement line"), false);
        
        //Without the explicit call to $$$setupUI$$$() we get NPE in add(mainPanel) below
        $$$setupUI$$$();
        
        this.transientMappings = transientMappings;
        // The table gets the same map instance rather than a copy, so entries written by
        // updateData are visible to it.
        mappingsTable = new BankStatementLineMappingsSelectorTable(this.transientMappings);
        
        // mainPanel exists only after $$$setupUI$$$ has run, so this add must come after that
        // call.
        add(mainPanel);
        
        bookKeepingEnabled = GlobalSettings.getInstance().isBookKeepingEnabled();
        // Without bookkeeping there is no party to choose, so the party widgets are hidden and the
        // table stays enabled.
        if (!bookKeepingEnabled) {
            partyLabel.setVisible(false);
            partyField.setVisible(false);
            mappingsTable.setEnabled(true);
        } else {
            // Attached only to orderRadio. Both its select and deselect events reach this code, so
            // it runs twice when the selection changes.
            ItemListener listener = new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    MgRadioButton source = (MgRadioButton)e.getSource();
                    partyField.setEnabled(false);
                    // disablableFrame is assigned a few lines below, but the listener first fires
                    // from the orderRadio.setSelected(true) call at the end of the constructor,
                    // when the frame already exists.
                    disablableFrame.setEnabled(orderRadio.equals(source));
                }
            };
            orderRadio.addItemListener(listener);
        }
        // The frame is created after the bookkeeping branch, but before any radio is selected,
        // because the order-radio listener dereferences it.
        disablableFrame = new JDisablableFrame(mappingsTable);
        orderSelectorPlaceholder.add(disablableFrame, BorderLayout.CENTER);
 
        // Shared by the credit and debt radios. A change fires once for the deselected button and
        // once for the selected one, and recomputing the total twice gives the same result.
        ItemListener listener = new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                updateTotalToPay();
            }
        };
        
        creditRadio.addItemListener(listener);
        debtRadio.addItemListener(listener);
        
        // Selecting here fires the listeners registered above. With bookkeeping on, this enables
        // the frame; the credit selection recomputes the total, which is zero while the amount
        // field is empty.
        orderRadio.setSelected(true);
        creditRadio.setSelected(true);
        
       
        // Recomputing on focus loss and on every change keeps the table's expected total in step
        // with the typed amount.
        paymentAmountField.addFocusListener(new FocusListener() { 
            @Override
            public void focusGained(FocusEvent e) {}
            @Override
            public void focusLost(FocusEvent e) {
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
     * The field always holds a magnitude and the radios give the sign. For example, 120.00 with
     * debt selected sends -120.00 to the table, and with credit sends 120.00. An empty field sends
     * zero, so the table never receives null.
     */
    private void updateTotalToPay() {
        if (paymentAmountField.getMoney() != null) {
            mappingsTable.setTotalToPay(debtRadio.isSelected()?paymentAmountField.getMoney().negate():paymentAmountField.getMoney());    
        } else {
            mappingsTable.setTotalToPay(new Money(BigDecimal.ZERO));
        }
        
    }


    @Override
    protected void updateForm(boolean isClone) {
        // Session must exist before the table uses it for lookups or the automatic search below.
        findOrCreateSession();
        mappingsTable.setSession(session);
        // Radios are reset to credit and order on every load. For an existing line they are then
        // overwritten from the stored amount's sign.
        creditRadio.setSelected(true);
        orderRadio.setSelected(true);
        boolean locked;
        // A new line starts unlocked with empty mapping sets and a zero total. The text fields are
        // not cleared in this branch.
        if (data == null) {
            locked = false;
            mappings = new HashSet<>();
            mappingCopies = new HashSet<>();
            mappingsTable.setTotalToPay(new Money(BigDecimal.ZERO));
            partyField.setParty(null);
        } else {
            // A line counts as locked only if it belongs to a statement that reports itself
            // locked. A line with no statement stays editable.
            locked = data.getBankStatement() != null && data.getBankStatement().isLocked();
            partyNameField.setText(data.getPartyName());
            accountNumberField.setText(data.getPartyAccountNumber());
            purposeOfPaymentField.setText(data.getPurposeOfPayment());
            ourReferenceField.setText(data.getOurReference());
            theirReferenceField.setText(data.getTheirReference());
            // The stored amount is signed, but the field shows its absolute value and the radios
            // carry the sign. For example, -50.00 shows 50.00 with debt selected. These setters
            // may fire the listeners above; the explicit setTotalToPay a few lines down sets the
            // total afterwards.
            paymentAmountField.setMoney(data.getPaymentAmount().abs());
            creditRadio.setSelected(!data.getPaymentAmount().isNegative());
            debtRadio.setSelected(data.getPaymentAmount().isNegative());
            // For an already mapped line, the order radio is selected and the table is loaded with
            // the line's mappings.
            if (data.isMapped()) {
                orderRadio.setSelected(true);
                mappingsTable.setMappings(data.getBankStatementLineMappings(), data);
            }
            mappings = data.getBankStatementLineMappings();
            // A separate set holding the same elements. Later adds to or removals from mappings do
            // not change it, which lets isModified detect them.
            mappingCopies = new HashSet<>(mappings);
            // The signed stored amount becomes the table's expected total, matching what
            // updateTotalToPay would compute from the field and radios.
            mappingsTable.setTotalToPay(data.getPaymentAmount());
        }
        mappingsTable.setMappings(mappings, data);
        
        // Locking disables only the line's own fields and the credit/debt choice. The party field
        // and mapping table are not changed here.
        partyNameField.setEnabled(!locked);
        accountNumberField.setEnabled(!locked);
        purposeOfPaymentField.setEnabled(!locked);
        ourReferenceField.setEnabled(!locked);
        theirReferenceField.setEnabled(!locked);
        paymentAmountField.setEnabled(!locked);
        creditRadio.setEnabled(!locked);
        debtRadio.setEnabled(!locked);
        
        // orderRadio was selected at the top of this method, so this effectively triggers whenever
        // there are no mappings. It searches using whatever text the party-name field currently
        // holds.
        if (orderRadio.isSelected() && mappings.isEmpty()) {
            mappingsTable.doAutomaticSearch(partyNameField.getText());
        }
        
    }

    @Override
    protected void updateData() {
        // The amount is the one required field. The exception is tied to the amount field, and
        // nothing is written to data before this check.
        if (paymentAmountField.getMoney() == null) {
            throw new FieldValidationException(I18n.i18n("BankStatementLineForm.AmountNull", "Payment amount is required"), paymentAmountField);
        }
        // Called before the loop below inspects mappings and before totalSumMatches.
        mappingsTable.updateMappings();
        // A line counts as mapped as soon as any mapping has a non-null payment amount. An empty
        // set, or one where every amount is null, skips the total check.
        boolean isMapped = false;
        for (BankStatementLineMapping mapping : mappings) {
            if (mapping.getPaymentAmount() != null) {
                isMapped = true;
                break;
            }
        }
        // Totals are enforced only for mapped lines, so an unmapped line can be saved with any
        // amount.
        if (isMapped && !mappingsTable.totalSumMatches()) {
            throw new BusinessException(I18n.i18n("BankStatementLineForm.TotalAmountMismatch", "The sum of payments doesn't match line amount"));
        }
        
        // Rebuilds the signed amount from the field and the debt radio, in the same way as
        // updateTotalToPay and isModified.
        Money money = paymentAmountField.getMoney();
        if (debtRadio.isSelected()) {
            money = money.negate();
        }
        
        // A new line is constructed from the widgets, then the collected mappings are added to its
        // own mapping set. An existing line is updated field by field.
        if (data == null) {
            data = new BankStatementLine(partyNameField.getText(), accountNumberField.getText(), purposeOfPaymentField.getText(), ourReferenceField.getText(), theirReferenceField.getText(), money);
            data.getBankStatementLineMappings().addAll(mappings);
        } else {
            data.setPartyName(partyNameField.getText());
            data.setPartyAccountNumber(accountNumberField.getText());
            data.setPurposeOfPayment(purposeOfPaymentField.getText());
            data.setOurReference(ourReferenceField.getText());
            data.setTheirReference(theirReferenceField.getText());
            data.setPaymentAmount(money);
        }
        // The entry for this line is reused and cleared, or created if absent. Stale documents
        // from an earlier save therefore disappear, and the caller's map keeps its identity.
        // Lookup relies on the line's equals and hashCode.
        Map<Document, Money> map = transientMappings.get(data);
        if (map == null) {
            map = new HashMap<Document, Money>();
            transientMappings.put(data, map);
        } else {
            map.clear();
        }
        // Iterates the line's own mapping set, which for a new line is the one filled from
        // mappings just above.
        for (BankStatementLineMapping mapping : data.getBankStatementLineMappings()) {
            //Only map documents for transient payments
            if (mapping.getPayment() == null  && mapping.getPaymentAmount() != null) {
                map.put(mapping.getDocument(), mapping.getPaymentAmount());    
            }
        }
    }

    @Override
    public boolean isModified() {
        // For an unsaved line, any entered text, any amount, or any collected mapping counts as a
        // change.
        if (data == null) {
            return partyNameField.isEntered() 
                    || accountNumberField.isEntered() 
                    || purposeOfPaymentField.isEntered() 
                    || ourReferenceField.isEntered() 
                    || theirReferenceField.isEntered()
                    || paymentAmountField.getMoney() != null 
                    || mappings.size() > 0;
        }
        // The amount is signed in the same way as updateData, so that switching only between
        // credit and debt counts as a modification. A null amount is left null.
        Money money = paymentAmountField.getMoney();
        if (money != null && debtRadio.isSelected()) {
            money = money.negate();
        }
        // Mappings are compared with the snapshot from updateForm rather than with the mappings
        // field.
        return ObjectUtils.isDifferent(data.getPartyName(), partyNameField.getText())
            || ObjectUtils.isDifferent(data.getPartyAccountNumber(), accountNumberField.getText())
            || ObjectUtils.isDifferent(data.getPurposeOfPayment(), purposeOfPaymentField.getText())
            || ObjectUtils.isDifferent(data.getOurReference(), ourReferenceField.getText())
            || ObjectUtils.isDifferent(data.getTheirReference(), theirReferenceField.getText())
            || ObjectUtils.isDifferent(data.getPaymentAmount(), money)
            || CollectionUtils.isDifferent(data.getBankStatementLineMappings(), mappingCopies);
    }

    /**
     * Builds an 8-row, 2-column grid. Row 0 holds the amount with the credit/debt pair, rows 1–5
     * hold our reference, party name, account number, purpose and their reference, row 6 holds the
     * party selector, and row 7 holds the order radio beside the table placeholder.
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(8, 2, new Insets(0, 0, 0, 0), -1, -1));
        final MgLabel partyNameLabel = new MgLabel();
        partyNameLabel.setText("Party name");
        partyNameLabel.setDisplayedMnemonic('M');
        // The mnemonic index marks which character of the label text is underlined. The setZz_i18n
        // keys are passed alongside the literal English texts.
        partyNameLabel.setDisplayedMnemonicIndex(8);
        partyNameLabel.setZz_i18n("BankStatementLineForm.PartyName");
        mainPanel.add(partyNameLabel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        partyNameField = new MgTextField();
        partyNameField.setColumns(40);
        mainPanel.add(partyNameField, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        accountNumberField = new MgTextField();
        accountNumberField.setColumns(40);
        mainPanel.add(accountNumberField, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        purposeOfPaymentField = new MgTextField();
        purposeOfPaymentField.setColumns(40);
        mainPanel.add(purposeOfPaymentField, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        theirReferenceField = new MgTextField();
        theirReferenceField.setColumns(40);
        mainPanel.add(theirReferenceField, new GridConstraints(5, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel accountNumberLabel = new MgLabel();
        accountNumberLabel.setText("Account number");
        accountNumberLabel.setDisplayedMnemonic('N');
        accountNumberLabel.setDisplayedMnemonicIndex(8);
        accountNumberLabel.setZz_i18n("BankStatementLineForm.AccountNumber");
        mainPanel.add(accountNumberLabel, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel purposeOfPaymentLabel = new MgLabel();
        purposeOfPaymentLabel.setText("Purpose of payment");
        purposeOfPaymentLabel.setDisplayedMnemonic('P');
        purposeOfPaymentLabel.setDisplayedMnemonicIndex(0);
        purposeOfPaymentLabel.setZz_i18n("BankStatementLineForm.PurposeOfPayment");
        mainPanel.add(purposeOfPaymentLabel, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel theirReferenceLabel = new MgLabel();
        theirReferenceLabel.setText("Their reference");
        theirReferenceLabel.setDisplayedMnemonic('T');
        theirReferenceLabel.setDisplayedMnemonicIndex(0);
        theirReferenceLabel.setZz_i18n("BankStatementForm.TheirReference");
        mainPanel.add(theirReferenceLabel, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        orderRadio = new MgRadioButton();
        orderRadio.setText("Orders");
        orderRadio.setZz_i18n("BankStatementLineForm.Orders");
        mainPanel.add(orderRadio, new GridConstraints(7, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        orderSelectorPlaceholder = new JPanel();
        orderSelectorPlaceholder.setLayout(new BorderLayout(0, 0));
        mainPanel.add(orderSelectorPlaceholder, new GridConstraints(7, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        final MgLabel paymentAmountLabel = new MgLabel();
        paymentAmountLabel.setText("Payment amount");
        paymentAmountLabel.setDisplayedMnemonic('A');
        paymentAmountLabel.setDisplayedMnemonicIndex(8);
        paymentAmountLabel.setZz_i18n("BankStatementForm.PaymentAmount");
        mainPanel.add(paymentAmountLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        // A nested panel keeps the amount field and the credit/debt radios together in one cell of
        // row 0.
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
        debtRadio = new MgRadioButton();
        debtRadio.setText("Debt");
        debtRadio.setMnemonic('D');
        debtRadio.setDisplayedMnemonicIndex(0);
        debtRadio.setZz_i18n("BankStatementLineForm.Debt");
        panel2.add(debtRadio, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        ourReferenceField = new MgTextField();
        ourReferenceField.setColumns(40);
        mainPanel.add(ourReferenceField, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel ourReferenceLabel = new MgLabel();
        ourReferenceLabel.setText("Our reference");
        ourReferenceLabel.setDisplayedMnemonic('O');
        ourReferenceLabel.setDisplayedMnemonicIndex(0);
        ourReferenceLabel.setZz_i18n("BankStatementForm.OurReference");
        mainPanel.add(ourReferenceLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        // partyField and partyLabel are kept in fields because the constructor hides them when
        // bookkeeping is disabled. The other labels are locals.
        partyField = new JPartyField();
        mainPanel.add(partyField, new GridConstraints(6, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        partyLabel = new MgLabel();
        partyLabel.setText("Party");
        partyLabel.setZz_i18n("BankStatementLineForm.Party");
        mainPanel.add(partyLabel, new GridConstraints(6, 0, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        // Links each label to its field, so the label's mnemonic moves focus to that field. The
        // party label has no such link.
        partyNameLabel.setLabelFor(partyNameField);
        accountNumberLabel.setLabelFor(accountNumberField);
        purposeOfPaymentLabel.setLabelFor(purposeOfPaymentField);
        theirReferenceLabel.setLabelFor(theirReferenceField);
        paymentAmountLabel.setLabelFor(paymentAmountField);
        ourReferenceLabel.setLabelFor(ourReferenceField);
        // Two separate groups are used. Debt and credit exclude each other, while orderRadio sits
        // alone, so selecting it never changes the credit/debt choice.
        ButtonGroup buttonGroup;
        buttonGroup = new ButtonGroup();
        buttonGroup.add(orderRadio);
        buttonGroup = new ButtonGroup();
        buttonGroup.add(debtRadio);
        buttonGroup.add(creditRadio);
    }

    /** @noinspection ALL */
    public JComponent $$$getRootComponent$$$() { return mainPanel; }

}
