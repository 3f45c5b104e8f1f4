/*
 * Builds a two-column form of 25 inputs and presents them to the settings form as one partial
 * field addressed by position. The constructor first runs $$$setupUI$$$ to create the widgets. It
 * then puts the inner panel inside this one and freezes the inputs into the components list. In
 * that list, an input's index is both its position number and its grid row. getPartialData and
 * setPartialData reach one input through that index, while getData and setData pass this editor
 * and the input count to PartialGuiFieldHelper. Adding, removing or reordering an input needs the
 * same change in the grid row, the list order and the position list in the class comment.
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

import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgIntegerField;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgTextField;

/**
 * Settings of the connections to outside hotel, ERP and time-keeping systems. The positions follow the property names that the settings form
 * passes:
 * 0 pmsServiceIp, 1 pmsServicePort, 2 pmsServiceProductTransfer, 3 pmsServiceMirrorDocuments,
 * 4 pmsServiceMirrorService, 5 pmsServiceUnikumToken, 6 pmsServiceUnikumObject,
 * 7 pmsServiceUnikumUsercode, 8 pmsServiceUnikumSellingPoint,
 * 9 pmsServiceGastrodatBelegungFilename, 10 pmsServiceGastrodatLeistungFilename,
 * 11 pmsServiceGastrodatLeistungGrouping, 12 bentralApiKey, 13 rentlioApiKey, 14 rentlioPropertyId,
 * 15 mSDynamicsUri, 16 mSDynamicsUsername, 17 mSDynamicsPassword, 18 mSDynamicsBusCode,
 * 19 mSDynamicsPostDocument, 20 clockApiUser, 21 clockApiKey, 22 clockSubscriptionId,
 * 23 clockAccountId, 24 clockChargeTemplateId.
 */
public class ExternalPMSOnOrgUnitEditor extends JPartialGuiFieldsPanel implements PartialGuiField {

    /**
     * Inner panel that holds the whole grid; it is created in $$$setupUI$$$, added as the only
     * child of this panel, and also returned by $$$getRootComponent$$$.
     */
    private JPanel mainPanel;
    /**
     * The input fields are assigned only inside $$$setupUI$$$, so they stay null until the
     * constructor's first call returns.
     */
    private MgTextField pmsServiceIpField;
    /**
     * The only integer input; it sits at position 1 and gets a narrower preferred width of 60
     * instead of 150.
     */
    private MgIntegerField pmsServicePortField;
    /**
     * Check boxes carry their own text and have no separate label, so rows 2, 3, 4 and 19 have no
     * MgLabel.
     */
    private MgCheckBox pmsServiceProductTransferCheckBox;
    private MgCheckBox pmsServiceMirrorDocumentsCheckBox;
    private MgCheckBox pmsServiceMirrorServiceCheckBox;
    private MgTextField pmsServiceUnikumTokenField;
    private MgTextField pmsServiceUnikumObjectField;
    private MgTextField pmsServiceUnikumUsercodeField;
    private MgTextField pmsServiceUnikumSellingPointField;
    private MgTextField pmsServiceGastrodatBelegungFilenameField;
    private MgTextField pmsServiceGastrodatLeistungFilenameField;
    private MgTextField pmsServiceGastrodatLeistungGroupingField;
    private MgTextField bentralApiKeyField;
    private MgTextField rentlioApiKeyField;
    private MgTextField rentlioPropertyIdField;
    private MgTextField mSDynamicsUriField;
    private MgTextField mSDynamicsUsernameField;
    private MgTextField mSDynamicsPasswordField;
    private MgTextField mSDynamicsBusCodeField;
    private MgCheckBox mSDynamicsPostDocumentCheckBox;
    private MgTextField clockApiUserField;
    private MgTextField clockApiKeyField;
    private MgTextField clockSubscriptionIdField;
    private MgTextField clockAccountIdField;
    private MgTextField clockChargeTemplateIdField;

    /**
     * Fixed-size list built once in the constructor; index n is position n and grid row n, for n
     * from 0 to 24. The partial-data methods and the count passed to the helper depend on this
     * list, so none of them may run before the constructor sets it.
     */
    private List<? extends GuiField> components;

    public ExternalPMSOnOrgUnitEditor() {
        // Must run before Arrays.asList below; with the order swapped, the list would capture 25
        // null references and every later get or set would fail.
        $$$setupUI$$$();
        // With BorderLayout, add without a constraint places mainPanel in the center, so the grid
        // fills this panel.
        setLayout(new BorderLayout());
        add(mainPanel);
        // The argument order here is the position contract: the first element answers position 0,
        // the port field position 1, and so on through position 24. It must match both the row
        // numbers in $$$setupUI$$$ and the class comment.
        components = Arrays.asList(pmsServiceIpField, pmsServicePortField, pmsServiceProductTransferCheckBox, pmsServiceMirrorDocumentsCheckBox, pmsServiceMirrorServiceCheckBox, pmsServiceUnikumTokenField, pmsServiceUnikumObjectField, pmsServiceUnikumUsercodeField, pmsServiceUnikumSellingPointField, pmsServiceGastrodatBelegungFilenameField, pmsServiceGastrodatLeistungFilenameField, pmsServiceGastrodatLeistungGroupingField, bentralApiKeyField, rentlioApiKeyField, rentlioPropertyIdField, mSDynamicsUriField, mSDynamicsUsernameField, mSDynamicsPasswordField, mSDynamicsBusCodeField, mSDynamicsPostDocumentCheckBox, clockApiUserField, clockApiKeyField, clockSubscriptionIdField, clockAccountIdField, clockChargeTemplateIdField);
        // Receives the finished list, so it has to come after the list is assigned.
        addForwardingListeners(components);
    }

    @Override
    public Object getPartialData(int position) {
        // Index lookup on the fixed list: position 1 returns the port field's data and position 19
        // the state of the row-19 check box; a position below 0 or above 24 throws
        // IndexOutOfBoundsException from the list.
        return components.get(position).getData();
    }

    @Override
    public void setPartialData(Object data, int position) {
        // Same index rule as getPartialData; the value is handed unchanged to that one widget, so
        // it must be of a kind that widget's setData accepts.
        components.get(position).setData(data);
    }

    @Override
    public void setData(Object data) {
        // The count comes from the list size, 25 here, so it follows the list without editing this
        // method.
        PartialGuiFieldHelper.setData(this, data, components.size());
    }

    @Override
    public Object getData() {
        // Passes the same list-derived count as setData, so reading and writing the whole value
        // always cover the same number of positions.
        return PartialGuiFieldHelper.getData(this, components.size());
    }

    /**
     * Lays out one input per grid row, with row r holding the input at position r. Labels sit in
     * column 0 at fixed size, text inputs sit in column 1 and stretch horizontally, and check
     * boxes span both columns.
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        // Twenty-five rows cover rows 0 to 24 used below; adding an input in a new row needs this
        // row count raised too.
        mainPanel.setLayout(new GridLayoutManager(25, 2, new Insets(0, 0, 0, 0), -1, -1));
        final MgLabel label0 = new MgLabel();
        label0.setText("Pms service ip:");
        // Each widget gets display text from setText plus a key string made of the class name and
        // a control name; the keys differ per row, so a copied row needs its key changed.
        label0.setZz_i18n("ExternalPMSOnOrgUnitEditor.PmsServiceIpLabel");
        mainPanel.add(label0, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        pmsServiceIpField = new MgTextField();
        // The second Dimension argument is the preferred size: width 150 with the height left at
        // -1, while FILL_HORIZONTAL with CAN_SHRINK and CAN_GROW lets the width follow the column.
        mainPanel.add(pmsServiceIpField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        final MgLabel label1 = new MgLabel();
        label1.setText("Pms service port:");
        label1.setZz_i18n("ExternalPMSOnOrgUnitEditor.PmsServicePortLabel");
        mainPanel.add(label1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        pmsServicePortField = new MgIntegerField();
        // Same cell setup as the text fields except for the preferred width of 60.
        mainPanel.add(pmsServicePortField, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(60, -1), null, 0, false));
        pmsServiceProductTransferCheckBox = new MgCheckBox();
        pmsServiceProductTransferCheckBox.setText("Pms service product transfer");
        pmsServiceProductTransferCheckBox.setZz_i18n("ExternalPMSOnOrgUnitEditor.PmsServiceProductTransferCheckBox");
        // Starts at column 0 with a column span of 2 so the box uses the whole row; FILL_NONE
        // keeps it at its natural width.
        mainPanel.add(pmsServiceProductTransferCheckBox, new GridConstraints(2, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        pmsServiceMirrorDocumentsCheckBox = new MgCheckBox();
        pmsServiceMirrorDocumentsCheckBox.setText("Pms service mirror documents");
        pmsServiceMirrorDocumentsCheckBox.setZz_i18n("ExternalPMSOnOrgUnitEditor.PmsServiceMirrorDocumentsCheckBox");
        mainPanel.add(pmsServiceMirrorDocumentsCheckBox, new GridConstraints(3, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        pmsServiceMirrorServiceCheckBox = new MgCheckBox();
        pmsServiceMirrorServiceCheckBox.setText("Pms service mirror service");
        pmsServiceMirrorServiceCheckBox.setZz_i18n("ExternalPMSOnOrgUnitEditor.PmsServiceMirrorServiceCheckBox");
        mainPanel.add(pmsServiceMirrorServiceCheckBox, new GridConstraints(4, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        // Labels are numbered by row, so after label1 the next is label5; rows 2 to 4 hold check
        // boxes only.
        final MgLabel label5 = new MgLabel();
        label5.setText("Pms service unikum token:");
        label5.setZz_i18n("ExternalPMSOnOrgUnitEditor.PmsServiceUnikumTokenLabel");
        mainPanel.add(label5, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        pmsServiceUnikumTokenField = new MgTextField();
        // Position 5 and grid row 5 agree, as with every text input from here on.
        mainPanel.add(pmsServiceUnikumTokenField, new GridConstraints(5, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        final MgLabel label6 = new MgLabel();
        label6.setText("Pms service unikum object:");
        label6.setZz_i18n("ExternalPMSOnOrgUnitEditor.PmsServiceUnikumObjectLabel");
        mainPanel.add(label6, new GridConstraints(6, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        pmsServiceUnikumObjectField = new MgTextField();
        mainPanel.add(pmsServiceUnikumObjectField, new GridConstraints(6, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        final MgLabel label7 = new MgLabel();
        label7.setText("Pms service unikum usercode:");
        label7.setZz_i18n("ExternalPMSOnOrgUnitEditor.PmsServiceUnikumUsercodeLabel");
        mainPanel.add(label7, new GridConstraints(7, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        pmsServiceUnikumUsercodeField = new MgTextField();
        mainPanel.add(pmsServiceUnikumUsercodeField, new GridConstraints(7, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        final MgLabel label8 = new MgLabel();
        label8.setText("Pms service unikum selling point:");
        label8.setZz_i18n("ExternalPMSOnOrgUnitEditor.PmsServiceUnikumSellingPointLabel");
        mainPanel.add(label8, new GridConstraints(8, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        pmsServiceUnikumSellingPointField = new MgTextField();
        mainPanel.add(pmsServiceUnikumSellingPointField, new GridConstraints(8, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        // Rows 9 to 11 are three more label and text-field pairs at positions 9, 10 and 11.
        final MgLabel label9 = new MgLabel();
        label9.setText("Pms service gastrodat belegung filename:");
        label9.setZz_i18n("ExternalPMSOnOrgUnitEditor.PmsServiceGastrodatBelegungFilenameLabel");
        mainPanel.add(label9, new GridConstraints(9, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        pmsServiceGastrodatBelegungFilenameField = new MgTextField();
        mainPanel.add(pmsServiceGastrodatBelegungFilenameField, new GridConstraints(9, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        final MgLabel label10 = new MgLabel();
        label10.setText("Pms service gastrodat leistung filename:");
        label10.setZz_i18n("ExternalPMSOnOrgUnitEditor.PmsServiceGastrodatLeistungFilenameLabel");
        mainPanel.add(label10, new GridConstraints(10, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        pmsServiceGastrodatLeistungFilenameField = new MgTextField();
        mainPanel.add(pmsServiceGastrodatLeistungFilenameField, new GridConstraints(10, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        final MgLabel label11 = new MgLabel();
        label11.setText("Pms service gastrodat leistung grouping:");
        label11.setZz_i18n("ExternalPMSOnOrgUnitEditor.PmsServiceGastrodatLeistungGroupingLabel");
        mainPanel.add(label11, new GridConstraints(11, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        pmsServiceGastrodatLeistungGroupingField = new MgTextField();
        mainPanel.add(pmsServiceGastrodatLeistungGroupingField, new GridConstraints(11, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        // Row 12 begins a run of text inputs that continues, apart from row 19, down to the last
        // row.
        final MgLabel label12 = new MgLabel();
        label12.setText("Bentral api key:");
        label12.setZz_i18n("ExternalPMSOnOrgUnitEditor.BentralApiKeyLabel");
        mainPanel.add(label12, new GridConstraints(12, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        bentralApiKeyField = new MgTextField();
        mainPanel.add(bentralApiKeyField, new GridConstraints(12, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        final MgLabel label13 = new MgLabel();
        label13.setText("Rentlio api key:");
        label13.setZz_i18n("ExternalPMSOnOrgUnitEditor.RentlioApiKeyLabel");
        mainPanel.add(label13, new GridConstraints(13, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        rentlioApiKeyField = new MgTextField();
        mainPanel.add(rentlioApiKeyField, new GridConstraints(13, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        final MgLabel label14 = new MgLabel();
        label14.setText("Rentlio property id:");
        label14.setZz_i18n("ExternalPMSOnOrgUnitEditor.RentlioPropertyIdLabel");
        mainPanel.add(label14, new GridConstraints(14, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        rentlioPropertyIdField = new MgTextField();
        mainPanel.add(rentlioPropertyIdField, new GridConstraints(14, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        // Rows 15 to 18 hold four text inputs, and row 19 holds the check box for the same group.
        final MgLabel label15 = new MgLabel();
        label15.setText("M s dynamics uri:");
        label15.setZz_i18n("ExternalPMSOnOrgUnitEditor.MSDynamicsUriLabel");
        mainPanel.add(label15, new GridConstraints(15, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        mSDynamicsUriField = new MgTextField();
        mainPanel.add(mSDynamicsUriField, new GridConstraints(15, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        final MgLabel label16 = new MgLabel();
        label16.setText("M s dynamics username:");
        label16.setZz_i18n("ExternalPMSOnOrgUnitEditor.MSDynamicsUsernameLabel");
        mainPanel.add(label16, new GridConstraints(16, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        mSDynamicsUsernameField = new MgTextField();
        mainPanel.add(mSDynamicsUsernameField, new GridConstraints(16, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        final MgLabel label17 = new MgLabel();
        label17.setText("M s dynamics password:");
        label17.setZz_i18n("ExternalPMSOnOrgUnitEditor.MSDynamicsPasswordLabel");
        mainPanel.add(label17, new GridConstraints(17, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        mSDynamicsPasswordField = new MgTextField();
        mainPanel.add(mSDynamicsPasswordField, new GridConstraints(17, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        final MgLabel label18 = new MgLabel();
        label18.setText("M s dynamics bus code:");
        label18.setZz_i18n("ExternalPMSOnOrgUnitEditor.MSDynamicsBusCodeLabel");
        mainPanel.add(label18, new GridConstraints(18, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        mSDynamicsBusCodeField = new MgTextField();
        mainPanel.add(mSDynamicsBusCodeField, new GridConstraints(18, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        // Row 19 check box at position 19; its state is what getPartialData(19) returns.
        mSDynamicsPostDocumentCheckBox = new MgCheckBox();
        mSDynamicsPostDocumentCheckBox.setText("M s dynamics post document");
        mSDynamicsPostDocumentCheckBox.setZz_i18n("ExternalPMSOnOrgUnitEditor.MSDynamicsPostDocumentCheckBox");
        mainPanel.add(mSDynamicsPostDocumentCheckBox, new GridConstraints(19, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        // label20 follows label18 because row 19 has a check box and no label.
        final MgLabel label20 = new MgLabel();
        label20.setText("Clock api user:");
        label20.setZz_i18n("ExternalPMSOnOrgUnitEditor.ClockApiUserLabel");
        mainPanel.add(label20, new GridConstraints(20, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        clockApiUserField = new MgTextField();
        mainPanel.add(clockApiUserField, new GridConstraints(20, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        final MgLabel label21 = new MgLabel();
        label21.setText("Clock api key:");
        label21.setZz_i18n("ExternalPMSOnOrgUnitEditor.ClockApiKeyLabel");
        mainPanel.add(label21, new GridConstraints(21, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        clockApiKeyField = new MgTextField();
        mainPanel.add(clockApiKeyField, new GridConstraints(21, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        final MgLabel label22 = new MgLabel();
        label22.setText("Clock subscription id:");
        label22.setZz_i18n("ExternalPMSOnOrgUnitEditor.ClockSubscriptionIdLabel");
        mainPanel.add(label22, new GridConstraints(22, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        clockSubscriptionIdField = new MgTextField();
        mainPanel.add(clockSubscriptionIdField, new GridConstraints(22, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        final MgLabel label23 = new MgLabel();
        label23.setText("Clock account id:");
        label23.setZz_i18n("ExternalPMSOnOrgUnitEditor.ClockAccountIdLabel");
        mainPanel.add(label23, new GridConstraints(23, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        clockAccountIdField = new MgTextField();
        mainPanel.add(clockAccountIdField, new GridConstraints(23, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        // Row 24 is the grid's last row and the input below is the last list element, position 24.
        final MgLabel label24 = new MgLabel();
        label24.setText("Clock charge template id:");
        label24.setZz_i18n("ExternalPMSOnOrgUnitEditor.ClockChargeTemplateIdLabel");
        mainPanel.add(label24, new GridConstraints(24, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        clockChargeTemplateIdField = new MgTextField();
        mainPanel.add(clockChargeTemplateIdField, new GridConstraints(24, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
    }

    /**
     * Returns the inner panel, not this wrapper panel that contains it.
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
