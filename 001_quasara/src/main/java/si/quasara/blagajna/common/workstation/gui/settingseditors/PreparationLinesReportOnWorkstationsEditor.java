/*
 * Shows one check box for the printing-numbers-on-preparations setting and exposes it as a partial
 * field with a single position. The constructor builds the widget in $$$setupUI$$$ and places its
 * panel. It then wraps the check box in the components list, which getPartialData and
 * setPartialData index by position. setData and getData hand the whole value to
 * PartialGuiFieldHelper, together with this panel and the list size of one.
 */
package si.quasara.blagajna.common.workstation.gui.settingseditors;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import si.quasara.common.data.Entity;
import si.quasara.common.gui.mgwidget.MgCheckBox;

/**
 * How a workstation prints preparation lines. The positions follow the property names that the settings form
 * passes:
 * 0 printNumbersOnPreparations.
 */
public class PreparationLinesReportOnWorkstationsEditor extends JPartialGuiFieldsPanel implements PartialGuiField {

    private JPanel mainPanel;
    private MgCheckBox printNumbersOnPreparationsCheckBox;

    /**
     * Fixed-size list whose order defines the positions. Index 0 is the only valid one, and any
     * other position makes List.get throw IndexOutOfBoundsException.
     */
    private List<? extends GuiField> components;

    public PreparationLinesReportOnWorkstationsEditor(Entity entity) {
        // Must run first because the check box field is only assigned here; building the list
        // earlier would store null.
        $$$setupUI$$$();
        setLayout(new BorderLayout());
        add(mainPanel);
        components = Arrays.asList(printNumbersOnPreparationsCheckBox);
        addForwardingListeners(components);
    }

    @Override
    public Object getPartialData(int position) {
        return components.get(position).getData();
    }

    @Override
    public void setPartialData(Object data, int position) {
        components.get(position).setData(data);
    }

    @Override
    public void setData(Object data) {
        PartialGuiFieldHelper.setData(this, data, components.size());
    }

    @Override
    public Object getData() {
        return PartialGuiFieldHelper.getData(this, components.size());
    }

    /**
     * Lays out a one-row, two-column grid in which the check box spans both columns, is anchored
     * left and keeps its natural width.
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
        printNumbersOnPreparationsCheckBox = new MgCheckBox();
        printNumbersOnPreparationsCheckBox.setText("Print numbers on preparations");
        printNumbersOnPreparationsCheckBox.setZz_i18n("PreparationLinesReportOnWorkstationsEditor.PrintNumbersOnPreparationsCheckBox");
        mainPanel.add(printNumbersOnPreparationsCheckBox, new GridConstraints(0, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    }

    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
