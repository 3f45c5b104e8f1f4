/*
 * Shows every task type in a name and description table, loaded once through the list session when
 * the form is built, and edits each row with a new TaskTypeForm.
 */
package si.quasara.blagajna.crm;

import java.io.Serializable;
import java.util.Arrays;

import javax.swing.SortOrder;

import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.crm.data.common.TaskType;

public class TaskTypesForm extends JTableAndEditForm<TaskTypeForm, TaskType> {

    public TaskTypesForm() {
        // The table sorts by name, ascending.
        super(TaskTypeForm.class, TaskType.class, Arrays.asList(new Serializable[]{"name", SortOrder.ASCENDING}, "description"));
        updateTable(getListSession().createQuery("SELECT t FROM TaskType t").list());
    }

    @Override
    protected TaskTypeForm createEditForm() {
        return new TaskTypeForm();
    }
}
