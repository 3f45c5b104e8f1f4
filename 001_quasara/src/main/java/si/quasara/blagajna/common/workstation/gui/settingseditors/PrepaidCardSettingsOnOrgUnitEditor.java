/*
 * Builds a Swing editor for card plug-in and prepaid card settings: nine widgets in a nine-row
 * grid, exposed as one value split into numbered positions. The constructor first runs the layout
 * builder, then mounts its panel and fixes the components list, whose order is the only link from
 * position number to widget. getPartialData and setPartialData address one widget by that index,
 * while getData and setData hand the whole value to PartialGuiFieldHelper with the list size.
 * Widgets differ by position, text, duration, integer or checkbox, so the kind of value at each
 * position is set by the widget placed there.
 */
package si.quasara.blagajna.common.workstation.gui.settingseditors;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import si.quasara.common.gui.JDurationField;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgIntegerField;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgTextField;

/**
 * Card plug-in and prepaid card settings. The positions follow the property names that the settings form
 * passes:
 * 0 cardPluginClassName, 1 vecerId, 2 defaultCardValidityDuration,
 * 3 defaultBalanceValidityDuration, 4 defaultMaxDailyCardUsages, 5 allowAnonymousCards,
 * 6 allowCardCreditingWithInvoice, 7 validateCardNumberAlphaNumeric, 8 definedCardNumberLength.
 */
public class PrepaidCardSettingsOnOrgUnitEditor extends JPartialGuiFieldsPanel implements PartialGuiField {

    /**
     * Root form built by $$$setupUI$$$, mounted in this editor by the constructor and returned by
     * $$$getRootComponent$$$.
     */
    private JPanel mainPanel;
    /**
     * Widget fields are assigned only in $$$setupUI$$$ and are null before it runs.
     */
    private MgTextField cardPluginClassNameField;
    private MgTextField vecerIdField;
    /**
     * The two duration widgets hold positions 2 and 3; every other value field in this form is a
     * text or integer field.
     */
    private JDurationField defaultCardValidityDurationField;
    private JDurationField defaultBalanceValidityDurationField;
    private MgIntegerField defaultMaxDailyCardUsagesField;
    private MgCheckBox allowAnonymousCardsCheckBox;
    private MgCheckBox allowCardCreditingWithInvoiceCheckBox;
    private MgCheckBox validateCardNumberAlphaNumericCheckBox;
    private MgIntegerField definedCardNumberLengthField;

    /**
     * Widgets in position order, index i being position i; its element type compiles only because
     * each widget type here is a GuiField.
     */
    private List<? extends GuiField> components;

    public PrepaidCardSettingsOnOrgUnitEditor() {
        // Has to come before the list is built, or the list would capture null fields.
        $$$setupUI$$$();
        setLayout(new BorderLayout());
        // Added without a constraint, so BorderLayout places the form in the centre and it fills
        // this editor.
        add(mainPanel);
        // Fixed-size list in argument order: allowAnonymousCardsCheckBox is the sixth argument, so
        // it is position 5, and definedCardNumberLengthField is last at position 8.
        components = Arrays.asList(cardPluginClassNameField, vecerIdField, defaultCardValidityDurationField, defaultBalanceValidityDurationField, defaultMaxDailyCardUsagesField, allowAnonymousCardsCheckBox, allowCardCreditingWithInvoiceCheckBox, validateCardNumberAlphaNumericCheckBox, definedCardNumberLengthField);
        // Called after the list is complete, since it receives the list itself.
        addForwardingListeners(components);
    }

    /**
     * Returns the value of the widget at that index; a position outside 0 to 8 makes List.get
     * throw IndexOutOfBoundsException.
     */
    @Override
    public Object getPartialData(int position) {
        return components.get(position).getData();
    }

    /**
     * Changes one widget only, with the same index range and exception as getPartialData.
     */
    @Override
    public void setPartialData(Object data, int position) {
        components.get(position).setData(data);
    }

    /**
     * Whole-value set goes through PartialGuiFieldHelper with this editor and a count of 9 taken
     * from the list, so the count follows any change to the list.
     */
    @Override
    public void setData(Object data) {
        PartialGuiFieldHelper.setData(this, data, components.size());
    }

    /**
     * Whole-value read through the same helper and the same count.
     */
    @Override
    public Object getData() {
        return PartialGuiFieldHelper.getData(this, components.size());
    }

    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        // Nine rows by two columns; row r holds the widget for position r, so adding a setting
        // means raising this row count as well as extending the list.
        mainPanel.setLayout(new GridLayoutManager(9, 2, new Insets(0, 0, 0, 0), -1, -1));
        final MgLabel label0 = new MgLabel();
        label0.setText("Card plugin class name:");
        label0.setZz_i18n("PrepaidCardSettingsOnOrgUnitEditor.CardPluginClassNameLabel");
        // Labels sit in column 0 at a fixed size; the widget they name goes in column 1 of the
        // same row.
        mainPanel.add(label0, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        cardPluginClassNameField = new MgTextField();
        // Text fields ask for a 150 pixel preferred width and fill their column horizontally.
        mainPanel.add(cardPluginClassNameField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        final MgLabel label1 = new MgLabel();
        label1.setText("Vecer id:");
        label1.setZz_i18n("PrepaidCardSettingsOnOrgUnitEditor.VecerIdLabel");
        mainPanel.add(label1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        vecerIdField = new MgTextField();
        mainPanel.add(vecerIdField, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        final MgLabel label2 = new MgLabel();
        label2.setText("Default card validity duration:");
        label2.setZz_i18n("PrepaidCardSettingsOnOrgUnitEditor.DefaultCardValidityDurationLabel");
        mainPanel.add(label2, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        defaultCardValidityDurationField = new JDurationField();
        // Unlike the other value cells, the duration widget uses FILL_NONE and a preferred size of
        // -1 by -1, so it keeps the size it computes for itself instead of stretching.
        mainPanel.add(defaultCardValidityDurationField, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(-1, -1), null, 0, false));
        final MgLabel label3 = new MgLabel();
        label3.setText("Default balance validity duration:");
        label3.setZz_i18n("PrepaidCardSettingsOnOrgUnitEditor.DefaultBalanceValidityDurationLabel");
        mainPanel.add(label3, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        defaultBalanceValidityDurationField = new JDurationField();
        mainPanel.add(defaultBalanceValidityDurationField, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(-1, -1), null, 0, false));
        final MgLabel label4 = new MgLabel();
        label4.setText("Default max daily card usages:");
        label4.setZz_i18n("PrepaidCardSettingsOnOrgUnitEditor.DefaultMaxDailyCardUsagesLabel");
        mainPanel.add(label4, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        defaultMaxDailyCardUsagesField = new MgIntegerField();
        // Integer fields ask for 60 pixels of width, narrower than the text fields above.
        mainPanel.add(defaultMaxDailyCardUsagesField, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(60, -1), null, 0, false));
        allowAnonymousCardsCheckBox = new MgCheckBox();
        allowAnonymousCardsCheckBox.setText("Allow anonymous cards");
        allowAnonymousCardsCheckBox.setZz_i18n("PrepaidCardSettingsOnOrgUnitEditor.AllowAnonymousCardsCheckBox");
        // Checkbox rows 5 to 7 span both columns and have no label, since the box shows its own
        // text.
        mainPanel.add(allowAnonymousCardsCheckBox, new GridConstraints(5, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        allowCardCreditingWithInvoiceCheckBox = new MgCheckBox();
        allowCardCreditingWithInvoiceCheckBox.setText("Allow card crediting with invoice");
        allowCardCreditingWithInvoiceCheckBox.setZz_i18n("PrepaidCardSettingsOnOrgUnitEditor.AllowCardCreditingWithInvoiceCheckBox");
        mainPanel.add(allowCardCreditingWithInvoiceCheckBox, new GridConstraints(6, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        validateCardNumberAlphaNumericCheckBox = new MgCheckBox();
        validateCardNumberAlphaNumericCheckBox.setText("Validate card number alpha numeric");
        validateCardNumberAlphaNumericCheckBox.setZz_i18n("PrepaidCardSettingsOnOrgUnitEditor.ValidateCardNumberAlphaNumericCheckBox");
        mainPanel.add(validateCardNumberAlphaNumericCheckBox, new GridConstraints(7, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel label8 = new MgLabel();
        label8.setText("Defined card number length:");
        label8.setZz_i18n("PrepaidCardSettingsOnOrgUnitEditor.DefinedCardNumberLengthLabel");
        // Row 8 returns to the label and field pair and is the last of the nine rows.
        mainPanel.add(label8, new GridConstraints(8, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        definedCardNumberLengthField = new MgIntegerField();
        mainPanel.add(definedCardNumberLengthField, new GridConstraints(8, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(60, -1), null, 0, false));
    }

    /**
     * Returns mainPanel, the same form the constructor mounts inside this editor.
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
