/*
 * Provides the Swing form that creates and edits a PaymentMethod record. The designer method
 * builds the widget grid, updateForm copies the loaded data into the widgets, and updateData
 * validates the input and writes it back inside a Hibernate transaction. setupFieldsVisibility
 * hides or disables most fields unless the current user is hardcoded and the payment method type
 * is editable. It also sets the shared isEditableType flag, which updateData later reads to decide
 * which properties it may overwrite. Because of that, visibility must be computed before saving.
 * isModified compares the widgets with the stored record to detect unsaved edits.
 */
package si.quasara.blagajna.sale.gui.payment;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.externalinvoicing.ExternalInvoicingPluginFactory;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.protel.ProtelValidator;
import si.quasara.blagajna.common.gui.ObjectAbstractEditForm;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.blagajna.sale.data.PaymentMethodType;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.BusinessException;
import si.quasara.common.gui.JDiscountField;
import si.quasara.common.gui.JMoneyField;
import si.quasara.common.gui.mgwidget.InternationalizedFieldHelper;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.mgwidget.MgIntegerField;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.gui.renderer.MgListCellRenderer;
import si.quasara.common.util.ObjectUtils;

public class PaymentMethodForm extends ObjectAbstractEditForm<PaymentMethod> {
    private MgCheckBox isPartyRecordedCheckbox;
    private JPanel mainPanel;
    private MgTextField nameTextField;
    private MgCheckBox returnAllowedCheckBox;
    private JMoneyField valueField;
    private MgCheckBox availableInPOSCheckBox;
    private JDiscountField discountField;
    private MgCheckBox closesOrderCheckBox;
    private MgTextField codeTextField;
    private MgComboBox typeComboBox;
    private MgCheckBox chargeByPurchasePriceCheckBox;
    private MgCheckBox delayedCheckBox;
    private MgIntegerField sortOrderIntegerField;
    private MgLabel valueFieldLabel;
    private MgLabel typefieldLabel;
    /**
     * Keeps the per-language names behind nameTextField. updateForm loads it from data.getNames(),
     * updateData stores getTexts() back, and isModified compares only its default-language text
     * with data.getName().
     */
    private InternationalizedFieldHelper nameI18nFieldHelper;
    /**
     * Computed only in setupFieldsVisibility and false until that runs. When it is false,
     * updateData writes the sort order and, for a new record, only the constructor arguments;
     * code, name, flags, value, type and discount are left untouched.
     */
    private boolean isEditableType;

    public PaymentMethodForm() {
        super(I18n.i18n("PaymentMethodForm.Title","Payment method"));
        // Must run first, because it creates mainPanel and every widget field used below. Calling
        // add or touching typeComboBox before it would throw a NullPointerException.
        $$$setupUI$$$();
        add(mainPanel);

        setInternationalized(true);
        typeComboBox.setRenderer(new MgListCellRenderer<PaymentMethodType>());
        // Only PaymentMethodType.editableValues() are offered, so a record whose stored type is
        // not among them cannot be re-selected here.
        typeComboBox.addItems(PaymentMethodType.editableValues());
        // Every selection change recomputes visibility. This lets the value field appear or
        // disappear as soon as VOUCHER is picked or left.
        typeComboBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                setupFieldsVisibility();
            }
        });
        // Preselects OTHER, which a new record starts with when nothing has been loaded into the
        // combo box.
        typeComboBox.setDefaultSelectedItem(PaymentMethodType.OTHER);

        // Created after the designer call because nameTextField is null before it.
        nameI18nFieldHelper = new InternationalizedFieldHelper(nameTextField);
    }

    private void setupFieldsVisibility() {
        // Show only the fields that apply to the payment method type
        boolean hardcodedUser = User.currentUser().isHardcoded();
        // For an existing record the flag follows the type stored in data, not the combo
        // selection, so changing the combo does not change editability until the record is saved.
        // For a new record it follows the combo selection. A null type in either case gives false.
        isEditableType = data != null ? ( data.getType() != null ? data.getType().isEditable() : false)
                : (typeComboBox.getSelectedItem() != null ? ((PaymentMethodType)typeComboBox.getSelectedItem()).isEditable() : false);
        // Most options need both conditions. For example, a non-hardcoded user editing an
        // editable-type record sees only the available-in-POS box and the always-present sort
        // order field; the name stays visible but disabled.
        isPartyRecordedCheckbox.setVisible(hardcodedUser && isEditableType);
        // The name is disabled rather than hidden, so it is still shown read-only.
        nameTextField.setEnabled(hardcodedUser && isEditableType);
        returnAllowedCheckBox.setVisible(hardcodedUser && isEditableType);
        // Unlike the other checks, this one reads the live combo selection. The value field
        // therefore shows only while VOUCHER is selected, and only for a hardcoded user and an
        // editable type.
        valueField.setVisible(hardcodedUser && typeComboBox.getSelectedItem() != null && typeComboBox.getSelectedItem().equals(PaymentMethodType.VOUCHER) && isEditableType);
        discountField.setVisible(hardcodedUser && isEditableType);
        closesOrderCheckBox.setVisible(hardcodedUser && isEditableType);
        chargeByPurchasePriceCheckBox.setVisible(hardcodedUser && isEditableType);
        typeComboBox.setVisible(hardcodedUser && isEditableType);
        delayedCheckBox.setVisible(hardcodedUser && isEditableType);
        // The code field additionally needs some external invoicing plugin to be enabled.
        codeTextField.setVisible(hardcodedUser && ExternalInvoicingPluginFactory.isAnyPluginEnabled() && isEditableType);
        // Depends only on the type, not on the user, so any user may toggle POS availability of an
        // editable method.
        availableInPOSCheckBox.setVisible(isEditableType);
    }

    @Override
    protected void updateForm(boolean isClone) {
        // With null data nothing is loaded and the widgets keep their current or default contents.
        if (data!=null) {
            // A clone starts with an empty code, so the copy does not reuse the source record's
            // code.
            codeTextField.setText(isClone ? "" : data.getCode());
            nameI18nFieldHelper.setTexts(data.getNames());
            isPartyRecordedCheckbox.setSelected(data.isPartyRecorded());
            returnAllowedCheckBox.setSelected(data.isReturnAllowed());
            availableInPOSCheckBox.setSelected(data.isAvailableInPOS());
            valueField.setMoney(data.getValue());
            discountField.setDiscount(data.getDiscount());
            closesOrderCheckBox.setSelected(data.isClosesOrder());
            typeComboBox.setSelectedItem(data.getType());
            chargeByPurchasePriceCheckBox.setSelected(data.isChargeByPurchasePrice());
            delayedCheckBox.setSelected(data.isDelayed());
            sortOrderIntegerField.setValue(data.getSortOrder());
            // Called explicitly after all widgets are filled, so isEditableType reflects the
            // loaded record whether or not setting the combo item fired the listener.
            setupFieldsVisibility();
        }
    }

    @Override
    protected void updateData() {
        String code = codeTextField.getText();
        String name = nameTextField.getText();
        boolean partyRecorded = isPartyRecordedCheckbox.isSelected();
        // The Protel check runs first, before any transaction is opened, and only when that plugin
        // is enabled.
        if(ExternalInvoicingPluginFactory.isProtelPluginEnabled()) {
            ProtelValidator.getAndValidatePaymentMethodCode(code, name);
        }

        // Only unticking POS availability on an existing record that had it set triggers the
        // catalog check. Ticking it, or any change on a new record, skips the query.
        if (data != null && data.isAvailableInPOS() && !availableInPOSCheckBox.isSelected()) {
            // A BusinessException thrown here aborts the save before a transaction is started.
            validateAvailableInPosChange();
        }

        Transaction tx = session.beginTransaction();
        if (data == null) {
            // A new record is built from the code, name, party flag, POS flag and return flag,
            // with an empty string and a null for the other two constructor arguments. The
            // remaining properties are filled only by the isEditableType block below.
            data = new PaymentMethod(code, name, "", partyRecorded, null, availableInPOSCheckBox.isSelected(), returnAllowedCheckBox.isSelected());
        } else if (isEditableType) {
            data.setCode(code);
            data.setName(name);
            data.setPartyRecorded(partyRecorded);
            data.setReturnAllowed(returnAllowedCheckBox.isSelected());
            data.setAvailableInPOS(availableInPOSCheckBox.isSelected());
        }
        if (isEditableType) {
            data.setClosesOrder(closesOrderCheckBox.isSelected());
            data.setChargeByPurchasePrice(chargeByPurchasePriceCheckBox.isSelected());
            data.setDelayed(delayedCheckBox.isSelected());
            data.setNames(nameI18nFieldHelper.getTexts());
            data.setValue(valueField.getMoney());
            // The type is taken from the combo box, so saving can change the type of an editable
            // record.
            data.setType((PaymentMethodType) typeComboBox.getSelectedItem());
            data.setDiscount(discountField.getDiscount());
        }
        // The sort order is written for every record regardless of type or user, matching the sort
        // order field, which is never hidden.
        data.setSortOrder(sortOrderIntegerField.getValue());
        data.save(session);
        // The commit happens only after save returns, so an exception from save leaves the
        // transaction uncommitted.
        tx.commit();
    }

    private void validateAvailableInPosChange() {
        // Uses getSession() rather than the session field used in updateData.
        Session session = getSession();
        // Selects the constant 1 for catalog products whose zzLong2 holds this payment method's
        // id, capped at one row. The result is therefore 1 when at least one product references it
        // and null when none does.
        Integer count = (Integer) session.createQuery("SELECT 1 FROM CatalogProduct cp WHERE cp.zzLong2 = :paymentMethodId")
                .setMaxResults(1)
                .setParameter("paymentMethodId", data.getId())
                .uniqueResult();
        // The null check covers the no-match case. Any match blocks removal from POS with a
        // localized message.
        if (count != null && count == 1) {
            throw new BusinessException(I18n.i18n("PaymentMethodForm.AvailableInPOSChange.Error", "You cannot remove this payment method from POS\n" +
                    "since it is set as default payment on one of catalog products."));
        }
    }

    @Override
    public boolean isModified() {
        // For a new record there is no stored state, so any entered field or a ticked party box
        // counts as a modification. The closes-order box and the type do not take part in this
        // branch.
        if (data == null) {
            return isPartyRecordedCheckbox.isSelected() || codeTextField.isEntered() || nameTextField.isEntered() ||
                    returnAllowedCheckBox.isEntered() || availableInPOSCheckBox.isEntered() || delayedCheckBox.isEntered()
                    || chargeByPurchasePriceCheckBox.isEntered() || valueField.isModified() || discountField.isEntered() ;
        } else {
            // For an existing record each widget is compared with the matching stored property.
            // The name is compared through the helper's default text, and money and discount
            // through ObjectUtils.isDifferent.
            return isPartyRecordedCheckbox.isSelected() != data.isPartyRecorded() ||
                    ObjectUtils.isDifferent(codeTextField.getText(),data.getCode()) ||
                    ObjectUtils.isDifferent(nameI18nFieldHelper.getDefaultText(), data.getName()) ||
                    ObjectUtils.isDifferent(returnAllowedCheckBox.isSelected(),data.isReturnAllowed()) ||
                    ObjectUtils.isDifferent(chargeByPurchasePriceCheckBox.isSelected(),data.isChargeByPurchasePrice()) ||
                    ObjectUtils.isDifferent(delayedCheckBox.isSelected(),data.isDelayed()) ||
                    ObjectUtils.isDifferent(availableInPOSCheckBox.isSelected(),data.isAvailableInPOS()) ||
                    ObjectUtils.isDifferent(closesOrderCheckBox.isSelected(),data.isClosesOrder()) ||
                    ObjectUtils.isDifferent(discountField.getDiscount(), data.getDiscount()) ||
                    ObjectUtils.isDifferent(valueField.getMoney(), data.getValue());
        }
    }

    /**
     * Method generated by IntelliJ IDEA GUI Designer
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        // Root panel returned by $$$getRootComponent$$$ and added to the form in the constructor.
        mainPanel = new JPanel();
        // The grid has 13 rows and 2 columns. Column 0 holds the labels and column 1 the editors.
        // Row 0 is name and code, 1 type, 2 the type hint, 3 value, 4 discount, 5 sort order, rows
        // 6 to 11 the checkboxes, and row 12 a spacer.
        mainPanel.setLayout(new GridLayoutManager(13, 2, new Insets(0, 0, 0, 0), -1, -1));
        final MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("Name:");
        mgLabel1.setZz_i18n("PaymentMethodForm.NameLabel");
        // Labels use fixed size policies so column 0 stays as narrow as its widest label.
        mainPanel.add(mgLabel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        returnAllowedCheckBox = new MgCheckBox();
        returnAllowedCheckBox.setText("Supports return amount");
        returnAllowedCheckBox.setZz_i18n("PaymentMethodForm.ReturnAllowedLabel");
        // Checkboxes sit in column 1 with no label in column 0; their own text serves as the
        // caption.
        mainPanel.add(returnAllowedCheckBox, new GridConstraints(8, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        isPartyRecordedCheckbox = new MgCheckBox();
        isPartyRecordedCheckbox.setActionCommand("");
        isPartyRecordedCheckbox.setText("Party selection is mandatory");
        isPartyRecordedCheckbox.setZz_i18n("PaymentMethodForm.IsPartyRecordedCheckboxLabel");
        mainPanel.add(isPartyRecordedCheckbox, new GridConstraints(6, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel2 = new MgLabel();
        mgLabel2.setText("Value:");
        mgLabel2.setZz_i18n("PaymentMethodForm.ValueLabel");
        mainPanel.add(mgLabel2, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel3 = new MgLabel();
        mgLabel3.setText("Discount:");
        mgLabel3.setZz_i18n("PaymentMethodForm.DiscountLabel");
        mainPanel.add(mgLabel3, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        discountField = new JDiscountField();
        mainPanel.add(discountField, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        closesOrderCheckBox = new MgCheckBox();
        closesOrderCheckBox.setText("Closes order");
        closesOrderCheckBox.setZz_i18n("PaymentMethodForm.ClosesOrderLabel");
        mainPanel.add(closesOrderCheckBox, new GridConstraints(9, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1));
        // Nested panel so name, code label and code field share row 0, column 1 in a three-column
        // sub-grid.
        mainPanel.add(panel1, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
        nameTextField = new MgTextField();
        nameTextField.setBoundProperty("name");
        // Marks the name as required and binds it to the name property through the widget's own
        // mechanism.
        nameTextField.setRequired(true);
        // Preferred width 150 with -1 leaving the height unspecified; WANT_GROW lets the name take
        // the extra horizontal space of the sub-grid.
        panel1.add(nameTextField, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        final MgLabel mgLabel4 = new MgLabel();
        mgLabel4.setText("Code:");
        // Reuses the code label translation key of CodeNameDescriptionPanel instead of a
        // PaymentMethodForm key.
        mgLabel4.setZz_i18n("CodeNameDescriptionPanel.CodeLabel");
        panel1.add(mgLabel4, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        codeTextField = new MgTextField();
        // Ten columns size the code field; it may grow but is not filled.
        codeTextField.setColumns(10);
        panel1.add(codeTextField, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel5 = new MgLabel();
        mgLabel5.setText("Type:");
        mgLabel5.setZz_i18n("PaymentMethodForm.TypeLabel");
        mainPanel.add(mgLabel5, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        typeComboBox = new MgComboBox();
        mainPanel.add(typeComboBox, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        chargeByPurchasePriceCheckBox = new MgCheckBox();
        chargeByPurchasePriceCheckBox.setText("Charge by purchase price");
        chargeByPurchasePriceCheckBox.setZz_i18n("PaymentMethodForm.ChargeByPurchasePriceCheckBox");
        mainPanel.add(chargeByPurchasePriceCheckBox, new GridConstraints(10, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        delayedCheckBox = new MgCheckBox();
        delayedCheckBox.setText("Actual payment will be delayed");
        delayedCheckBox.setZz_i18n("PaymentMethodForm.DalayedCheckBox");
        mainPanel.add(delayedCheckBox, new GridConstraints(11, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel6 = new MgLabel();
        mgLabel6.setText("Sort order:");
        mgLabel6.setZz_i18n("PaymentMethodForm.SortOrderLabel");
        // This label alone has a preferred size, 70 by 30, which sets the height of the sort order
        // row.
        mainPanel.add(mgLabel6, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(70, 30), null, 0, false));
        availableInPOSCheckBox = new MgCheckBox();
        availableInPOSCheckBox.setText("Available in POS");
        availableInPOSCheckBox.setZz_i18n("PaymentMethodForm.AvailableInPOSLabel");
        mainPanel.add(availableInPOSCheckBox, new GridConstraints(7, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final Spacer spacer1 = new Spacer();
        // Vertical spacer with size policies 1 (can shrink) horizontally and 4 (want grow)
        // vertically. It absorbs extra height so the rows above stay packed at the top.
        mainPanel.add(spacer1, new GridConstraints(12, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, 4, null, null, null, 0, false));
        typefieldLabel = new MgLabel();
        typefieldLabel.setText("Type field tips.");
        typefieldLabel.setZz_i18n("PaymentMethodForm.TypeFieldLabel");
        // Hint text shown under the type combo box in row 2, column 1; both size policies may grow
        // so longer translations fit.
        mainPanel.add(typefieldLabel, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1));
        // Sub-grid for row 5: sort field in column 0, description label in column 1, and a growing
        // spacer in column 2 that keeps both pushed left.
        mainPanel.add(panel2, new GridConstraints(5, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
        sortOrderIntegerField = new MgIntegerField();
        // Two columns are enough for the short sort numbers this field is sized for.
        sortOrderIntegerField.setColumns(2);
        panel2.add(sortOrderIntegerField, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final Spacer spacer2 = new Spacer();
        panel2.add(spacer2, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null, 0, false));
        final MgLabel mgLabel7 = new MgLabel();
        mgLabel7.setText("Sort description");
        mgLabel7.setZz_i18n("PaymentMethodForm.SortOrderDescriptionLabel");
        panel2.add(mgLabel7, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel3 = new JPanel();
        panel3.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
        // Sub-grid for row 3 pairing the money field with its explanatory label on the right.
        mainPanel.add(panel3, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
        valueField = new JMoneyField();
        panel3.add(valueField, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        valueFieldLabel = new MgLabel();
        valueFieldLabel.setText("(if checked, option Default payment method in Sales products will appear)");
        valueFieldLabel.setZz_i18n("PaymentMethodForm.ValueFieldLabel");
        panel3.add(valueFieldLabel, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        // Links each label to its editor so the label's mnemonic and accessibility information
        // target that component.
        mgLabel1.setLabelFor(nameTextField);
        mgLabel2.setLabelFor(valueField);
        mgLabel3.setLabelFor(discountField);
        mgLabel4.setLabelFor(codeTextField);
        mgLabel5.setLabelFor(typeComboBox);
        mgLabel6.setLabelFor(sortOrderIntegerField);
        // Both the Type label and the hint label point at the combo box, and both the Value label
        // and valueFieldLabel point at the money field.
        typefieldLabel.setLabelFor(typeComboBox);
        valueFieldLabel.setLabelFor(valueField);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        // Exposes the same mainPanel built above; the form itself adds it in the constructor.
        return mainPanel;
    }
}
