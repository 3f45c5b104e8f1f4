/*
 * Edits a workstation's cash-drawer settings: a connection type chosen from CashDrawerConnection
 * values, an auto-open checkbox, and the printer that drives the drawer. setEntity fills the
 * widgets from a Workstation. For the current workstation it lists the local print services in a
 * fixed combo; for any other workstation it leaves the combo empty and editable. An action
 * listener on the connection selector enables the checkbox whenever a connection is chosen and the
 * printer combo only when that connection has a printer command. Values travel by position (0
 * connection, 1 auto-open, 2 printer) through PartialGuiFieldHelper, and each widget forwards its
 * state changes with its index.
 */
package si.quasara.blagajna.common.workstation.gui.settingseditors;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

import si.quasara.blagajna.common.gui.JSelectField;
import si.quasara.blagajna.common.workstation.data.CashDrawerConnection;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.common.workstation.gui.ForwardingPartialGuiFieldListener;
import si.quasara.common.data.Entity;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;
import si.quasara.common.i18n.Localized;

public class WorkstationCashdrawerEditor extends JPartialGuiFieldsPanel implements PartialGuiField, EntityAwareGuiField {

    private JPanel mainPanel;
    private JSelectField cashDrawerConnectionSelectField;
    private MgCheckBox autoOpenCashDrawerCheckBox;
    private MgComboBox cashDrawerPrinterComboBox;

    private List<? extends GuiField> components;

    public WorkstationCashdrawerEditor() {
        $$$setupUI$$$();
        // Layout is set before mainPanel is added at the end of the constructor.
        setLayout(new BorderLayout());
        // Must follow the setup method, which creates the titled border on the inner panel.
        MgWidgetUtils.i18nTitledBorders(mainPanel);
        // Offers every CashDrawerConnection value, in declaration order, as an option.
        List<? extends Localized> list = Arrays.asList(CashDrawerConnection.values());
        cashDrawerConnectionSelectField.setOptions(list);
        cashDrawerConnectionSelectField.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Assumes an option is selected when the action fires, since the result is
                // dereferenced at once.
                CashDrawerConnection selected = (CashDrawerConnection) cashDrawerConnectionSelectField.getSelectedOption();
                boolean connectedToPrinter = selected.hasPrinterCommand();
                // Example: choosing NOT_CONNECTED disables both widgets. A connection without a
                // printer command enables only the checkbox, and one with a printer command
                // enables both.
                boolean connected = !selected.equals(CashDrawerConnection.NOT_CONNECTED);
                autoOpenCashDrawerCheckBox.setEnabled(connected);
                cashDrawerPrinterComboBox.setEnabled(connectedToPrinter);
            }
        });
        // The indexes 0, 1, 2 given to the forwarders must match the order of components below.
        cashDrawerConnectionSelectField.addStateChangedListener(new ForwardingPartialGuiFieldListener(this, 0));
        autoOpenCashDrawerCheckBox.addStateChangedListener(new ForwardingPartialGuiFieldListener(this, 1));
        cashDrawerPrinterComboBox.addStateChangedListener(new ForwardingPartialGuiFieldListener(this, 2));

        components = Arrays.asList(cashDrawerConnectionSelectField, autoOpenCashDrawerCheckBox,
            cashDrawerPrinterComboBox);
        add(mainPanel);
    }

    @Override
    public void setData(Object data) {
        PartialGuiFieldHelper.setData(this, data, components.size());
    }

    @Override
    public void setPartialData(Object data, int position) {
        components.get(position).setData(data);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object getPartialData(int i) {
        // The select field's data is a set; position 0 reports its first element from the
        // iterator, or null when nothing is selected.
        if (i == 0) {
            Set<Localized> set = (Set<Localized>)components.get(i).getData();
            return set.isEmpty() ? null : set.iterator().next();
        } else if (i == 1) {
            // Position 1 ignores the checkbox unless a real connection is chosen. For example,
            // with NOT_CONNECTED and the box ticked this returns false, and with no selection it
            // also returns false.
            CashDrawerConnection cashDrawerConnection =
                (CashDrawerConnection)cashDrawerConnectionSelectField.getSelectedOption();
            if (cashDrawerConnection == null) return false;
            return !cashDrawerConnection.equals(CashDrawerConnection.NOT_CONNECTED) && autoOpenCashDrawerCheckBox.isSelected();
        }
        // Position 2 returns the printer combo's data as is.
        return components.get(i).getData();
    }

    @Override
    public Object getData() {
        return PartialGuiFieldHelper.getData(this, components.size());
    }

    @Override
    public void setEntity(Entity entity) {
        // The cast expects a Workstation; a null entity leaves all widgets untouched.
        Workstation workstation = (Workstation)entity;
        if (workstation == null) return;
        // Clears earlier entries so repeated calls do not pile up printer names.
        cashDrawerPrinterComboBox.removeAllItems();
        if (workstation.equals(Workstation.currentWorkstation())) {
            // A leading null entry lets the user pick no printer.
            cashDrawerPrinterComboBox.addItem(null);
            // Print services are looked up on this machine with no flavor or attribute filter,
            // which is why the list is only built for the current workstation.
            for (PrintService printService : PrintServiceLookup.lookupPrintServices(null, null)) {
                cashDrawerPrinterComboBox.addItem(printService.getName());
            }
            cashDrawerPrinterComboBox.setEditable(false);
        } else {
            // For any other workstation the list stays empty, so the printer name has to be typed
            // in.
            cashDrawerPrinterComboBox.setEditable(true);
        }

        CashDrawerConnection cashDrawerConnection = workstation.getCashDrawerConnection();
        cashDrawerConnectionSelectField.setSelectedOption(cashDrawerConnection);
        // Only NOT_CONNECTED disables the widgets here; other connections keep whatever enabled
        // state they already had.
        if (cashDrawerConnection.equals(CashDrawerConnection.NOT_CONNECTED)) {
            autoOpenCashDrawerCheckBox.setEnabled(false);
            cashDrawerPrinterComboBox.setEnabled(false);
        }
        // Stored values are loaded even into disabled widgets, so they are kept when read back.
        autoOpenCashDrawerCheckBox.setSelected(workstation.isAutoOpenCashDrawer());
        cashDrawerPrinterComboBox.setSelectedItem(workstation.getCashDrawerPrinter());
    }

    /** Method generated by IntelliJ IDEA GUI Designer
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(panel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_NORTH, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        final JPanel panel2 = new JPanel();
        // Three rows: the connection selector in row 0, the printer row in row 1 and the auto-open
        // checkbox in row 2.
        panel2.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1));
        panel1.add(panel2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        panel2.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Cash drawer connections $$WorkstationForm.CashDrawerConnectionsLabel", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        cashDrawerConnectionSelectField = new JSelectField();
        cashDrawerConnectionSelectField.setVerticalLayout(true);
        panel2.add(cashDrawerConnectionSelectField, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        autoOpenCashDrawerCheckBox = new MgCheckBox();
        autoOpenCashDrawerCheckBox.setBoundProperty("CashDrawer");
        autoOpenCashDrawerCheckBox.setText("Open cash drawer automatically");
        autoOpenCashDrawerCheckBox.setZz_i18n("WorkstationForm.AutoOpenCashDrawerLabel");
        panel2.add(autoOpenCashDrawerCheckBox, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, 0, null, null, null, 0, false));
        final JPanel panel3 = new JPanel();
        // The printer row places the label in column 0 and the combo in column 1.
        panel3.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
        panel2.add(panel3, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        final MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("Cashdrawer printer:");
        mgLabel1.setZz_i18n("WorkstationForm.CashDrawerPrinterLabel");
        panel3.add(mgLabel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        cashDrawerPrinterComboBox = new MgComboBox();
        panel3.add(cashDrawerPrinterComboBox, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, 0, null, null, null, 0, false));
    }

    /** @noinspection ALL */
    public JComponent $$$getRootComponent$$$() {
        // Returns the root panel built by the setup method.
        return mainPanel;
    }
}
