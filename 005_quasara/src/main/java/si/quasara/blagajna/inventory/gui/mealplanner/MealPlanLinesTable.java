/*
 * Shows a meal plan's lines in an editable table, blocks editing once the plan is closed, and
 * prints the lines as a Jasper report. Each of the four edit actions combines a closed flag with
 * the base table's own enable rule. Printing first looks up how much of each listed product type
 * was dispatched on the planned day for the parent form's organization units, and keeps that map
 * in a field. It then calls the base print; the report data source built here reads the table rows
 * in display order and fills a "dispatched" field from the map. updateData copies the lines into a
 * MealPlan and rejects an empty table.
 */
package si.quasara.blagajna.inventory.gui.mealplanner;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Quantity;
import si.quasara.blagajna.common.gui.AddAction;
import si.quasara.blagajna.common.gui.CloneAction;
import si.quasara.blagajna.common.gui.DeleteAction;
import si.quasara.blagajna.common.gui.EditAction;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.common.report.AbstractReportData;
import si.quasara.blagajna.common.report.ReportData;
import si.quasara.blagajna.inventory.data.MealPlan;
import si.quasara.blagajna.inventory.data.MealPlanLine;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.common.ValidationException;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.StringUtils;

public class MealPlanLinesTable extends JTableAndEditForm<MealPlanLineEditForm, MealPlanLine> {
    /**
     * Consulted by every action's shouldBeEnabled override; it starts false, so the actions follow
     * only the base rules until a plan is marked closed.
     */
    private boolean mealPlanClosed = false;
    private MealPlanEditForm parentForm;
    /**
     * Maps product type id to dispatched amount. It is null until the first print, and while it is
     * null the report's dispatched field is null.
     */
    private Map<Long, BigDecimal> dispatchedProductsFromPlan;

    public MealPlanLinesTable(MealPlanEditForm form) {
        super(I18n.i18n("MealPlanLinesTable.Title", "Meal plan lines table"), new JSuperTable(), true, true, true, true);
        getSuperTable().setTableColumnProviders(createTableColumnProviders());
        getSuperTable().setVisibleRowCount(20);
        this.parentForm = form;
        setReportFilename("/si/quasara/blagajna/inventory/report/MealPlanLinesReport.jasper");

    }

    /**
     * Besides storing the flag that the overrides read, this sets each action's enabled state
     * right away.
     */
    public void setMealPlanClosed(boolean mealPlanClosed) {
        this.mealPlanClosed = mealPlanClosed;
        getAddAction().setEnabled(!mealPlanClosed);
        getEditAction().setEnabled(!mealPlanClosed);
        getCloneAction().setEnabled(!mealPlanClosed);
        getDeleteAction().setEnabled(!mealPlanClosed);
    }

    @Override
    protected AddAction createAddAction() {
        // Each action factory wraps the base action so that a closed plan disables it whatever the
        // selection; otherwise the base rule decides.
        return new AddAction(this) {
            @Override
            protected boolean shouldBeEnabled(JSuperTable table) {
                return !mealPlanClosed && super.shouldBeEnabled(table);
            }
        };
    }

    @Override
    protected EditAction createEditAction() {
        return new EditAction(this) {
            @Override
            protected boolean shouldBeEnabled(JSuperTable table) {
                return !mealPlanClosed && super.shouldBeEnabled(table);
            }
        };
    }

    @Override
    protected DeleteAction createDeleteAction() {
        return new DeleteAction(this) {
            @Override
            protected boolean shouldBeEnabled(JSuperTable table) {
                return !mealPlanClosed && super.shouldBeEnabled(table);
            }
        };
    }

    @Override
    protected CloneAction createCloneAction() {
        return new CloneAction(this) {
            @Override
            protected boolean shouldBeEnabled(JSuperTable table) {
                return !mealPlanClosed && super.shouldBeEnabled(table);
            }
        };
    }


    @Override
    protected MealPlanLineEditForm createEditForm() {
        return new MealPlanLineEditForm();
    }

    @Override
    protected void handlePrint() {

        // Product types are collected in the user's sort order, one per line, so a type used on
        // two lines is added twice.
        List<ProductType> productTypes = new ArrayList<>();
        for (Object line : getSuperTable().getObjectsAsSortedByUser()) {
            MealPlanLine planLine = (MealPlanLine) line;
            productTypes.add(planLine.getProductType());
        }

        // A single interval covering the whole planned day: a planned date at 14:30 gives the
        // start of that day through the end of the same day.
        List<DateTimeInterval> dateIntervals = Collections.singletonList(new DateTimeInterval(DateUtils.truncToDate(this.parentForm.getPlannedDate()),
                DateUtils.getEndOfTheDay(this.parentForm.getPlannedDate())));

        // The result is kept in a field because the report data source reads it later, when the
        // dispatched field is requested.
        this.dispatchedProductsFromPlan = MealPlan.findAllDispatchedProducts(productTypes,
                dateIntervals,
                this.parentForm.getOrganizationUnits(),
                getListSession());
        // This must come after the map is filled, so the dispatched values match the current lines
        // and planned date.
        super.handlePrint();

    }

    @Override
    protected ReportData getReportData() {
        return new AbstractReportData(getReportFilename(), I18n.i18n("MealPlanLinesTable.MealPlanPrint", "Meal plan print")) {
            @Override
            public Map<String, Object> getParameters() {
                Map<String, Object> parameters = new HashMap<String, Object>();
                parameters.put("printDate", new Date());
                parameters.put("date", parentForm.getPlannedDate());
                parameters.put("inventory", parentForm.getInventoryName());
                parameters.put("comment", parentForm.getDescription());
                // A set drops repeated unit names, but a HashSet has no defined order, so the
                // newline-joined list may list the names in any order.
                Set<String> orgUnits = new HashSet<String>();
                for (Party orgUnit : parentForm.getOrganizationUnits()) {
                    orgUnits.add(orgUnit.getName());
                }
                parameters.put("orgUnitsList", StringUtils.build(orgUnits, "\n"));
                return parameters;
            }

            @Override
            public JRDataSource getDataSource() {
                return new JRDataSource() {
                    // The row starts at -1 so the first next() moves to row 0. With 3 table rows,
                    // next() returns true three times and then false.
                    private int row = -1;


                    @Override
                    public boolean next() throws JRException {
                        if (row + 1 < getSuperTable().getTable().getRowCount()) {
                            row++;
                            return true;
                        }
                        return false;
                    }

                    @Override
                    public Object getFieldValue(JRField jrField) throws JRException {
                        TableColumnProvider columnProvider = getColumnProvider(jrField);
                        // The row counts rows as displayed; it is mapped to a model index so the
                        // report follows the user's sorting.
                        Object data = getSuperTable().getSuperTableModel().getObjectAt(getSuperTable().getTable().getModelIndex(row));
                        if (columnProvider == null) {
                            // Of the fields with no matching column provider, only "dispatched"
                            // gets a value, and only after a print has filled the map.
                            if ("dispatched".equals(jrField.getName()) && dispatchedProductsFromPlan != null) {
                                final ProductType productType = ((MealPlanLine) data).getProductType();
                                if (productType != null) {
                                    BigDecimal amount = dispatchedProductsFromPlan.get(productType.getId());
                                    // A product type missing from the map had nothing dispatched,
                                    // so it reports zero in the product's own metric instead of a
                                    // blank.
                                    if (amount == null) {
                                        amount = new BigDecimal(0);
                                    }
                                    return new Quantity(amount, productType.getMetric());
                                }
                                // A line without a product type has no id to look up, so its
                                // dispatched field stays empty.
                                return null;
                            } else {
                                return null;
                            }
                        } else {
                            return columnProvider.getData(row, data);
                        }
                    }

                    // Matches the report field name against each report column provider's name and
                    // returns the first match, or null if none.
                    private TableColumnProvider getColumnProvider(JRField jrField) {
                        for (TableColumnProvider provider : getReportColumnProviders()) {
                            if (jrField.getName().equals(provider.getName())) {
                                return provider;
                            }
                        }
                        return null;
                    }

                };

            }
        };
    }


    /**
     * Throws a ValidationException when the table has no lines, so a plan cannot be saved empty.
     * Otherwise the plan's lines are replaced by the table's lines in the user's sort order.
     */
    protected void updateData(MealPlan data) {
        if (getSuperTable().getObjectsAsSortedByUser().isEmpty()) {
            throw new ValidationException(I18n.i18n("MealPlanEditForm.noMealPlanLines", "You should add at least one line to meal plan!"));

        }
        data.setLines(getSuperTable().getObjectsAsSortedByUser());
    }

    /**
     * Three text columns, each read from a line by property path. The product type column shows
     * the nested name, and the quantity column shows the quantity property.
     */
    private List<? extends TableColumnProvider> createTableColumnProviders() {
        return new ArrayList<PropertyPathTableColumnProvider>(Arrays.asList(
                new PropertyPathTableColumnProvider("productType", I18n.i18n("MealPlanForm.MealPlanLinesTable.ProductType", "Product type"), String.class,
                        "productType.name"),
                new PropertyPathTableColumnProvider("quantity", I18n.i18n("MealPlanForm.MealPlanLinesTable.Quantity", "Quantity"), String.class,
                        "quantity"),
                new PropertyPathTableColumnProvider("description", I18n.i18n("MealPlanForm.MealPlanLinesTable.Description", "Description"), String.class,
                        "description")
        ));
    }

}
