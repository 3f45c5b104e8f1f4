/*
 * Edits the default quotation validity in days through one integer field, exposed as a partial
 * field with a single position. The constructor builds the label and field in $$$setupUI$$$ and
 * wraps the field in the components list. The accessors read or write that field at index 0, or
 * the whole value through PartialGuiFieldHelper with a count of one.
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

import si.quasara.common.gui.mgwidget.MgIntegerField;
import si.quasara.common.gui.mgwidget.MgLabel;

/**
 * Quotation settings. The positions follow the property names that the settings form
 * passes:
 * 0 defaultQuotationValidityDays.
 */
public class QuotesOnOrgUnitEditor extends JPartialGuiFieldsPanel implements PartialGuiField {

    private JPanel mainPanel;
    private MgIntegerField defaultQuotationValidityDaysField;

    /**
     * Holds only the integer field, so 0 is the sole valid position and any other index throws
     * IndexOutOfBoundsException.
     */
    private List<? extends GuiField> components;

    public QuotesOnOrgUnitEditor() {
        $$$setupUI$$$();
        setLayout(new BorderLayout());
        add(mainPanel);
        // Built after $$$setupUI$$$ has assigned the field, so the single entry is never null.
        components = Arrays.asList(defaultQuotationValidityDaysField);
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

    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        // One row, with the fixed-size label in column 0 and the integer field in column 1, which
        // stretches horizontally from a preferred width of 60.
        mainPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
        final MgLabel label0 = new MgLabel();
        label0.setText("Default quotation validity days:");
        label0.setZz_i18n("QuotesOnOrgUnitEditor.DefaultQuotationValidityDaysLabel");
        mainPanel.add(label0, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        defaultQuotationValidityDaysField = new MgIntegerField();
        mainPanel.add(defaultQuotationValidityDaysField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(60, -1), null, 0, false));
    }

    public JComponent $$$getRootComponent$$$() {
        // Returns the same grid panel that the constructor adds to this editor.
        return mainPanel;
    }
}
