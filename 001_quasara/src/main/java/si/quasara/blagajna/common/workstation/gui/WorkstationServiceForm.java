/*
 * Edits a Workstation entity in the form's Hibernate session. updateForm copies the inherited data
 * object into the fields. updateData validates, creates or updates the object, saves it and
 * commits. isModified compares the fields with the object. The first entry of the workstation's
 * payment terminal list, when there is one, is shown and edited through the terminal ID field;
 * that field is hidden for a clone, for an empty list, and when nothing is loaded. A button opens
 * a dialog to edit the document numberings of the loaded workstation, and it is enabled only for a
 * loaded workstation that is not a clone.
 */
package si.quasara.blagajna.common.workstation.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.hibernate.Transaction;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.paymentplugin.adyen.AdyenTerminalIdValidator;
import si.quasara.blagajna.common.gui.ObjectAbstractEditForm;
import si.quasara.blagajna.common.gui.OrganizationUnitComboBox;
import si.quasara.blagajna.common.workstation.data.IButtonRemovalAction;
import si.quasara.blagajna.common.workstation.data.PaymentTerminal;
import si.quasara.blagajna.common.workstation.data.PaymentTerminalType;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.common.workstation.data.WorkstationType;
import si.quasara.common.FieldValidationException;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgEnumComboBox;
import si.quasara.common.gui.mgwidget.MgIntegerField;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.util.ObjectUtils;

/**
 * Edits a workstation as the service user sees it in the workstations list: its organization
 * unit, type, name, code and the services it runs. The terminal ID of the workstation's first
 * payment terminal can be changed too; an Adyen terminal ID must have a valid form.
 */
public class WorkstationServiceForm extends ObjectAbstractEditForm<Workstation> {

    private JPanel mainPanel;
    private OrganizationUnitComboBox organizationUnitComboBox;
    private MgEnumComboBox<WorkstationType> workstationTypeComboBox;
    private MgTextField nameTextField;
    private MgTextField codeTextField;
    private MgTextField descriptionTextField;
    private MgCheckBox fullScreenModeCheckBox;
    private MgCheckBox onscreenKeyboardEnabledCheckBox;
    /**
     * Preset to NOTHING in the constructor, so a new workstation starts with that choice.
     */
    private MgEnumComboBox<IButtonRemovalAction> iButtonRemovalActionComboBox;
    /**
     * Saved exactly as read from the field, with no default substituted for a blank.
     */
    private MgIntegerField numberPrefixField;
    private MgCheckBox disabledCheckBox;
    private MgTextField androidServiceUrlTextField;
    private MgCheckBox enableManagerReportServiceCheckBox;
    private MgTextField mealRegistrationApiServiceHostnameTextField;
    /**
     * Kept as a field, unlike the other labels, because updateForm shows and hides it together
     * with the terminal ID field.
     */
    private MgLabel terminalIdLabel;
    /**
     * Its text is written to the first payment terminal only, and only when such a terminal
     * exists.
     */
    private MgTextField terminalIdTextField;
    /**
     * Enabled only for a loaded workstation that is not a clone, as set in updateForm.
     */
    private MgButton editDocumentNumberingsButton;

    public WorkstationServiceForm() {
        super(I18n.i18n("WorkstationServiceForm.Title", "Workstation"));
        // Must run before the combo boxes and the button are configured, since this is where they
        // are created.
        $$$setupUI$$$();
        workstationTypeComboBox.setEnumClass(WorkstationType.class);
        iButtonRemovalActionComboBox.setEnumClass(IButtonRemovalAction.class);
        // The numberings form is built from the workstation held in data at click time, not at
        // construction.
        editDocumentNumberingsButton.addActionListener(e -> {
            EditDocumentNumberingsForm editDocumentNumberingsForm = new EditDocumentNumberingsForm(data);
            MgDialog dialog = new MgDialog(this, editDocumentNumberingsButton.getText(), true, editDocumentNumberingsForm);
            // The form reports both OK and Cancel as "Cancel", after it has saved on OK.
            editDocumentNumberingsForm.addActionListener(e1 -> dialog.dispose());
            // The listener that closes the dialog is attached before the dialog is shown, so the
            // form's first action disposes it.
            dialog.setVisible(true);
        });
        // As a new workstation has it; the workstation takes no empty action.
        iButtonRemovalActionComboBox.setDefaultSelectedItem(IButtonRemovalAction.NOTHING);
        // Puts the laid-out panel into this form after the button listener and the combo box
        // defaults are set.
        add(mainPanel);
    }

    /**
     * Returns null when nothing is loaded or the terminal list is empty, and otherwise the list's
     * first entry; any other terminals cannot be reached from this form. updateForm (except for a
     * clone), updateData, validateData and isModified all go through this method, so they act on
     * the same terminal.
     */
    private PaymentTerminal getPaymentTerminal() {
        return data == null || data.getPaymentTerminals().isEmpty() ? null : data.getPaymentTerminals().get(0);
    }

    /**
     * When data is null the fields keep their values, while the terminal row and the numberings
     * button are updated in every case.
     */
    @Override
    protected void updateForm(boolean isClone) {
        if (data != null) {
            organizationUnitComboBox.setOrganizationUnit(data.getOrganizationUnit());
            workstationTypeComboBox.setSelectedItem(data.getWorkstationType());
            nameTextField.setText(data.getName());
            // A clone gets an empty code, so validateData refuses to save it until a new code is
            // typed, e.g. cloning a workstation with code "K1" shows an empty code field.
            codeTextField.setText(isClone ? "" : data.getCode());
            descriptionTextField.setText(data.getDescription());
            fullScreenModeCheckBox.setSelected(data.isFullScreenMode());
            onscreenKeyboardEnabledCheckBox.setSelected(data.isOnscreenKeyboardEnabled());
            iButtonRemovalActionComboBox.setSelectedItem(data.getIButtonRemovalAction());
            numberPrefixField.setValue(data.getNumberPrefix());
            disabledCheckBox.setSelected(data.isDisabled());
            androidServiceUrlTextField.setText(data.getAndroidServiceUrl());
            enableManagerReportServiceCheckBox.setSelected(data.isEnableManagerReportService());
            mealRegistrationApiServiceHostnameTextField.setText(data.getMealRegistrationApiServiceHostname());
        }
        // For a clone the terminal row is hidden and emptied, just as for a workstation with no
        // terminal.
        PaymentTerminal paymentTerminal = isClone ? null : getPaymentTerminal();
        terminalIdLabel.setVisible(paymentTerminal != null);
        terminalIdTextField.setVisible(paymentTerminal != null);
        // Emptied whenever no terminal is shown, so text from an earlier load does not stay in the
        // hidden field.
        terminalIdTextField.setText(paymentTerminal == null ? "" : paymentTerminal.getTerminalId());
        // The numberings' sequences are kept per saved workstation.
        editDocumentNumberingsButton.setEnabled(data != null && !isClone);
    }

    /**
     * Validation runs before the transaction opens, so a rejected field leaves the session
     * untouched. A new workstation gets its code, name and unit through the constructor, and a
     * loaded one gets them through setters; all other fields are copied the same way in both
     * cases.
     */
    @Override
    protected void updateData() {
        validateData();

        Transaction tx = session.beginTransaction();
        if (data == null) {
            // The constructor takes code, name and organization unit in that order, with code and
            // name trimmed.
            data = new Workstation(codeTextField.getText().trim(), nameTextField.getText().trim(),
                    organizationUnitComboBox.getOrganizationUnit());
        } else {
            data.setCode(codeTextField.getText().trim());
            data.setName(nameTextField.getText().trim());
            data.setOrganizationUnit(organizationUnitComboBox.getOrganizationUnit());
        }
        data.setWorkstationType(workstationTypeComboBox.getSelectedItem());
        // The description, the Android service URL and the meal registration hostname are stored
        // untrimmed, unlike the code and the name.
        data.setDescription(descriptionTextField.getText());
        data.setFullScreenMode(fullScreenModeCheckBox.isSelected());
        data.setOnscreenKeyboardEnabled(onscreenKeyboardEnabledCheckBox.isSelected());
        data.setIButtonRemovalAction(iButtonRemovalActionComboBox.getSelectedItem());
        data.setNumberPrefix(numberPrefixField.getValue());
        data.setDisabled(disabledCheckBox.isSelected());
        data.setAndroidServiceUrl(androidServiceUrlTextField.getText());
        data.setEnableManagerReportService(enableManagerReportServiceCheckBox.isSelected());
        data.setMealRegistrationApiServiceHostname(mealRegistrationApiServiceHostnameTextField.getText());
        // The terminal ID is written only when the workstation has a terminal, so the hidden,
        // empty field has no effect on a workstation without one.
        PaymentTerminal paymentTerminal = getPaymentTerminal();
        if (paymentTerminal != null) {
            // Stored trimmed, the same text that validateData checked for an Adyen terminal.
            paymentTerminal.setTerminalId(terminalIdTextField.getText().trim());
        }
        data.save(session);
        tx.commit();
    }

    /**
     * Checks the organization unit, the type, the name, the code and then the Adyen terminal ID,
     * in that order, and throws for the first failure only, passing the field at fault.
     */
    private void validateData() {
        if (organizationUnitComboBox.getOrganizationUnit() == null) {
            throw new FieldValidationException(I18n.i18n("WorkstationServiceForm.OrganizationUnitNotSelectedError", "Please select the organization unit."), organizationUnitComboBox);
        }
        if (workstationTypeComboBox.getSelectedItem() == null) {
            throw new FieldValidationException(I18n.i18n("WorkstationServiceForm.TypeNotSelectedError", "Please select the workstation type."), workstationTypeComboBox);
        }
        if (nameTextField.getText().trim().isEmpty()) {
            throw new FieldValidationException(I18n.i18n("WorkstationServiceForm.NameEmptyError", "Please enter name."), nameTextField);
        }
        // A blank code fails this check, which also holds back an unchanged clone, since
        // updateForm empties its code.
        if (codeTextField.getText().trim().isEmpty()) {
            throw new FieldValidationException(I18n.i18n("WorkstationServiceForm.CodeEmptyError", "Please enter code."), codeTextField);
        }
        PaymentTerminal paymentTerminal = getPaymentTerminal();
        // Only a terminal of type ADYEN has its trimmed ID handed to AdyenTerminalIdValidator
        // together with the field; for other types any text passes, including an empty one.
        if (paymentTerminal != null && paymentTerminal.getType() == PaymentTerminalType.ADYEN) {
            new AdyenTerminalIdValidator().validateField(terminalIdTextField.getText().trim(), terminalIdTextField);
        }
    }

    /**
     * For a new workstation only the name and the code count. For a loaded one every field is
     * compared with its stored value, and the terminal ID is compared only when a terminal exists.
     */
    @Override
    public boolean isModified() {
        if (data == null) {
            return nameTextField.isEntered() || codeTextField.isEntered();
        }
        PaymentTerminal paymentTerminal = getPaymentTerminal();
        // Text is compared untrimmed while saving trims the code and the name, e.g. typing " K1"
        // over a stored "K1" reports a change.
        return ObjectUtils.isDifferent(organizationUnitComboBox.getOrganizationUnit(), data.getOrganizationUnit())
                || ObjectUtils.isDifferent(workstationTypeComboBox.getSelectedItem(), data.getWorkstationType())
                || ObjectUtils.isDifferent(nameTextField.getText(), data.getName())
                || ObjectUtils.isDifferent(codeTextField.getText(), data.getCode())
                || ObjectUtils.isDifferent(descriptionTextField.getText(), data.getDescription())
                || fullScreenModeCheckBox.isSelected() != data.isFullScreenMode()
                || onscreenKeyboardEnabledCheckBox.isSelected() != data.isOnscreenKeyboardEnabled()
                || ObjectUtils.isDifferent(iButtonRemovalActionComboBox.getSelectedItem(), data.getIButtonRemovalAction())
                || ObjectUtils.isDifferent(numberPrefixField.getValue(), data.getNumberPrefix())
                || disabledCheckBox.isSelected() != data.isDisabled()
                || ObjectUtils.isDifferent(androidServiceUrlTextField.getText(), data.getAndroidServiceUrl())
                || enableManagerReportServiceCheckBox.isSelected() != data.isEnableManagerReportService()
                || ObjectUtils.isDifferent(mealRegistrationApiServiceHostnameTextField.getText(), data.getMealRegistrationApiServiceHostname())
                || (paymentTerminal != null && ObjectUtils.isDifferent(terminalIdTextField.getText(), paymentTerminal.getTerminalId()));
    }

    /**
     * Builds a grid of 16 rows and 2 columns with labels on the left and inputs on the right. The
     * check boxes and the numberings button span both columns, and the spacer in the last row
     * takes the spare height so the rows stay at the top.
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(16, 2, new Insets(0, 0, 0, 0), -1, -1));
        final MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("Organization unit:");
        mgLabel1.setZz_i18n("WorkstationServiceForm.OrganizationUnitLabel");
        mainPanel.add(mgLabel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 0, 0, null, null, null, 0, false));
        organizationUnitComboBox = new OrganizationUnitComboBox();
        mainPanel.add(organizationUnitComboBox, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, 0, null, null, null, 0, false));
        final MgLabel mgLabel2 = new MgLabel();
        mgLabel2.setText("Type:");
        mgLabel2.setZz_i18n("WorkstationServiceForm.TypeLabel");
        mainPanel.add(mgLabel2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 0, 0, null, null, null, 0, false));
        workstationTypeComboBox = new MgEnumComboBox<WorkstationType>();
        mainPanel.add(workstationTypeComboBox, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, 0, null, null, null, 0, false));
        final MgLabel mgLabel3 = new MgLabel();
        mgLabel3.setText("Name:");
        mgLabel3.setZz_i18n("WorkstationServiceForm.NameLabel");
        mainPanel.add(mgLabel3, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 0, 0, null, null, null, 0, false));
        nameTextField = new MgTextField();
        mainPanel.add(nameTextField, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, 0, null, new Dimension(200, -1), null, 0, false));
        final MgLabel mgLabel4 = new MgLabel();
        mgLabel4.setText("Code:");
        mgLabel4.setZz_i18n("WorkstationServiceForm.CodeLabel");
        mainPanel.add(mgLabel4, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 0, 0, null, null, null, 0, false));
        codeTextField = new MgTextField();
        mainPanel.add(codeTextField, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, 0, null, new Dimension(100, -1), null, 0, false));
        final MgLabel mgLabel5 = new MgLabel();
        mgLabel5.setText("Description:");
        mgLabel5.setZz_i18n("WorkstationServiceForm.DescriptionLabel");
        mainPanel.add(mgLabel5, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 0, 0, null, null, null, 0, false));
        descriptionTextField = new MgTextField();
        mainPanel.add(descriptionTextField, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, 0, null, new Dimension(200, -1), null, 0, false));
        fullScreenModeCheckBox = new MgCheckBox();
        fullScreenModeCheckBox.setText("Fullscreen mode");
        fullScreenModeCheckBox.setZz_i18n("WorkstationServiceForm.FullScreenModeCheckBox");
        // Spans both columns because a check box carries its own text and needs no separate label.
        mainPanel.add(fullScreenModeCheckBox, new GridConstraints(5, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, 0, null, null, null, 0, false));
        onscreenKeyboardEnabledCheckBox = new MgCheckBox();
        onscreenKeyboardEnabledCheckBox.setText("Onscreen keyboard used");
        onscreenKeyboardEnabledCheckBox.setZz_i18n("WorkstationServiceForm.OnscreenKeyboardEnabledCheckBox");
        mainPanel.add(onscreenKeyboardEnabledCheckBox, new GridConstraints(6, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, 0, null, null, null, 0, false));
        final MgLabel mgLabel6 = new MgLabel();
        mgLabel6.setText("On button removal:");
        mgLabel6.setZz_i18n("WorkstationServiceForm.IButtonRemovalActionLabel");
        mainPanel.add(mgLabel6, new GridConstraints(7, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 0, 0, null, null, null, 0, false));
        iButtonRemovalActionComboBox = new MgEnumComboBox<IButtonRemovalAction>();
        mainPanel.add(iButtonRemovalActionComboBox, new GridConstraints(7, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, 0, null, null, null, 0, false));
        final MgLabel mgLabel7 = new MgLabel();
        mgLabel7.setText("Number prefix:");
        mgLabel7.setZz_i18n("WorkstationServiceForm.NumberPrefixLabel");
        mainPanel.add(mgLabel7, new GridConstraints(8, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 0, 0, null, null, null, 0, false));
        numberPrefixField = new MgIntegerField();
        mainPanel.add(numberPrefixField, new GridConstraints(8, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, 0, 0, null, new Dimension(60, -1), null, 0, false));
        disabledCheckBox = new MgCheckBox();
        disabledCheckBox.setText("Disabled");
        disabledCheckBox.setZz_i18n("WorkstationServiceForm.DisabledCheckBox");
        mainPanel.add(disabledCheckBox, new GridConstraints(9, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, 0, null, null, null, 0, false));
        final MgLabel mgLabel8 = new MgLabel();
        mgLabel8.setText("Android service url:");
        mgLabel8.setZz_i18n("WorkstationServiceForm.AndroidServiceUrlLabel");
        mainPanel.add(mgLabel8, new GridConstraints(10, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 0, 0, null, null, null, 0, false));
        androidServiceUrlTextField = new MgTextField();
        mainPanel.add(androidServiceUrlTextField, new GridConstraints(10, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, 0, null, new Dimension(200, -1), null, 0, false));
        enableManagerReportServiceCheckBox = new MgCheckBox();
        enableManagerReportServiceCheckBox.setText("Manager Report service");
        enableManagerReportServiceCheckBox.setZz_i18n("WorkstationServiceForm.EnableManagerReportServiceCheckBox");
        mainPanel.add(enableManagerReportServiceCheckBox, new GridConstraints(11, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, 0, null, null, null, 0, false));
        final MgLabel mgLabel9 = new MgLabel();
        mgLabel9.setText("Meal registration service:");
        mgLabel9.setZz_i18n("WorkstationServiceForm.MealRegistrationApiServiceHostnameLabel");
        mainPanel.add(mgLabel9, new GridConstraints(12, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 0, 0, null, null, null, 0, false));
        mealRegistrationApiServiceHostnameTextField = new MgTextField();
        mainPanel.add(mealRegistrationApiServiceHostnameTextField, new GridConstraints(12, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, 0, null, new Dimension(200, -1), null, 0, false));
        // Built visible here; updateForm hides it when there is no terminal to show.
        terminalIdLabel = new MgLabel();
        terminalIdLabel.setText("Terminal Id:");
        terminalIdLabel.setZz_i18n("WorkstationServiceForm.TerminalIdLabel");
        mainPanel.add(terminalIdLabel, new GridConstraints(13, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 0, 0, null, null, null, 0, false));
        terminalIdTextField = new MgTextField();
        mainPanel.add(terminalIdTextField, new GridConstraints(13, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, 0, null, new Dimension(200, -1), null, 0, false));
        editDocumentNumberingsButton = new MgButton();
        editDocumentNumberingsButton.setText("Edit documents numberings");
        editDocumentNumberingsButton.setZz_i18n("WorkstationServiceForm.EditDocumentNumberingsButton");
        mainPanel.add(editDocumentNumberingsButton, new GridConstraints(14, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, 0, null, null, null, 0, false));
        // Grows vertically to absorb any extra height of the panel.
        final com.intellij.uiDesigner.core.Spacer spacer1 = new com.intellij.uiDesigner.core.Spacer();
        mainPanel.add(spacer1, new GridConstraints(15, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
    }

    /**
     * Returns the root panel built in the setup method.
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
