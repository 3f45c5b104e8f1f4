/*
 * Shows the work log accounting overview as a read-only table. The filter form produces
 * WorkLogAccountingOverviewRow objects, and the columns built here read their values by property
 * path. The column set depends on two things: whether special work is in use for the organization
 * unit, and whether the filter's show-balance checkbox is ticked. The columns are rebuilt whenever
 * that checkbox changes, printing is taken off the table, and no edit form is created.
 */
package si.quasara.blagajna.user.gui.worklog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.SortOrder;

import si.quasara.blagajna.common.gui.DummyForm;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.common.gui.renderer.MgTableCellRenderer;
import si.quasara.common.i18n.I18n;

public class WorkLogAccountingOverviewForm extends JTableAndEditForm<DummyForm<WorkLogAccountingOverviewRow>, WorkLogAccountingOverviewRow> {

    public WorkLogAccountingOverviewForm() {
        // The filter form is passed as the third argument, and getFilter casts it back to
        // WorkLogAccountingOverviewFilterForm, so the two types must stay paired.
        super(
                I18n.i18n("WorkLogAccountingOverviewForm.Title", "Work log accounting overview"),
                null,
                new WorkLogAccountingOverviewFilterForm(),
                false, false, false, false
        );
        // Toggling the balance checkbox swaps the columns and empties the table, because the rows
        // already shown were built under the old setting, with or without a balance. The user has
        // to search again to refill the table.
        getFilter().getShowBalanceCheckBox().addActionListener(e -> {
            getSuperTable().setTableColumnProviders(getTableColumnProviders());
            updateTable(Collections.emptyList());
        });
        getSuperTable().removeTableAction(getPrintAction());
    }

    @Override
    public WorkLogAccountingOverviewFilterForm getFilter() {
        return (WorkLogAccountingOverviewFilterForm) super.getFilter();
    }

    /**
     * No edit form is supplied, so rows can only be viewed.
     */
    @Override
    protected DummyForm<WorkLogAccountingOverviewRow> createEditForm() {
        return null;
    }

    /**
     * Columns are taken from the checkbox and settings state at the moment of creation. Later
     * changes arrive only through the checkbox listener, so a change to the special-work setting
     * shows up only after the columns are rebuilt.
     */
    @Override
    protected JSuperTable createSuperTable() {
        return new JSuperTable(getTableColumnProviders());
    }

    /**
     * Each property path names a getter on WorkLogAccountingOverviewRow: leaveText reads
     * getLeaveText and totalWorkTimeText reads getTotalWorkTimeText, so renaming a getter breaks
     * its column. Twelve columns are always present, and the first is sorted ascending by full
     * name. The two special-work columns follow only when that work type is in use, then total
     * working time, then the balance only while the checkbox is ticked, giving 13 to 16 columns in
     * that order.
     */
    private List<? extends TableColumnProvider> getTableColumnProviders() {
        List<TableColumnProvider> list = new ArrayList<>(Arrays.asList(
                new PropertyPathTableColumnProvider("userFullName", si.quasara.blagajna.common.I18n.i18n("WorkLogAccountingOverviewForm.UserFullName", "User full name"), String.class, "userFullName", SortOrder.ASCENDING),
                new PropertyPathTableColumnProvider("userName", si.quasara.blagajna.common.I18n.i18n("WorkLogAccountingOverviewForm.UserDisplayName", "User display name"), String.class, "userName"),
                new PropertyPathTableColumnProvider("workingObligationText", si.quasara.blagajna.common.I18n.i18n("WorkLogAccountingOverviewForm.WorkingObligation", "Working obligation"), String.class, "workingObligationText", new MgTableCellRenderer("", 0)),
                new PropertyPathTableColumnProvider("leaveText", si.quasara.blagajna.common.I18n.i18n("WorkLogAccountingOverviewForm.Leave", "Leave"), String.class, "leaveText", new MgTableCellRenderer("", 0)),
                new PropertyPathTableColumnProvider("sickdayDaysText", si.quasara.blagajna.common.I18n.i18n("WorkLogAccountingOverviewForm.SickdayDays", "Sickday"), String.class, "sickdayDaysText", new MgTableCellRenderer("", 0)),
                new PropertyPathTableColumnProvider("babyCareDaysText", si.quasara.blagajna.common.I18n.i18n("WorkLogAccountingOverviewForm.BabyCareDays", "Baby care"), String.class, "babyCareDaysText", new MgTableCellRenderer("", 0)),
                new PropertyPathTableColumnProvider("transportAllowance", si.quasara.blagajna.common.I18n.i18n("WorkLogAccountingOverviewForm.TransportAllowance", "Transport allowance"), Integer.class, "transportAllowance", new MgTableCellRenderer("", 0)),
                new PropertyPathTableColumnProvider("mealAllowance", si.quasara.blagajna.common.I18n.i18n("WorkLogAccountingOverviewForm.MealAllowance", "Meal allowance"), Integer.class, "mealAllowance", new MgTableCellRenderer("", 0)),
                new PropertyPathTableColumnProvider("nightAtWorkTimeText", si.quasara.blagajna.common.I18n.i18n("WorkLogAccountingOverviewForm.NightAtWorkTimeText", "Night working time"), String.class, "nightAtWorkTimeText", new MgTableCellRenderer("", 0)),
                new PropertyPathTableColumnProvider("holidayAndSundayAtWorkTimeText", si.quasara.blagajna.common.I18n.i18n("WorkLogAccountingOverviewForm.HolidayAndSundayAtWorkTimeText", "Working time on holiday or sunday"), String.class, "holidayAndSundayAtWorkTimeText", new MgTableCellRenderer("", 0)),
                new PropertyPathTableColumnProvider("newYearsEveAtWorkTimeText", si.quasara.blagajna.common.I18n.i18n("WorkLogAccountingOverviewForm.NewYearsEveAtWorkTimeText", "Working time on new year's eve"), String.class, "newYearsEveAtWorkTimeText", new MgTableCellRenderer("", 0)),
                new PropertyPathTableColumnProvider("overtimePayoutText", si.quasara.blagajna.common.I18n.i18n("WorkLogAccountingOverviewForm.OvertimePayout", "Overtime payout"), String.class, "overtimePayoutText", new MgTableCellRenderer("", 0))
        ));
        // Both special-work columns appear or disappear together, matching the row fields that
        // addDuration fills for AT_SPECIAL_WORK and SPECIAL_OVERTIME_PAYOUT.
        if (OrganizationUnitSettings.getInstance().isWorkLogTypeAtSpecialWorkInUse()) {
            list.add(new PropertyPathTableColumnProvider("specialWorkTimeText", si.quasara.blagajna.common.I18n.i18n("WorkLogAccountingOverviewForm.SpecialWorkTimeText", "Special work time"), String.class, "specialWorkTimeText", new MgTableCellRenderer("", 0)));
            list.add(new PropertyPathTableColumnProvider("specialWorkOvertimePayoutText", si.quasara.blagajna.common.I18n.i18n("WorkLogAccountingOverviewForm.SpecialWorkOvertimePayout", "Special work overtime payout"), String.class, "specialWorkOvertimePayoutText", new MgTableCellRenderer("", 0)));
        }
        list.add(new PropertyPathTableColumnProvider("totalWorkTimeText", si.quasara.blagajna.common.I18n.i18n("WorkLogAccountingOverviewForm.TotalWorkTimeText", "Total working time"), String.class, "totalWorkTimeText", new MgTableCellRenderer("", 0)));
        // This mirrors the filter form, which fills workTimeBalance only while the same checkbox
        // is ticked.
        if (getFilter().getShowBalanceCheckBox().isSelected()) {
            list.add(new PropertyPathTableColumnProvider("workTimeBalanceText", si.quasara.blagajna.common.I18n.i18n("WorkLogAccountingOverviewForm.WorkTimeBalanceText", "Work time balance"), String.class, "workTimeBalanceText", new MgTableCellRenderer("", 0)));
        }
        return list;
    }

}
