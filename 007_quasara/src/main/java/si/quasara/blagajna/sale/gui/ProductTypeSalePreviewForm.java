/*
 * Shows sale report rows grouped by product type in a table that can only be viewed, filtered
 * through a ProductTypeSalePreviewFilterForm built from a FilterCustomizer. Before each search,
 * performBeforeSearch shows or hides the organization, workstation, sales agent, product type
 * group and time-bucket columns to match the filter's current choices. Each column reads a row
 * property by path, and the three money columns are summable. The no-argument constructor uses
 * DefaultCustomizer, which exposes every filter option.
 */
package si.quasara.blagajna.sale.gui;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.gui.DummyForm;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.common.gui.renderer.MgTableCellRenderer;
import si.quasara.common.i18n.DateFormatKey;

/**
 * Row type is ProductTypeSaleReportRow, and the edit form type is a DummyForm because rows are
 * only listed here.
 */
public class ProductTypeSalePreviewForm extends JTableAndEditForm<DummyForm<ProductTypeSaleReportRow>, ProductTypeSaleReportRow> {

    /**
     * Uses a localized title with an English fallback and the customizer that turns on every
     * filter control.
     */
    public ProductTypeSalePreviewForm() {
        this(I18n.i18n("ProductTypeSalePreviewForm.Title", "Product type sale export"), new DefaultCustomizer());
    }

    /**
     * The customizer only shapes the filter form; the table columns are the same whichever
     * customizer is passed.
     */
    public ProductTypeSalePreviewForm(String title, ProductTypeSalePreviewFilterForm.FilterCustomizer customizer) {
        super(title, null, new ProductTypeSalePreviewFilterForm(customizer), false, false, false, false);
        // Drops the print action from the table actions, so this view offers no printing.
        getSuperTable().removeTableAction(getPrintAction());
    }

    @Override
    protected void performBeforeSearch() {
        // The base preparation runs first; column visibility is then set from the filter as it
        // stands for this search.
        super.performBeforeSearch();

        // Prikaži ali skrij stolpce ...
        setColumnVisible("orgUnitName", getFilter().isByOrganizationUnit());
        // Grouping columns appear only when the filter splits the report by that dimension, so an
        // unsplit report has no empty columns.
        setColumnVisible("workstationName", getFilter().isSpecifyByWorkstations());
        setColumnVisible("salesAgentName", getFilter().isSpecifyBySalesAgents());
        setColumnVisible("productTypeGroupName", getFilter().isSpecifyByProductTypeGroups());
        // BY_DAYS shows both date and dayOfWeek, BY_MONTHS only month, BY_YEARS only year; NONE
        // hides all four time columns.
        setColumnVisible("date", getFilter().getGroupByTimeInterval() == ProductTypeSaleReportGroupIntervals.BY_DAYS);
        setColumnVisible("dayOfWeek", getFilter().getGroupByTimeInterval() == ProductTypeSaleReportGroupIntervals.BY_DAYS);
        setColumnVisible("month", getFilter().getGroupByTimeInterval() == ProductTypeSaleReportGroupIntervals.BY_MONTHS);
        setColumnVisible("year", getFilter().getGroupByTimeInterval() == ProductTypeSaleReportGroupIntervals.BY_YEARS);
    }

    @Override
    public ProductTypeSalePreviewFilterForm getFilter() {
        // The cast holds because the constructors pass a ProductTypeSalePreviewFilterForm to the
        // superclass as the filter.
        return (ProductTypeSalePreviewFilterForm)super.getFilter();
    }

    @Override
    protected DummyForm<ProductTypeSaleReportRow> createEditForm() {
        // No edit form is supplied: rows come from the report and are not edited in this view.
        return null;
    }

    @Override
    protected JSuperTable createSuperTable() {
        return new JSuperTable(getTableColumnProviders());
    }

    /**
     * The first argument is the column id that setColumnVisible refers to, and the fourth is the
     * row property path. The ids "month" and "year" both read "date" and differ only in date
     * format, and "deltaPrice" reads "priceDelta". The sales agent header is chosen once, when the
     * table is built: "Waiter" for restaurant units, otherwise "Sales agent". Price, gross price
     * and delta can be summed; quantity cannot.
     */
    private List<? extends TableColumnProvider> getTableColumnProviders() {
        return Arrays.asList(
            new PropertyPathTableColumnProvider("orgUnitName", I18n.i18n("ProductTypeSalePreviewForm.OrgUnitName", "Organization"), String.class, "orgUnitName"),
            new PropertyPathTableColumnProvider("workstationName", I18n.i18n("ProductTypeSalePreviewForm.WorkstationName", "Workstation"), String.class, "workstationName"),
            new PropertyPathTableColumnProvider("salesAgentName", OrganizationUnitSettings.getInstance().isRestaurant() ? I18n.i18n("ProductTypeSalePreviewForm.WaiterName", "Waiter") : I18n.i18n("ProductTypeSalePreviewForm.SalesAgentName", "Sales agent"), String.class, "salesAgentName"),
            new PropertyPathTableColumnProvider("productTypeGroupName", I18n.i18n("ProductTypeSalePreviewForm.ProductTypeGroupName", "Product type group"), String.class, "productTypeGroupName"),
            new PropertyPathTableColumnProvider("productTypeName", I18n.i18n("ProductTypeSalePreviewForm.ProductTypeName", "Name"), String.class, "productTypeName"),
            new PropertyPathTableColumnProvider("date", I18n.i18n("ProductTypeSalePreviewForm.Date", "Date"), Date.class, "date", new MgTableCellRenderer(I18n.getDateFormat(DateFormatKey.SHORT_DATE_ZEROPAD))),
            new PropertyPathTableColumnProvider("dayOfWeek", I18n.i18n("ProductTypeSalePreviewForm.DayOfWeek", "Day of week"), String.class, "dayOfWeek"),
            new PropertyPathTableColumnProvider("month", I18n.i18n("ProductTypeSalePreviewForm.Month", "Month"), Date.class, "date", new MgTableCellRenderer(I18n.getDateFormat(DateFormatKey.MONTH_YEAR))),
            new PropertyPathTableColumnProvider("year", I18n.i18n("ProductTypeSalePreviewForm.Year", "Year"), Date.class, "date", new MgTableCellRenderer(I18n.getDateFormat(DateFormatKey.YEAR))),
            new PropertyPathTableColumnProvider("quantity", I18n.i18n("ProductTypeSalePreviewForm.Quantity", "Quantity"), BigDecimal.class, "quantity", new MgTableCellRenderer(GlobalSettings.getInstance().getAmountMinimumFractionDigits())),
            new PropertyPathTableColumnProvider("price", I18n.i18n("ProductTypeSalePreviewForm.Price", "Price"), Money.class, "price", new MgTableCellRenderer(GlobalSettings.getInstance().getAmountMinimumFractionDigits())).makeSummable(),
            new PropertyPathTableColumnProvider("grossPrice", I18n.i18n("ProductTypeSalePreviewForm.GrossPrice", "GrossPrice"), Money.class, "grossPrice", new MgTableCellRenderer(GlobalSettings.getInstance().getAmountMinimumFractionDigits())).makeSummable(),
            new PropertyPathTableColumnProvider("deltaPrice", I18n.i18n("ProductTypeSalePreviewForm.DeltaPrice", "DeltaPrice"), Money.class, "priceDelta", new MgTableCellRenderer(GlobalSettings.getInstance().getAmountMinimumFractionDigits())).makeSummable()
        );
    }

    /**
     * Default filter setup: every optional control is visible, time grouping starts at NONE,
     * products are not merged and no document source is preselected.
     */
    private static class DefaultCustomizer implements ProductTypeSalePreviewFilterForm.FilterCustomizer {

        @Override
        public boolean isProductTypeGroupsCheckBoxVisible() {
            return true;
        }

        @Override
        public boolean isSalesAgentsCheckBoxVisible() {
            return true;
        }

        @Override
        public boolean isWorkstationsGroupsCheckBoxVisible() {
            return true;
        }

        @Override
        public boolean isGroupByTimeIntervalVisible() {
            return true;
        }

        @Override
        public boolean isDocumentTypeSelectorVisible() {
            return true;
        }

        @Override
        public ProductTypeSaleReportGroupIntervals getDefaultProductTypeSaleReportGroupInterval() {
            // NONE starts the report ungrouped by time, which hides every time column on the first
            // search.
            return ProductTypeSaleReportGroupIntervals.NONE;
        }

        @Override
        public boolean shouldMergeProducts() {
            return false;
        }

        @Override
        public Collection<ProductTypeSaleReport.Source> getDefaultDocumentDataSources() {
            // An empty set leaves every document source unselected by default.
            return Collections.emptySet();
        }
    }
}
