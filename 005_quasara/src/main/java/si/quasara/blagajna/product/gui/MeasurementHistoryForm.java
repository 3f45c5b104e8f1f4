package si.quasara.blagajna.product.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.ActionGroup;
import si.quasara.blagajna.common.gui.ForwardingActionListener;
import si.quasara.blagajna.common.gui.JOkCancel;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.MutableListModelSetImpl;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.common.gui.action.SuperTableAction;
import si.quasara.blagajna.product.data.Measurement;
import si.quasara.blagajna.product.data.MeasurementType;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.RightAlignedPanel;
import si.quasara.common.gui.mgwidget.MgDecimalField;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.gui.renderer.MgTableCellRenderer;

/**
 * This is a sub-form representing measurement history. It consists of a
 * measurement table, where user can see when a measurement was taken, by whom,
 * etc...
 */
public class MeasurementHistoryForm extends JPanel {

    private MgTextField averageMeasurementField;
    private JPanel superPanel;
    private JOkCancel okCancel;
    private JPanel mainPanel;

    private BigDecimal averageMeasurement;
    private JSuperTable table;
    private MeasurementType type;
    private Set<Measurement> measurements;

    private MathContext mathContext = new MathContext(4);

    public MeasurementHistoryForm(Set<? extends Measurement> measurements, MeasurementType type) {
        $$$setupUI$$$();
        this.measurements = new HashSet<Measurement>(measurements);
        this.type = type;
        setLayout(new BorderLayout());
        add(mainPanel, BorderLayout.CENTER);
        table = new JSuperTable(createTableColumnProviders());
        table.setListModel(new MutableListModelSetImpl(this.measurements));
        table.addRowAction(new SuperTableAction(ActionGroup.EDIT,
                I18n.actionI18n("MeasurementHistoryForm.AddAction", "&Add", "INSERT",
                "Add a measurement"), true, true, true) {
            public void performAction(ActionEvent e) {
                handleAddAction();
            }
        });
        table.addRowAction(new SuperTableAction(ActionGroup.EDIT,
                I18n.actionI18n("MeasurementHistoryForm.RemoveAction", "&Remove", "DELETE",
                "Remove a measurement"), true, false, true) {
            public void performAction(ActionEvent e) {
                handleRemoveAction();
            }
        });
        table.addRowAction(new SuperTableAction(ActionGroup.EDIT,
                I18n.actionI18n("MeasurementHistoryForm.ToggleAction", "&Toggle activity", "control T",
                "Toggle measurement activity"), true, false, true) {
            public void performAction(ActionEvent e) {
                handleToggleAction();
            }
        });
        table.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if ("RowDoubleClicked".equals(e.getActionCommand())) {
                    handleToggleAction();
                }
            }
        });
        superPanel.add(table, BorderLayout.CENTER);
        // pass actions to listeners
        okCancel.addActionListener(new ForwardingActionListener(this));

        calculateAverageMeasurement();
    }

    private void handleAddAction() {
        final JPanel panel = new JPanel(new BorderLayout(10, 10));
        MgLabel label = new MgLabel(I18n.widgetI18n("MeasurementHistoryForm.AddForm.Message",
                "Enter a new measurement"));
        final MgDecimalField field = new MgDecimalField();
        JOkCancel okCancel = new JOkCancel();
        final MgDialog dialog = new MgDialog(this,
                I18n.i18n("MeasurementHistoryForm.AddForm.Title", "Add measurement"), panel);
        panel.add(label, BorderLayout.NORTH);
        panel.add(field, BorderLayout.CENTER);
        panel.add(new RightAlignedPanel(okCancel), BorderLayout.SOUTH);
        okCancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if ("OK".equals(e.getActionCommand())) {
                    addMeasurement(field.getValue());
                }
                dialog.dispose();
            }
        });
        dialog.pack();
        dialog.setVisible(true);
    }

    private void addMeasurement(BigDecimal value) {
        Measurement measurement = new Measurement(type, User.currentUser(), new Date(), value, true);
        //noinspection unchecked
        table.getSuperTableModel().addElement(measurement);
        calculateAverageMeasurement();
    }

    private void handleToggleAction() {
        //noinspection unchecked
        List<Measurement> measurements = (List<Measurement>) table.getSelectedObjects();
        for (Measurement measurement: measurements) {
            measurement.setActive(!measurement.isActive());
            table.updateObject(measurement);
        }
        calculateAverageMeasurement();
    }

    private void handleRemoveAction() {
        //noinspection unchecked
        List<Measurement> measurements = (List<Measurement>) table.getSelectedObjects();
        for (Measurement measurement: measurements) {
            table.getSuperTableModel().removeElement(measurement);
        }
        calculateAverageMeasurement();
    }

    private void calculateAverageMeasurement() {
        BigDecimal sum = BigDecimal.ZERO;
        int num = 0;
        //noinspection unchecked
        for (Measurement measurement: (List<Measurement>) table.getSuperTableModel().getList()) {
            if (measurement.isActive()) {
                sum = sum.add(measurement.getValue());
                num++;
            }
        }
        if (num == 0) {
            averageMeasurement = BigDecimal.ZERO;
        } else {
            averageMeasurement = sum.divide(new BigDecimal(num), MathContext.DECIMAL128).round(mathContext);
        }
        averageMeasurementField.setText(String.valueOf(averageMeasurement));
    }

    private static List<? extends TableColumnProvider> createTableColumnProviders() {
        return new ArrayList(Arrays.asList(new PropertyPathTableColumnProvider(
                "user",
                I18n.i18n("MeasurementHistoryForm.UserColumn", "User"),
                String.class, "user", new MgTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                           boolean hasFocus, int row, int column) {
                User user = (User)value;
                return super.getTableCellRendererComponent(table, user.getParty().getName(),
                        isSelected, hasFocus, row, column);
            }
        }), new PropertyPathTableColumnProvider(
                I18n.i18n("MeasurementHistoryForm.DateColumn", "Date"),
                Date.class, "date"),
                new PropertyPathTableColumnProvider(
                        I18n.i18n("MeasurementHistoryForm.ValueColumn", "Measurement"),
                        BigDecimal.class, "value"
                ),
                new PropertyPathTableColumnProvider(
                        I18n.i18n("MeasurementHistoryForm.ActiveColumn", "Active"),
                        Boolean.class, "active"
                )));
    }

    public void addActionListener(ActionListener actionListener) {
        listenerList.add(ActionListener.class, actionListener);
    }

    public void removeActionListener(ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }

    protected void fireActionPerformed(String actionCommand) {
        ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
        for (ActionListener listener : listenerList.getListeners(ActionListener.class)) {
            listener.actionPerformed(actionEvent);
        }
    }

    public BigDecimal getAverageMeasurement() {
        return averageMeasurement;
    }

    public Set<Measurement> getMeasurements() {
        return measurements;
    }

    /**
     * Method generated by IntelliJ IDEA GUI Designer
     * >>> IMPORTANT!! <<<
     * DO NOT edit this method OR call it in your code!
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(3, 3, new Insets(0, 0, 0, 0), -1, -1));
        final MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("Average measurement");
        mgLabel1.setZz_i18n("MeasurementHistoryForm.AverageMeasurement");
        mainPanel.add(mgLabel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        averageMeasurementField = new MgTextField();
        averageMeasurementField.setEditable(false);
        mainPanel.add(averageMeasurementField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        final Spacer spacer1 = new Spacer();
        mainPanel.add(spacer1, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
        superPanel = new JPanel();
        superPanel.setLayout(new BorderLayout(0, 0));
        mainPanel.add(superPanel, new GridConstraints(1, 0, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
        okCancel = new JOkCancel();
        mainPanel.add(okCancel, new GridConstraints(2, 0, 1, 3, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        mgLabel1.setLabelFor(averageMeasurementField);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
