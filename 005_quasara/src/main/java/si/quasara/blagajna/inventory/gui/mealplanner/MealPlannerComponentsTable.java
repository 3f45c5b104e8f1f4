/*
 * Lists the basic product components that one or more meal plans need, as rows in a table, and
 * feeds the same figures to a Jasper report. The constructor expands each plan line into basic
 * component amounts and merges them by component product id into one row each. In consumption mode
 * the rows start from each plan's stored component lines. In calculation mode it also sums amounts
 * per plan date and in total, and keeps one report line per plan line. Printing only reads what
 * the constructor built, so all the maps are complete before getReportData runs.
 */
package si.quasara.blagajna.inventory.gui.mealplanner;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRGroup;
import net.sf.jasperreports.engine.JRRewindableDataSource;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.util.JRLoader;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Quantity;
import si.quasara.blagajna.common.gui.DeleteAction;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.common.report.AbstractReportData;
import si.quasara.blagajna.common.report.ReportData;
import si.quasara.blagajna.inventory.data.MealPlan;
import si.quasara.blagajna.inventory.data.MealPlanLine;
import si.quasara.blagajna.inventory.data.MealPlannerComponentLine;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.dao.ProductTypeDAO;
import si.quasara.blagajna.product.data.InventoryKeepingMethod;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.statistics.StatisticsUtils;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.StringUtils;

public class MealPlannerComponentsTable extends JTableAndEditForm<MealPlanConsumptionLineEditForm, MealPlannerComponentLine> {
    /**
     * Picks the mode: consumption (stored lines, the default report plus extra header parameters)
     * or calculation (daily and total sums, report data built by hand).
     */
    private boolean isConsumptionForm;
    /**
     * Maps a package product type id to its basic component amounts. It is loaded once from the
     * session and handed to each plan line's calculateBasicComponents.
     */
    private Map<Long, Map<Long, BigDecimal>> packageTypeComponentsMap;
    /**
     * All product types by id. Used for the metric of new rows and for the names and metrics in
     * the report's component sub data sources.
     */
    private Map<Long, ProductType> productTypesMap = new HashMap<Long, ProductType>();
    /**
     * For each plan date, the summed component amounts of every plan line on that date. Filled
     * only in calculation mode; it feeds the daily sum data source and the isMultiday parameter.
     */
    private Map<Date, Map<Long, BigDecimal>> dailyBasicComponents = new HashMap<Date, Map<Long, BigDecimal>>();
    /**
     * The sum of each component over all plans and dates. Filled only in calculation mode.
     */
    private Map<Long, BigDecimal> totalBasicComponents = new HashMap<Long, BigDecimal>();
    /**
     * One entry per meal plan line, tagged with its plan's date. In calculation mode it is sorted
     * by date and then by product type name before printing.
     */
    private List<MealPlannerReportLine> reportLines = new ArrayList<MealPlannerReportLine>();
    /**
     * The first plan decides the edit flags, what getMealPlan returns and the consumption report
     * header.
     */
    private List<MealPlan> mealPlans;
    /**
     * Set by handlePrint from the user's answer and read later, when getReport sets the group page
     * breaks.
     */
    private boolean printOnSeparatePages;

    /**
     * Wraps the single plan in a one-element immutable list.
     */
    public MealPlannerComponentsTable(Session session, MealPlan mealPlan, boolean isConsumptionTable) {
        this(session, Collections.singletonList(mealPlan), isConsumptionTable);
    }

    /**
     * In consumption mode the list must not be empty, since the super call reads the closed state
     * of its first plan. Three of the base constructor flags are true only for a consumption table
     * whose first plan is open.
     */
    public MealPlannerComponentsTable(Session session, List<MealPlan> mealPlans, boolean isConsumptionTable) {
        super(isConsumptionTable ? I18n.i18n("MealPlannerComponentsTable.ConsumptionTitle", "Meal planner consumption lines") : I18n.i18n("MealPlannerComponentsTable.CalculationTitle", "Meal planner calculation lines"),
                new JSuperTable(getTableColumnProviders(isConsumptionTable)), isConsumptionTable && !mealPlans.get(0).isClosed(), false, isConsumptionTable && !mealPlans.get(0).isClosed(), isConsumptionTable && !mealPlans.get(0).isClosed());
        isConsumptionForm = isConsumptionTable;
        HibernateUtils.registerSession(this, session);
        this.mealPlans = mealPlans;
        packageTypeComponentsMap = StatisticsUtils.getPackageTypeComponentsMap(session);
        List<ProductType> productTypes = ProductTypeDAO.getInstance(session).findAll();
        for (ProductType pt : productTypes) {
            productTypesMap.put(pt.getId(), pt);
        }
        // Row map keyed by component product id and shared across all plans. If one line needs 2
        // of a component and another needs 3, they become a single row with amount 5.
        Map<Long, MealPlannerComponentLine> componentLines = new HashMap<Long, MealPlannerComponentLine>();
        for (MealPlan plan : mealPlans) {
            Date date = plan.getDate();
            // Holds the ids of this plan's stored component lines; each id is removed as soon as a
            // plan line yields that component.
            Set<Long> persistantComponentProductIds = new HashSet<Long>();
            if (isConsumptionTable) {
                // Stored lines are put into the row map first, so later amounts go through
                // addAmount on them rather than creating new rows. A stored line that no plan line
                // reaches is never marked undeletable here.
                for (MealPlannerComponentLine line : MealPlannerComponentLine.findAll(session, plan)) {
                    Long componentProductId = line.getProductType().getId();
                    persistantComponentProductIds.add(componentProductId);
                    componentLines.put(componentProductId, line);
                }
            }
            for (MealPlanLine planLine : plan.getLines()) {
                ProductType productType = planLine.getProductType();
                Long productTypeId = productType.getId();
                Quantity quantity = planLine.getQuantity();
                Map<Long, BigDecimal> basicComponents;
                //a product kept in inventory by its own type is its own quasi basic component
                if (productType.getInventoryKeepingMethod().equals(InventoryKeepingMethod.INVENTORY_BY_PRODUCT_TYPE)) {
                    // The map holds the line's own amount under its own id: 4 units of such a
                    // product give {id: 4}. It is stored on the line so the report line below can
                    // copy it.
                    basicComponents = new HashMap<Long, BigDecimal>();
                    basicComponents.put(productTypeId, quantity.getAmount());
                    planLine.setBasicComponents(basicComponents);
                } else {
                    basicComponents = planLine.calculateBasicComponents(packageTypeComponentsMap);
                }
                // Must come after the components are set, because the report line's constructor
                // copies the line's basic components.
                reportLines.add(new MealPlannerReportLine(planLine, date));
                for (Map.Entry<Long, BigDecimal> basicEntry : basicComponents.entrySet()) {
                    Long productId = basicEntry.getKey();
                    BigDecimal amount = basicEntry.getValue();
                    persistantComponentProductIds.remove(productId);
                    if (componentLines.containsKey(productId)) {
                        MealPlannerComponentLine line = componentLines.get(productId);
                        line.addAmount(amount);
                        // Rows fed by a plan line are marked undeletable, which the delete action
                        // checks.
                        line.setCanBeDeleted(false);
                    } else {
                        // The component id must be present in productTypesMap, otherwise pt is
                        // null and getMetric fails. A new row belongs to the plan being processed,
                        // which is the first plan in which that component appears.
                        ProductType pt = productTypesMap.get(productId);
                        MealPlannerComponentLine line = new MealPlannerComponentLine(pt, new Quantity(amount, pt.getMetric()), plan);
                        line.setCanBeDeleted(false);
                        componentLines.put(productId, line);
                    }
                    // Calculation mode also adds the amount to its date's map and to the grand
                    // total. Two plans on the same date that each need 2 of a component give 4 for
                    // that date.
                    if (!isConsumptionTable) {
                        // Dates are map keys, so plans share a daily map only when their Date
                        // values are equal to the millisecond.
                        if (dailyBasicComponents.containsKey(date)) {
                            Map<Long, BigDecimal> basicComponentsForDate = dailyBasicComponents.get(date);
                            if (basicComponentsForDate.containsKey(productId)) {
                                basicComponentsForDate.put(productId, basicComponentsForDate.get(productId).add(amount));
                            } else {
                                basicComponentsForDate.put(productId, amount);
                            }
                        } else {
                            Map<Long, BigDecimal> map = new HashMap<Long, BigDecimal>();
                            map.put(productId, amount);
                            dailyBasicComponents.put(date, map);
                        }
                        if (totalBasicComponents.containsKey(productId)) {
                            totalBasicComponents.put(productId, totalBasicComponents.get(productId).add(amount));
                        } else {
                            totalBasicComponents.put(productId, amount);
                        }
                    }
                }
            }
        }
        // Only calculation lines are sorted, by date and then by product type name through
        // MealPlannerReportLine.compareTo.
        if (isConsumptionTable) {
            setReportFilename("/si/quasara/blagajna/inventory/report/MealPlannerConsumptionReport.jasper");
        } else {
            setReportFilename("/si/quasara/blagajna/inventory/report/MealPlannerReport.jasper");
            Collections.sort(reportLines);
        }
        // Rows come from HashMap values, so the table order does not follow plan or line order.
        updateTable(new ArrayList<MealPlannerComponentLine>(componentLines.values()));
    }

    public MealPlan getMealPlan() {
        return mealPlans.get(0);
    }


    @Override
    protected DeleteAction createDeleteAction() {
        // Delete is enabled only when a row is selected, that row is still marked deletable and
        // the base condition also holds.
        return new DeleteAction(this) {
            @Override
            protected boolean shouldBeEnabled(JSuperTable table) {
                return MealPlannerComponentsTable.this.getSelectedData() != null && MealPlannerComponentsTable.this.getSelectedData().isCanBeDeleted() && super.shouldBeEnabled(table);
            }
        };
    }

    /**
     * In calculation mode, asks before printing whether each group should start on a new page. Any
     * answer other than YES, closing the dialog included, means no page breaks.
     */
    @Override
    protected void handlePrint() {
        if (!isConsumptionForm) {
            MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(MealPlannerComponentsTable.this, I18n.i18n("MealPlannerComponentsTable.ConfirmPrintOnSeparatePages", "Print every meal on separate page?"),
                    I18n.i18n("MealPlannerComponentsTable.ConfirmPrintOnSepararePagesTitle", "Print on separate pages"), MgOptionPane.OptionType.YES_NO_OPTION);
            printOnSeparatePages = (answer == MgOptionPaneAnswer.YES);
        }
        super.handlePrint();
    }

    @Override
    protected ReportData getReportData() {
        // Consumption mode puts the header values into the map from getReportParameterMap before
        // delegating to the base report data.
        if (isConsumptionForm) {
            Set<String> orgUnits = new HashSet<String>();
            MealPlan plan = getMealPlan();
            for (Party orgUnit : plan.getOrganizationUnits()) {
                orgUnits.add(orgUnit.getName());
            }
            Map<String, Object> reportParameters = getReportParameterMap();
            // Names are collected in a set, so an org unit listed twice is printed once, one name
            // per line.
            reportParameters.put("orgUnitsList", StringUtils.build(orgUnits, "\n"));
            reportParameters.put("inventory", plan.getInventory().getName());
            reportParameters.put("date", plan.getDate());
            reportParameters.put("printDate", new Date());
            return super.getReportData();
        } else {
            // Calculation mode assembles the report by hand: group page breaks, parameters with a
            // sub report, and a data source over reportLines.
            return new AbstractReportData(getReportFilename(), I18n.i18n("MealPlannerCalculationForm.MealPlanPrint", "Meal plan print")) {
                // Created once per report data object and shared by every data source that
                // getDataSource returns, so the report lines are walked only once.
                Iterator<MealPlannerReportLine> reportIterator = reportLines.iterator();


                @Override
                public JasperReport getReport() throws JRException {
                    JasperReport report = super.getReport();
                    // Only the basicComponents and byDate groups get the page break flag. It is
                    // set again on every call, so it follows the latest answer.
                    for (JRGroup group : report.getGroups()) {
                        if ("basicComponents".equals(group.getName()) || "byDate".equals(group.getName())) {
                            group.setStartNewPage(printOnSeparatePages);
                        }
                    }
                    return report;
                }

                @Override
                public Map<String, Object> getParameters() {
                    Map<String, Object> parameters = new HashMap<String, Object>();
                    try {
                        // The sub report is loaded from the classpath and localized on each call.
                        // Because getParameters cannot throw a checked exception, a JRException is
                        // rethrown as a RuntimeException.
                        JasperReport basicComponentsSubReport = (JasperReport) JRLoader.loadObject(getClass().getResourceAsStream("/si/quasara/blagajna/inventory/report/MealPlannerBasicComponentsSubreport.jasper"));
                        I18n.i18n(basicComponentsSubReport);
                        parameters.put("basicComponentsSubReport", basicComponentsSubReport);
                        Set<String> orgUnits = new HashSet<String>();
                        Set<String> inventories = new HashSet<String>();
                        for (MealPlan plan : mealPlans) {
                            for (Party orgUnit : plan.getOrganizationUnits()) {
                                orgUnits.add(orgUnit.getName());
                            }
                            inventories.add(plan.getInventory().getName());
                        }
                        // Uses the singular label only when exactly one plan is printed.
                        parameters.put("sumLabel", mealPlans.size() == 1 ? I18n.i18n("MealPlannerReport.SumLabel", "Total for meal plan:") : I18n.i18n("MealPlannerReport.SumLabelPlural", "Total for selected meal plans:"));
                        parameters.put("orgUnitsList", StringUtils.build(orgUnits, "\n"));
                        parameters.put("inventories", StringUtils.build(inventories, "\n"));
                        // True unless exactly one date has components: plans on two dates give 2
                        // keys, and plans that yield no components give 0 keys.
                        parameters.put("isMultiday", dailyBasicComponents.keySet().size() != 1);
                    } catch (JRException e) {
                        throw new RuntimeException(e);
                    }
                    return parameters;
                }

                @Override
                public JRDataSource getDataSource() {
                    // Each next() advances the shared iterator, and getFieldValue answers from the
                    // line it has reached.
                    return new JRDataSource() {
                        MealPlannerReportLine currentLine;

                        @Override
                        public boolean next() throws JRException {
                            if (reportIterator.hasNext()) {
                                currentLine = reportIterator.next();
                                return true;
                            }
                            return false;
                        }

                        @Override
                        public Object getFieldValue(final JRField jrField) throws JRException {
                            Date date = currentLine.getDate();
                            // A field name starting with basicComponents gets a nested data source
                            // over the line's own components or its date's sums. Any other such
                            // name gets the overall totals.
                            if (jrField.getName().startsWith("basicComponents")) {
                                final Map<Long, BigDecimal> basicComponentsMap;
                                if ("basicComponentsDataSource".equals(jrField.getName())) {
                                    basicComponentsMap = currentLine.getBasicComponents();
                                } else if ("basicComponentsDailySumDataSource".equals(jrField.getName())) {
                                    basicComponentsMap = dailyBasicComponents.get(date);
                                } else {
                                    basicComponentsMap = totalBasicComponents;
                                }
                                // Rewindable so the report can walk the same components again:
                                // moveFirst starts a new iterator over the same map's keys.
                                return new JRRewindableDataSource() {
                                    private Iterator<Long> myiterator = basicComponentsMap.keySet().iterator();
                                    private Long productTypeId;

                                    @Override
                                    public boolean next() throws JRException {
                                        if (!myiterator.hasNext()) {
                                            return false;
                                        }
                                        productTypeId = myiterator.next();
                                        return true;
                                    }

                                    @Override
                                    public Object getFieldValue(JRField jrField) throws JRException {
                                        // The product type is looked up before the field name is
                                        // checked; only the name and quantity fields dereference
                                        // it.
                                        ProductType pt = productTypesMap.get(productTypeId);
                                        if ("productTypeId".equals(jrField.getName())) {
                                            return productTypeId;
                                        } else if ("productTypeName".equals(jrField.getName())) {
                                            return pt.getName();
                                        } else if ("quantity".equals(jrField.getName())) {
                                            return new Quantity(basicComponentsMap.get(productTypeId), pt.getMetric());
                                        }
                                        return null;
                                    }

                                    @Override
                                    public void moveFirst() throws JRException {
                                        myiterator = basicComponentsMap.keySet().iterator();
                                    }
                                };
                            }
                            if ("productTypeId".equals(jrField.getName())) {
                                return currentLine.getProductType().getId();
                            } else if ("productType".equals(jrField.getName())) {
                                return currentLine.getProductType().getName();
                            } else if ("quantity".equals(jrField.getName())) {
                                // The amount is paired with the product type's metric, not with
                                // the unit of the line's stored quantity.
                                return new Quantity(currentLine.getQuantity().getAmount(), currentLine.getProductType().getMetric());
                            } else if ("date".equals(jrField.getName())) {
                                return date;
                            }
                            // Field names not handled here yield null.
                            return null;
                        }
                    };
                }
            };
        }
    }

    /**
     * Listeners go into the component's Swing listener list, which fireActionPerformed reads.
     */
    @Override
    public void addActionListener(ActionListener actionListener) {
        listenerList.add(ActionListener.class, actionListener);
    }

    @Override
    public void removeActionListener(ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }

    @Override
    protected void fireActionPerformed(String actionCommand) {
        // A single event, with this table as its source, goes to every registered listener.
        ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
        for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
            actionListener.actionPerformed(actionEvent);
        }
    }

    @Override
    protected MealPlanConsumptionLineEditForm createEditForm() {
        return new MealPlanConsumptionLineEditForm(this);
    }

    /**
     * Consumption mode adds the consumed and description columns. In calculation mode the last two
     * entries of the returned list are null.
     */
    private static List<? extends TableColumnProvider> getTableColumnProviders(boolean isConsumptionForm) {
        PropertyPathTableColumnProvider consumptionColumnProvider = null;
        PropertyPathTableColumnProvider consumptionDescriptionColumnProvider = null;
        if (isConsumptionForm) {
            consumptionColumnProvider = new PropertyPathTableColumnProvider("consumed", I18n.i18n("MealPlannerComponentsTable.consumedQuantity", "Consumed quantity"), String.class, "consumed");
            consumptionDescriptionColumnProvider = new PropertyPathTableColumnProvider("description", I18n.i18n("MealPlannerComponentsTable.description", "Description"), String.class, "description");
        }
        return Arrays.asList(new PropertyPathTableColumnProvider("productTypeName", I18n.i18n("MealPlannerComponentsTable.productTypeName", "Basic product type"), String.class, "productType.name"),
                new PropertyPathTableColumnProvider("quantity", I18n.i18n("MealPlannerComponentsTable.quantity", "Quantity"), String.class, "quantity"), consumptionColumnProvider, consumptionDescriptionColumnProvider);
    }
}
