/*
 * Shows tasks pre-filtered to open tasks only; the constructor runs no search itself.
 */
package si.quasara.blagajna.crm;

import si.quasara.common.i18n.I18n;

public class OpenTasksForm extends TasksForm {

    public OpenTasksForm() {
        super(false, I18n.i18n("OpenTasksForm.Title", "Open tasks"));
        ((TaskFilterForm) getFilter()).initForOnlyOpenTasks();
    }
}
