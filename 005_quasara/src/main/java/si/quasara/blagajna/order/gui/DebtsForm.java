/*
 * Lists vendor debts in a table filled by DebtsFilterForm. It opens a DebtForm for the selected
 * row and can produce a report of the list. Each table refresh copies the filter's date into the
 * report parameters. Before each edit-form update the same date is passed to the DebtForm, so
 * table, report and detail share one cut-off date.
 */
package si.quasara.blagajna.order.gui;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.gui.EditFormDecorator;
import si.quasara.blagajna.common.gui.EditFormDecoratorAdapter;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.party.data.DebtSummary;
import si.quasara.common.gui.renderer.MgTableCellRenderer;
import si.quasara.common.i18n.DateFormatKey;

public class DebtsForm extends JTableAndEditForm<DebtForm, DebtSummary> {

    public DebtsForm() {
        // The getFilter results below are cast to DebtsFilterForm, which holds because the filter
        // given here is one.
        super(I18n.i18n("DebtsForm.Title", "Debts"), new JSuperTable(getTableColumnProviders()), new DebtsFilterForm(),
                false, false, true, false);
        setReportFilename("/si/quasara/blagajna/order/report/DebtsReport.jasper");
    }

    @Override
    public void updateTable(Collection<DebtSummary> debtSummaries) {
        super.updateTable(debtSummaries);
        Date date = ((DebtsFilterForm) getFilter()).getDate();
        // With no date chosen in the filter, the report is given the current time instead.
        getReportParameterMap().put("date", date == null ? new Date() : date);
    }

    @Override
    protected EditFormDecorator<DebtForm> getEditFormDecorator() {
        return new EditFormDecoratorAdapter<DebtForm>() {

            @Override
            public void decorateBeforeUpdateForm(DebtForm editForm) {
                DebtsFilterForm debtsFilterForm = (DebtsFilterForm) DebtsForm.this.getFilter();
                editForm.setDate(debtsFilterForm.getDate());
            }
        };
    }

    @Override
    protected DebtForm createEditForm() {
        return new DebtForm();
    }

    private static List<? extends TableColumnProvider> getTableColumnProviders() {

        // The currency is read once, when the columns are built, and its minimum digits set the
        // display of both money columns.
        Currency currency = OrganizationUnitSettings.getInstance().getCurrency();

        // Each column is bound to the DebtSummary property of the same name; the debt and overdue
        // columns are marked summable.
        return Arrays.asList(
                new PropertyPathTableColumnProvider(
                        "partyName",
                        I18n.i18n("DebtsForm.VendorColumn", "Vendor"),
                        String.class, "partyName"),

                new PropertyPathTableColumnProvider(
                        "oldestPaymentDueDate",
                        I18n.i18n("DebtsForm.OldestPaymentDueDateColumn", "Oldest due date"),
                        Date.class, "oldestPaymentDueDate",
                        new MgTableCellRenderer(I18n.getDateFormat(DateFormatKey.SHORT_DATE_ZEROPAD))),

                new PropertyPathTableColumnProvider(
                        "debt",
                        I18n.i18n("DebtsForm.DebtColumn", "Debt"),
                        Money.class, "debt",
                        new MgTableCellRenderer(currency.getMinDigits())
                ).makeSummable(),

                new PropertyPathTableColumnProvider(
                        "overdueDebt",
                        I18n.i18n("DebtsForm.OverdueDebtColumn", "Overdue"),
                        Money.class, "overdueDebt",
                        new MgTableCellRenderer(currency.getMinDigits())
                ).makeSummable()
        );
    }
}
