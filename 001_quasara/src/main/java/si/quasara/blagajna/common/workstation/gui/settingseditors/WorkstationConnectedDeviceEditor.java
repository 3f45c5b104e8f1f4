/*
 * Builds a nine-row, two-column Swing form for the devices attached to a workstation and exposes
 * the nine editors as one value or as numbered positions. The constructor builds the widgets in
 * $$$setupUI$$$, places the root grid panel inside this panel, gives the three combo boxes their
 * enum types, and then fixes the editors in an ordered list. That list is the only state the data
 * methods share. A per-position read or write goes straight to the editor at that index. A
 * whole-value read or write hands this panel and the list size to PartialGuiFieldHelper. Each
 * editor's grid row equals its index in the list.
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

import si.quasara.blagajna.common.workstation.data.CardReaderType;
import si.quasara.blagajna.common.workstation.data.IButtonReaderType;
import si.quasara.blagajna.common.workstation.data.PosDisplayType;
import si.quasara.common.gui.mgwidget.MgEnumComboBox;
import si.quasara.common.gui.mgwidget.MgIntegerField;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgTextField;

/**
 * The devices attached to a workstation. The positions follow the property names that the settings form
 * passes:
 * 0 weightscaleType, 1 weightscalePort, 2 weightscaleDialogAutoCloseSeconds, 3 iButtonReaderType,
 * 4 iButtonReaderPort, 5 cardReaderType, 6 cardReaderPort, 7 posDisplayType, 8 posDisplayPort.
 */
public class WorkstationConnectedDeviceEditor extends JPartialGuiFieldsPanel implements PartialGuiField {

    /**
     * Root grid panel, created in $$$setupUI$$$, added to this panel by the constructor and
     * returned by $$$getRootComponent$$$.
     */
    private JPanel mainPanel;
    private MgTextField weightscaleTypeField;
    private MgTextField weightscalePortField;
    /**
     * The one numeric editor in this form; its grid cell asks for a preferred width of 60 instead
     * of the 150 used by the other editors.
     */
    private MgIntegerField weightscaleDialogAutoCloseSecondsField;
    /**
     * The three combo boxes are declared with their enum type, but that type is handed to them
     * again at run time through setEnumClass in the constructor.
     */
    private MgEnumComboBox<IButtonReaderType> iButtonReaderTypeComboBox;
    private MgTextField iButtonReaderPortField;
    private MgEnumComboBox<CardReaderType> cardReaderTypeComboBox;
    private MgTextField cardReaderPortField;
    private MgEnumComboBox<PosDisplayType> posDisplayTypeComboBox;
    private MgTextField posDisplayPortField;

    /**
     * Fixed-size list built by Arrays.asList. Index order is the position numbering used by
     * getPartialData and setPartialData, so it holds nine entries, indices 0 to 8. The declared
     * element type requires every entry to be a GuiField.
     */
    private List<? extends GuiField> components;

    public WorkstationConnectedDeviceEditor() {
        // This call must come first: it creates every widget field, and until it returns they are
        // null, so the setEnumClass calls and the Arrays.asList below would fail or capture nulls.
        $$$setupUI$$$();
        // BorderLayout with no constraint puts mainPanel in the centre region, so the grid fills
        // this panel.
        setLayout(new BorderLayout());
        add(mainPanel);
        // Run once the combos exist and before the list is built, so any data set through a combo
        // later finds its enum class already in place.
        iButtonReaderTypeComboBox.setEnumClass(IButtonReaderType.class);
        cardReaderTypeComboBox.setEnumClass(CardReaderType.class);
        posDisplayTypeComboBox.setEnumClass(PosDisplayType.class);
        // Reordering this list changes which setting each position reads or writes. For example,
        // position 4 is iButtonReaderPortField, and it sits in grid row 4.
        components = Arrays.asList(weightscaleTypeField, weightscalePortField, weightscaleDialogAutoCloseSecondsField, iButtonReaderTypeComboBox, iButtonReaderPortField, cardReaderTypeComboBox, cardReaderPortField, posDisplayTypeComboBox, posDisplayPortField);
        // Hands the full list to addForwardingListeners, which is inherited, since it is neither
        // declared nor imported here.
        addForwardingListeners(components);
    }

    @Override
    public Object getPartialData(int position) {
        // Looks the editor up by index, so a position outside 0 to 8 throws
        // IndexOutOfBoundsException. For example, position 2 returns whatever
        // weightscaleDialogAutoCloseSecondsField.getData() returns.
        return components.get(position).getData();
    }

    @Override
    public void setPartialData(Object data, int position) {
        // Writes the value as given to the editor at that index, with no type check here. The same
        // bounds rule as getPartialData applies.
        components.get(position).setData(data);
    }

    @Override
    public void setData(Object data) {
        // The count passed is components.size(), nine here, so adding an editor to the list
        // changes it without touching this method.
        PartialGuiFieldHelper.setData(this, data, components.size());
    }

    @Override
    public Object getData() {
        // Mirrors setData: the same panel and the same count, nine, go to the helper.
        return PartialGuiFieldHelper.getData(this, components.size());
    }

    /**
     * Builds the grid. Column 0 holds fixed-size labels, each carrying display text plus a key for
     * setZz_i18n. Column 1 holds the editors, which may shrink or grow horizontally, and row r
     * holds the editor at list position r.
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        // Nine rows and two columns with zero insets; the row count must cover the highest row
        // used, which is 8.
        mainPanel.setLayout(new GridLayoutManager(9, 2, new Insets(0, 0, 0, 0), -1, -1));
        final MgLabel label0 = new MgLabel();
        label0.setText("Weightscale type:");
        label0.setZz_i18n("WorkstationConnectedDeviceEditor.WeightscaleTypeLabel");
        // GridConstraints arguments run in this order: row, column, row span, column span, anchor,
        // fill, horizontal and vertical size policy, minimum, preferred and maximum size, indent,
        // and whether to use the parent layout. Labels are fixed in both directions and never
        // filled.
        mainPanel.add(label0, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        weightscaleTypeField = new MgTextField();
        // Text editors fill their cell horizontally and ask for a preferred width of 150; the
        // height entry is -1.
        mainPanel.add(weightscaleTypeField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        final MgLabel label1 = new MgLabel();
        label1.setText("Weightscale port:");
        label1.setZz_i18n("WorkstationConnectedDeviceEditor.WeightscalePortLabel");
        mainPanel.add(label1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        weightscalePortField = new MgTextField();
        mainPanel.add(weightscalePortField, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        final MgLabel label2 = new MgLabel();
        label2.setText("Weightscale dialog auto close seconds:");
        label2.setZz_i18n("WorkstationConnectedDeviceEditor.WeightscaleDialogAutoCloseSecondsLabel");
        mainPanel.add(label2, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        weightscaleDialogAutoCloseSecondsField = new MgIntegerField();
        mainPanel.add(weightscaleDialogAutoCloseSecondsField, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(60, -1), null, 0, false));
        final MgLabel label3 = new MgLabel();
        label3.setText("I button reader type:");
        label3.setZz_i18n("WorkstationConnectedDeviceEditor.IButtonReaderTypeLabel");
        mainPanel.add(label3, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        iButtonReaderTypeComboBox = new MgEnumComboBox<IButtonReaderType>();
        // Combo boxes use FILL_NONE rather than FILL_HORIZONTAL, so they keep their preferred
        // width instead of stretching across the cell.
        mainPanel.add(iButtonReaderTypeComboBox, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        final MgLabel label4 = new MgLabel();
        label4.setText("I button reader port:");
        label4.setZz_i18n("WorkstationConnectedDeviceEditor.IButtonReaderPortLabel");
        mainPanel.add(label4, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        iButtonReaderPortField = new MgTextField();
        mainPanel.add(iButtonReaderPortField, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        final MgLabel label5 = new MgLabel();
        label5.setText("Card reader type:");
        label5.setZz_i18n("WorkstationConnectedDeviceEditor.CardReaderTypeLabel");
        mainPanel.add(label5, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        cardReaderTypeComboBox = new MgEnumComboBox<CardReaderType>();
        mainPanel.add(cardReaderTypeComboBox, new GridConstraints(5, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        final MgLabel label6 = new MgLabel();
        label6.setText("Card reader port:");
        label6.setZz_i18n("WorkstationConnectedDeviceEditor.CardReaderPortLabel");
        mainPanel.add(label6, new GridConstraints(6, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        cardReaderPortField = new MgTextField();
        mainPanel.add(cardReaderPortField, new GridConstraints(6, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        final MgLabel label7 = new MgLabel();
        label7.setText("Pos display type:");
        label7.setZz_i18n("WorkstationConnectedDeviceEditor.PosDisplayTypeLabel");
        mainPanel.add(label7, new GridConstraints(7, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        posDisplayTypeComboBox = new MgEnumComboBox<PosDisplayType>();
        mainPanel.add(posDisplayTypeComboBox, new GridConstraints(7, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        final MgLabel label8 = new MgLabel();
        label8.setText("Pos display port:");
        label8.setZz_i18n("WorkstationConnectedDeviceEditor.PosDisplayPortLabel");
        mainPanel.add(label8, new GridConstraints(8, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        posDisplayPortField = new MgTextField();
        // Row 8, the last of the nine rows, holds posDisplayPortField, which is list position 8.
        mainPanel.add(posDisplayPortField, new GridConstraints(8, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
    }

    /**
     * Returns the inner grid, not this panel. Adding it to another Swing container would remove it
     * from this panel, because a component has only one parent.
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
