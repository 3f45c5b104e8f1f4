/*
 * Lists WorkLogClockInOutEntryRow objects in a three-column table filled through
 * WorkLogClockInOutFilterForm. No edit form is supplied.
 */
package si.quasara.blagajna.user.gui.worklog;

import java.util.Arrays;

import javax.swing.SortOrder;

import si.quasara.blagajna.common.gui.DummyForm;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.common.i18n.I18n;

/**
 * Read-only table of clock-in/clock-out pairs per user. It has no edit form.
 */
public class WorkLogClockInOutEntriesForm extends JTableAndEditForm<DummyForm<WorkLogClockInOutEntryRow>, WorkLogClockInOutEntryRow> {

    public WorkLogClockInOutEntriesForm() {
        // The title uses si.quasara.common.i18n.I18n and the columns use the other I18n class,
        // written out in full because both classes have the same simple name. Each column reads
        // the row property named by its path, and the user column is given ascending sort order.
        super(
                I18n.i18n("WorkLogClockInOutEntriesForm.Title", "Work log ClockIn/ClockOut"),
                new JSuperTable(Arrays.asList(
                        new PropertyPathTableColumnProvider("userName", si.quasara.blagajna.common.I18n.i18n("WorkLogClockInOutEntriesForm.UserName", "User"), String.class, "userName", SortOrder.ASCENDING),
                        new PropertyPathTableColumnProvider("clockIn", si.quasara.blagajna.common.I18n.i18n("WorkLogClockInOutEntriesForm.ClockIn", "Clock in"), java.util.Date.class, "clockIn"),
                        new PropertyPathTableColumnProvider("clockOut", si.quasara.blagajna.common.I18n.i18n("WorkLogClockInOutEntriesForm.ClockOut", "Clock out"), java.util.Date.class, "clockOut")
                )),
                new WorkLogClockInOutFilterForm(),
                false, false, false, false
        );
    }

    @Override
    protected DummyForm<WorkLogClockInOutEntryRow> createEditForm() {
        // Rows cannot be edited, so there is no edit form.
        return null;
    }
}
