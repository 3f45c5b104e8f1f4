/*
 * Shows three labelled inputs in rows 0 to 2: a file browse field, a password field and a text
 * field. It presents them to the settings form as one partial field addressed by position. The
 * constructor builds the widgets, places the inner panel in this one, and then lists the inputs in
 * row order so that position and row match. Per-position calls go straight to that list, and
 * whole-value calls pass this editor and the count of three to PartialGuiFieldHelper.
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

import si.quasara.common.gui.mgwidget.MgFileBrowseField;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgPasswordField;
import si.quasara.common.gui.mgwidget.MgTextField;

/**
 * The Croatian fiscalisation certificate. The positions follow the property names that the settings form
 * passes:
 * 0 fiscalCertificateFile, 1 fiscalCertificatePassword, 2 fiscalCertificateKeyAlias.
 */
public class FiscalisationCroOnOrgUnitsEditor extends JPartialGuiFieldsPanel implements PartialGuiField {

    private JPanel mainPanel;
    private MgFileBrowseField fiscalCertificateFileField;
    private MgPasswordField fiscalCertificatePasswordField;
    private MgTextField fiscalCertificateKeyAliasField;

    /**
     * Fixed-size list in which index n is both position n and grid row n, for n from 0 to 2.
     */
    private List<? extends GuiField> components;

    public FiscalisationCroOnOrgUnitsEditor() {
        // Creates the three fields; it must come before Arrays.asList so the list holds the
        // widgets instead of nulls.
        $$$setupUI$$$();
        setLayout(new BorderLayout());
        add(mainPanel);
        // Order defines positions: 0 is the file field, 1 the password field and 2 the text field.
        components = Arrays.asList(fiscalCertificateFileField, fiscalCertificatePasswordField, fiscalCertificateKeyAliasField);
        addForwardingListeners(components);
    }

    @Override
    public Object getPartialData(int position) {
        // Position 1 returns the password field's data; any position outside 0 to 2 throws
        // IndexOutOfBoundsException from the list.
        return components.get(position).getData();
    }

    @Override
    public void setPartialData(Object data, int position) {
        components.get(position).setData(data);
    }

    @Override
    public void setData(Object data) {
        // Passes a count of 3 taken from the list size.
        PartialGuiFieldHelper.setData(this, data, components.size());
    }

    @Override
    public Object getData() {
        return PartialGuiFieldHelper.getData(this, components.size());
    }

    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        // Three rows for rows 0 to 2; a fourth input needs this raised.
        mainPanel.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1));
        final MgLabel label0 = new MgLabel();
        label0.setText("Fiscal certificate file:");
        label0.setZz_i18n("FiscalisationCroOnOrgUnitsEditor.FiscalCertificateFileLabel");
        mainPanel.add(label0, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        fiscalCertificateFileField = new MgFileBrowseField();
        // The file field gets a wider preferred width of 250, while the other two use 150.
        mainPanel.add(fiscalCertificateFileField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(250, -1), null, 0, false));
        final MgLabel label1 = new MgLabel();
        label1.setText("Fiscal certificate password:");
        label1.setZz_i18n("FiscalisationCroOnOrgUnitsEditor.FiscalCertificatePasswordLabel");
        mainPanel.add(label1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        fiscalCertificatePasswordField = new MgPasswordField();
        mainPanel.add(fiscalCertificatePasswordField, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        final MgLabel label2 = new MgLabel();
        label2.setText("Fiscal certificate key alias:");
        label2.setZz_i18n("FiscalisationCroOnOrgUnitsEditor.FiscalCertificateKeyAliasLabel");
        mainPanel.add(label2, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        fiscalCertificateKeyAliasField = new MgTextField();
        mainPanel.add(fiscalCertificateKeyAliasField, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
    }

    /**
     * Returns the inner grid panel rather than this editor.
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
