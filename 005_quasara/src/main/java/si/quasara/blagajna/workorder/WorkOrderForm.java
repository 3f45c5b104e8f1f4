/*
 * Edit form for a WorkOrder built on AutoBindingObjectAbstractEditForm, with widgets bound to
 * WorkOrder properties by the names passed to setBoundProperty and a WorkOrderLinesForm below them
 * for the lines. The type combo drives the lines form: each item change, and each load through
 * setDataAndUpdateForm, passes the current type to it. setDataAndUpdateForm turns null into a new
 * service-type order for the current organization unit and lets the base class load it. It may
 * then prefill the customer from the case form, and finally hands the organization unit, the type
 * and the order itself to the lines form.
 */
package si.quasara.blagajna.workorder;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import si.quasara.blagajna.common.gui.AutoBindingObjectAbstractEditForm;
import si.quasara.blagajna.crm.CaseForm;
import si.quasara.blagajna.order.gui.selectors.JPartySummaryField;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.workorder.data.WorkOrder;
import si.quasara.blagajna.workorder.data.WorkOrderStatus;
import si.quasara.blagajna.workorder.data.WorkOrderType;
import si.quasara.common.gui.date.JDateChooser;
import si.quasara.common.gui.mgwidget.MgEnumComboBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgTextArea;

/**
 * Edits a work order: type, status, dates, customer, worker, comment and its lines. Opened from a
 * case, a new work order starts with the case's customer.
 */
public class WorkOrderForm extends AutoBindingObjectAbstractEditForm<WorkOrder> {
    private JPanel mainPanel;
    private MgEnumComboBox<WorkOrderType> typeComboBox;
    private MgEnumComboBox<WorkOrderStatus> statusComboBox;
    private JDateChooser timestampChooser;
    private JDateChooser dueDateChooser;
    private JPartySummaryField customerField;
    private JPartySummaryField workerField;
    private MgTextArea commentTextArea;
    /**
     * Child form for the order's lines; it needs the organization unit, type and work order from
     * setDataAndUpdateForm.
     */
    private WorkOrderLinesForm linesForm;

    /**
     * Null when the form is opened without a case; then no customer is prefilled.
     */
    private final CaseForm caseForm;

    public WorkOrderForm() {
        // Same as opening without a case.
        this(null);
    }

    public WorkOrderForm(CaseForm caseForm) {
        super(WorkOrder.class);
        this.caseForm = caseForm;
        // Must come before the calls below, which use the combos and lines form it creates.
        $$$setupUI$$$();
        // Each combo is told its enum class after creation, since setup leaves them without one.
        typeComboBox.setEnumClass(WorkOrderType.class);
        statusComboBox.setEnumClass(WorkOrderStatus.class);
        typeComboBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                // Keeps the lines form in step with whatever type the user picks.
                linesForm.setWorkOrderType(typeComboBox.getSelectedItem());
            }
        });
        // Added last, once every widget exists and is wired.
        add(mainPanel);
    }

    @Override
    public void setDataAndUpdateForm(WorkOrder tableData, boolean isClone) {
        // A null order means a new one: the current organization unit and SERVICE type are preset
        // before binding, so the widgets show them.
        if (tableData == null) {
            tableData = new WorkOrder();
            tableData.setOrganizationUnit(Party.currentOrganizationUnit());
            tableData.setType(WorkOrderType.SERVICE);
        }
        // The lines below read the order back through getData() after this call.
        super.setDataAndUpdateForm(tableData, isClone);
        // Applies to any order without a customer, new or not, when a case form with a customer is
        // present; it fills only the field and leaves the WorkOrder unchanged here.
        if (caseForm != null && getData().getCustomer() == null && caseForm.getCustomer() != null) {
            customerField.setParty(caseForm.getCustomer());
        }
        // Organization unit and type go to the lines form before the order itself; for a null
        // input these are the current unit and SERVICE.
        linesForm.setOrganizationUnit(getData().getOrganizationUnit());
        linesForm.setWorkOrderType(getData().getType());
        linesForm.setWorkOrder(getData());
    }

    /**
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        // Eight rows of two columns: seven labelled rows, then the lines form across both columns.
        mainPanel.setLayout(new GridLayoutManager(8, 2, new Insets(0, 0, 0, 0), -1, -1));
        final MgLabel typeLabel = new MgLabel();
        typeLabel.setText("Type:");
        mainPanel.add(typeLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        typeComboBox = new MgEnumComboBox<WorkOrderType>();
        typeComboBox.setBoundProperty("type");
        mainPanel.add(typeComboBox, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel statusLabel = new MgLabel();
        statusLabel.setText("Status:");
        mainPanel.add(statusLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        statusComboBox = new MgEnumComboBox<WorkOrderStatus>();
        statusComboBox.setBoundProperty("status");
        mainPanel.add(statusComboBox, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel timestampLabel = new MgLabel();
        timestampLabel.setText("Date:");
        mainPanel.add(timestampLabel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        timestampChooser = new JDateChooser();
        timestampChooser.setBoundProperty("timestamp");
        mainPanel.add(timestampChooser, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel dueDateLabel = new MgLabel();
        dueDateLabel.setText("Due date:");
        mainPanel.add(dueDateLabel, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        dueDateChooser = new JDateChooser();
        dueDateChooser.setBoundProperty("dueDate");
        mainPanel.add(dueDateChooser, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel customerLabel = new MgLabel();
        customerLabel.setText("Customer:");
        mainPanel.add(customerLabel, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        customerField = new JPartySummaryField();
        customerField.setBoundProperty("customer");
        // Party fields ask for 250 pixels and fill the column horizontally.
        mainPanel.add(customerField, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(250, -1), null, 0, false));
        final MgLabel workerLabel = new MgLabel();
        workerLabel.setText("Worker:");
        mainPanel.add(workerLabel, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        workerField = new JPartySummaryField();
        workerField.setBoundProperty("worker");
        mainPanel.add(workerField, new GridConstraints(5, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(250, -1), null, 0, false));
        final MgLabel commentLabel = new MgLabel();
        commentLabel.setText("Comment:");
        // Anchored north-west so the label stays at the top of the taller comment row.
        mainPanel.add(commentLabel, new GridConstraints(6, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JScrollPane commentScrollPane = new JScrollPane();
        // The comment row fills both ways and may grow vertically, unlike the fixed-height rows
        // above it.
        mainPanel.add(commentScrollPane, new GridConstraints(6, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        commentTextArea = new MgTextArea();
        commentTextArea.setBoundProperty("comment");
        // Three visible rows set the text area's preferred height inside the scroll pane.
        commentTextArea.setRows(3);
        commentScrollPane.setViewportView(commentTextArea);
        linesForm = new WorkOrderLinesForm();
        // The only component that wants to grow in both directions, with a preferred 600 by 250,
        // so it takes most extra space.
        mainPanel.add(linesForm, new GridConstraints(7, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_WANT_GROW, null, new Dimension(600, 250), null, 0, false));
        typeLabel.setLabelFor(typeComboBox);
        statusLabel.setLabelFor(statusComboBox);
        timestampLabel.setLabelFor(timestampChooser);
        dueDateLabel.setLabelFor(dueDateChooser);
        customerLabel.setLabelFor(customerField);
        workerLabel.setLabelFor(workerField);
        // Labels the text area itself, not its scroll pane.
        commentLabel.setLabelFor(commentTextArea);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        // Returns the inner grid, the panel the constructor adds to this form.
        return mainPanel;
    }
}
