package si.quasara.blagajna.crm;

import java.util.Arrays;

import si.quasara.blagajna.common.gui.JFilter;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.common.i18n.I18n;
import si.quasara.crm.data.common.Task;

/**
 * Table of tasks. Opened from the menu it has a TaskFilterForm; embedded in a case form it has no
 * filter and its rows are the case's tasks, saved together with the case.
 */
public class TasksForm extends JTableAndEditForm<TaskForm, Task> {
    private final boolean embedded;

    public TasksForm() {
        this(false, I18n.i18nPlural(Task.class));
        setCreateNewSession(true);
    }

    public TasksForm(boolean embedded) {
        this(embedded, I18n.i18nPlural(Task.class));
    }

    public TasksForm(boolean embedded, String title) {
        super(title,
                new JSuperTable(Task.class, Arrays.asList(
                        "createdTimestamp",
                        "caze.customer.name",
                        "caze.name",
                        "type.name",
                        "name",
                        "assignee.party.name",
                        "reporter.party.name",
                        "dueDate",
                        "status"
                )),
                embedded ? (JFilter<Task>) null : new TaskFilterForm(),
                true, true, true, true);
        this.embedded = embedded;
    }

    @Override
    protected TaskForm createEditForm() {
        return new TaskForm(embedded);
    }
}
