/*
 * Shows a work order's lines in a table with per-line edit forms, and puts a text summary of the
 * order's header above the table. Callers supply the context through setWorkOrder,
 * setOrganizationUnit and setWorkOrderType. Each setter stores its value and also pushes it into
 * edit forms that already exist, while createEditForm copies the stored values into each new form.
 * The two paths together keep old and new forms on the same context.
 */
package si.quasara.blagajna.workorder;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.workorder.data.WorkOrder;
import si.quasara.blagajna.workorder.data.WorkOrderLine;
import si.quasara.blagajna.workorder.data.WorkOrderType;
import si.quasara.common.i18n.I18n;

public class WorkOrderLinesForm extends JTableAndEditForm<WorkOrderLineForm, WorkOrderLine> {

    /**
     * Uses a day.month.year pattern and serves both the timestamp entry and the due date entry of
     * the header.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy");

    /**
     * Holds the context handed to edit forms. Each field stays null until its setter runs, and
     * forms created before then receive null.
     */
    private WorkOrder workOrder;
    private Party organizationUnit;
    public WorkOrderType workOrderType;

    public WorkOrderLinesForm() {
        super(WorkOrderLineForm.class, WorkOrderLine.class, createColumns());
    }

    private static List<String> createColumns() {
        // Names are property paths into WorkOrderLine, and the dotted ones read a nested object,
        // so "inventory.name" shows the name of the line's inventory.
        return Arrays.asList("productType", "plannedQuantity", "quantity", "billableQuantity",
                "productType.metric.name", "pricePerUnit", "totalPrice", "inventory.name", "comment");
    }

    public void setWorkOrder(WorkOrder workOrder) {
        // Loads the table from the order's lines first, and only then stores the order and hands
        // it to the existing edit forms.
        updateTable(workOrder.getLines());
        this.workOrder = workOrder;
        for (WorkOrderLineForm editForm : getEditForms()) {
            editForm.setWorkOrder(workOrder);
        }
    }

    @Override
    protected WorkOrderLineForm createEditForm() {
        WorkOrderLineForm editForm = super.createEditForm();
        editForm.setWorkOrder(workOrder);
        editForm.setWorkOrderType(workOrderType);
        editForm.setOrganizationUnit(organizationUnit);
        return editForm;
    }

    /**
     * Stores the value for forms created later and also updates forms that already exist.
     */
    public void setOrganizationUnit(Party organizationUnit) {
        this.organizationUnit = organizationUnit;
        for (WorkOrderLineForm form : getEditForms()) {
            form.setOrganizationUnit(organizationUnit);
        }
    }

    public void setWorkOrderType(WorkOrderType type) {
        workOrderType = type;
        for (WorkOrderLineForm form : getEditForms()) {
            form.setWorkOrderType(type);
        }
    }

    @Override
    public String getTableDescription() {
        // Needs a work order set beforehand, because the header text is built from its fields.
        return getWorkOrderHeaderData();
    }

    /**
     * Adds one "label value" entry for each non-null field and skips null fields, so an order with
     * all of these fields null gives an empty string. Labels come from I18n.i18n, with the English
     * text passed as the second argument, so number 42 becomes the label text, then a space, then
     * "42" and a newline.
     */
    private String getWorkOrderHeaderData() {
        StringBuilder outputString = new StringBuilder();
        if (workOrder.getNumber() != null) {
            outputString.append(
                    I18n.i18n("WorkOrderLinesForm.WorkOrderNumber", "Workorder number:") + " " +
                    workOrder.getNumber() + "\n");
        }
        if (workOrder.getTimestamp() != null) {
            outputString.append(
                    I18n.i18n("WorkOrderLinesForm.Timestamp", "Timestamp:") + " " +
                    DATE_FORMAT.format(workOrder.getTimestamp()) + "\n");
        }
        if (workOrder.getDueDate() != null) {
            outputString.append(
                    I18n.i18n("WorkOrderLinesForm.DueDate", "Due date:") + " " +
                    DATE_FORMAT.format(workOrder.getDueDate()) + "\n");
        }
        if (workOrder.getCustomer() != null) {
            outputString.append(
                    I18n.i18n("WorkOrderLinesForm.Customer", "Customer:") + " " +
                    workOrder.getCustomer().getName() + "\n");
        }
        if (workOrder.getRecipient() != null) {
            outputString.append(
                    I18n.i18n("WorkOrderLinesForm.Recipient", "Recipient:") + " " +
                    workOrder.getRecipient().getName() + "\n");
        }
        if (workOrder.getOrganizationUnit() != null) {
            outputString.append(I18n.i18n("WorkOrderLinesForm.OrganizationUnit", "Organization unit:") + " " +
                    workOrder.getOrganizationUnit().getName() + "\n");
        }
        if (workOrder.getWorker() != null) {
            outputString.append(
                    I18n.i18n("WorkOrderLinesForm.Worker", "Worker:") + " " +
                    workOrder.getWorker().getName() + " ");
        }
        if (workOrder.getOutputProductType() != null) {
            outputString.append(
                    I18n.i18n("WorkOrderLinesForm.OutputProductType", "Output product type:") + " " +
                    workOrder.getOutputProductType().getName() + "\n");
        }
        // The output inventory is the last entry and is added without a trailing newline.
        if (workOrder.getOutputInventory() != null) {
            outputString.append(
                    I18n.i18n("WorkOrderLinesForm.OutputInventory", "Output inventory:") + " " +
                    workOrder.getOutputInventory().getName());
        }
        return outputString.toString();
    }
}
