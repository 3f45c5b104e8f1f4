/*
 * Shows tasks pre-filtered to the current user's open tasks and searches immediately on
 * construction.
 */
package si.quasara.blagajna.crm;

import si.quasara.common.i18n.I18n;

public class MyOpenTasksForm extends TasksForm {

    public MyOpenTasksForm() {
        super(false, I18n.i18n("MyOpenTasksForm.Title", "My open tasks"));
        ((TaskFilterForm) getFilter()).initForCurrentUserAndOnlyOpenTasks();
        doSearch();
    }
}
