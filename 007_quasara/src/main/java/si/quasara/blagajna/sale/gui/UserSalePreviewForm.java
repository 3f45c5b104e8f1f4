/*
 * Shows per-user sale amounts as a table built from UserSaleReportRow objects, filtered through a
 * UserSalePreviewFilterForm and with no edit form or print action. The title and the user column
 * header say "waiter" or "sales agent" depending on whether the organization unit is a restaurant.
 * Before each search the organization column is shown only when the filter groups by organization
 * unit. The cash and total columns render Money with the configured minimum fraction digits and
 * can be summed.
 */
package si.quasara.blagajna.sale.gui;

import java.util.Arrays;
import java.util.List;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.gui.AbstractTableColumnProvider;
import si.quasara.blagajna.common.gui.DummyForm;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.common.gui.renderer.MgTableCellRenderer;

public class UserSalePreviewForm extends JTableAndEditForm<DummyForm<UserSaleReportRow>, UserSaleReportRow> {

    public UserSalePreviewForm() {
        // The restaurant setting is read once here, so the title keeps the wording chosen when the
        // form was built.
        super(OrganizationUnitSettings.getInstance().isRestaurant() ? I18n.i18n("UserSalePreviewForm.Title.ByWaiters", "Sale preview (by waiters)") :
                        I18n.i18n("UserSalePreviewForm.Title.BySalesAgents", "Sale preview (by sales agents)"), null,
                new UserSalePreviewFilterForm(), false, false, false, false);
        // The print action is removed only after the super constructor has set up the table, so it
        // is taken off the finished table.
        getSuperTable().removeTableAction(getPrintAction());
    }

    @Override
    protected void performBeforeSearch() {
        super.performBeforeSearch();
        // "orgUnitName" must match the column id given to the first provider in
        // getTableColumnProviders, or no column is toggled.
        setColumnVisible("orgUnitName", getFilter().isByOrganizationUnit());
    }

    @Override
    public UserSalePreviewFilterForm getFilter() {
        return (UserSalePreviewFilterForm)super.getFilter();
    }

    @Override
    protected DummyForm<UserSaleReportRow> createEditForm() {
        // No edit form is supplied for report rows.
        return null;
    }

    @Override
    protected JSuperTable createSuperTable() {
        return new JSuperTable(getTableColumnProviders());
    }

    private List<? extends TableColumnProvider> getTableColumnProviders() {
        // Each provider takes a column id, a header, a value type and a property path. The paths
        // match the getters of UserSaleReportRow, for example "cash" reads getCash().
        return Arrays.<AbstractTableColumnProvider>asList(
                new PropertyPathTableColumnProvider("orgUnitName", I18n.i18n("UserSalePreviewForm.OrgUnitName", "Organization"), String.class, "orgUnitName"),
                new PropertyPathTableColumnProvider("user", OrganizationUnitSettings.getInstance().isRestaurant() ? I18n.i18n("UserSalePreviewForm.Waiter", "Waiter") : I18n.i18n("UserSalePreviewForm.SalesAgent", "Sales agent"),
                        String.class, "user"),
                new PropertyPathTableColumnProvider("userName", I18n.i18n("UserSalePreviewForm.UserName", "Username"), String.class, "userName"),
                new PropertyPathTableColumnProvider("cash", I18n.i18n("UserSalePreviewForm.Cash", "Cash"), Money.class, "cash",
                        new MgTableCellRenderer(GlobalSettings.getInstance().getAmountMinimumFractionDigits())).makeSummable(),
                new PropertyPathTableColumnProvider("total", I18n.i18n("UserSalePreviewForm.Total", "Total"), Money.class, "total",
                        new MgTableCellRenderer(GlobalSettings.getInstance().getAmountMinimumFractionDigits())).makeSummable()
        );
    }
}
