/*
 * Lists work orders in a searchable table, filtered by a WorkOrderFilterForm. It opens
 * WorkOrderForm editors that carry an optional CaseForm. showWorkOrders first fills the filter
 * with criteria and then runs the search.
 */
package si.quasara.blagajna.workorder;

import java.util.Arrays;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Metric;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.TableForm;
import si.quasara.blagajna.crm.CaseForm;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.workorder.data.WorkOrder;
import si.quasara.common.data.DateInterval;

public class WorkOrdersForm extends TableForm<WorkOrderFilterForm, WorkOrderForm, WorkOrder> {

    /**
     * Set only by the CaseForm constructor and null otherwise. Each new editor receives this
     * value.
     */
    public CaseForm caseForm;

    public WorkOrdersForm() {
        this(new WorkOrderFilterForm());
    }

    public WorkOrdersForm(CaseForm caseForm) {
        // Chains to the default constructor so a fresh filter is built, then records the case
        // form.
        this();
        this.caseForm = caseForm;
    }

    public WorkOrdersForm(WorkOrderFilterForm filter) {
        super(
                I18n.i18n("WorkOrder.Plural"),
                new JSuperTable(WorkOrder.class, Arrays.asList("number",
                        "status", "timestamp", "dueDate", "customer", "recipient", "organizationUnit.name",
                        "worker", "outputProductType", "plannedQuantity", "quantity", "outputInventory.name", "comment")),
                filter, true, true, true, true);
    }

    @Override
    protected WorkOrderForm createEditForm() {
        return new WorkOrderForm(caseForm);
    }

    public void showWorkOrders(Party party, ProductType productType, Metric metric, DateInterval dateInterval) {
        // The filter must be initialized before doSearch so that the search runs with these
        // criteria.
        getFilter().init(party, productType, metric, dateInterval);
        doSearch();
    }
}
