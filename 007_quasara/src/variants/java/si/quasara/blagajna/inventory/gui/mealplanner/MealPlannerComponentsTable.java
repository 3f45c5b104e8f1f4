/*
 * Builds and shows the basic-component lines of one or more meal plans in either a consumption
 * mode or a calculation mode, and prints them through JasperReports. The constructor does the main
 * work: it expands each plan line into basic product amounts, merges them into one table line per
 * product id, and fills the maps and report lines that printing later reads. In consumption mode
 * the superclass edit flags are on only while the first plan is open, and saved lines are merged
 * in; in calculation mode per-day and total sums are collected. handlePrint records the page-break
 * choice before delegating, and getReportData then supplies either the superclass data or a custom
 * data source whose fields open nested sources over the component maps.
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
import java.util.SortedMap;
import java.util.TreeMap;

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

public class MealPlannerComponentsTable extends JTableAndEditForm<MealPlanConsumptionLineEditForm, MealPlannerComponentLine>{
	/**
	 * True in consumption mode; it picks the report file, the data path in getReportData and
	 * whether handlePrint asks about page breaks.
	 */
	private boolean isConsumptionForm;

	/**
	 * Per package type id, its basic product ids and amounts as loaded by StatisticsUtils; used to
	 * expand plan lines that are not kept by product type.
	 */
	private Map<Long, Map<Long, BigDecimal>> packageTypeComponentsMap;
	/**
	 * Every product type keyed by id, so component ids from the maps can be turned back into names
	 * and metrics.
	 */
	private Map<Long, ProductType> productTypesMap = new HashMap<Long, ProductType>();
	/**
	 * Calculation mode only: for each plan date, the summed amount of each basic product id, in
	 * ascending id order.
	 */
	private Map<Date, SortedMap<Long, BigDecimal>> dailyBasicComponents = new HashMap<Date, SortedMap<Long, BigDecimal>>();
	/**
	 * Calculation mode only: the summed amount of each basic product id over all plans.
	 */
	private SortedMap<Long, BigDecimal> totalBasicComponents = new TreeMap<Long, BigDecimal>();
	/**
	 * One entry per plan line of every plan; these are the rows of the calculation report.
	 */
	private List<MealPlannerReportLine> reportLines = new ArrayList<MealPlannerReportLine>();
	private List<MealPlan> mealPlans;
	/**
	 * Answer from the last print dialog, read by getReport to set page breaks on two groups.
	 */
	private boolean printOnSeparatePages;

	/**
	 * Wraps a single plan in a one-element list so both constructors share one path.
	 */
	public MealPlannerComponentsTable(Session session, MealPlan mealPlan, boolean isConsumptionTable) {
		this(session, Collections.singletonList(mealPlan), isConsumptionTable);
	}

	public MealPlannerComponentsTable(Session session, List<MealPlan> mealPlans, boolean isConsumptionTable) {
		// The three flags after the table are true only for a consumption table whose first plan
		// is not closed; the list must not be empty since its first plan is read here.
		super(
				isConsumptionTable ? I18n.i18n("MealPlannerComponentsTable.ConsumptionTitle", "Meal planner consumption lines") :
				   I18n.i18n("MealPlannerComponentsTable.CalculationTitle", "Meal planner calculation lines"),
				new JSuperTable<MealPlannerComponentLine>(getTableColumnProviders(isConsumptionTable)),
				isConsumptionTable && !mealPlans.get(0).isClosed(),
				false,
				isConsumptionTable && !mealPlans.get(0).isClosed(),
				isConsumptionTable && !mealPlans.get(0).isClosed()
		);
		this.isConsumptionForm = isConsumptionTable;
		HibernateUtils.registerSession(this, session);
		this.mealPlans = mealPlans;
		// Loaded before the plan loop because plan lines not kept by product type are expanded
		// against it.
		this.packageTypeComponentsMap = StatisticsUtils.getPackageTypeComponentsMap(session);
		
		//populate productTypes map
		List<ProductType> productTypes = ProductTypeDAO.getInstance(session).findAll();
		for (ProductType pt : productTypes)
			productTypesMap.put(pt.getId(), pt);
		
		// Keyed by basic product id so each product gets one line and the table lists them in
		// ascending id order.
		SortedMap<Long, MealPlannerComponentLine> componentLines = new TreeMap<Long, MealPlannerComponentLine>();
		for (MealPlan plan: mealPlans) {
			Date date = plan.getDate();
			Set<Long> persistentComponentProductIds = new HashSet<Long>();
			// Saved lines go in first so computed amounts for the same product are added onto
			// them; with several plans, a later plan's saved line replaces an earlier one for the
			// same id.
			if (isConsumptionTable)
				for (MealPlannerComponentLine line : MealPlannerComponentLine.findAll(session, plan)) {
					final Long componentProductId = line.getProductType().getId();
					persistentComponentProductIds.add(componentProductId);
					componentLines.put(componentProductId, line);
				}
			for (MealPlanLine planLine : plan.getLines()) {
				ProductType productType = planLine.getProductType();
				Long productTypeId = productType.getId();
				Quantity quantity = planLine.getQuantity();
				Map<Long, BigDecimal> basicComponents;
				// A product kept by product type is its own basic component at the plan line's
				// amount; the map is also stored on the line so the report can read it.
				if (productType.getInventoryKeepingMethod().equals(InventoryKeepingMethod.INVENTORY_BY_PRODUCT_TYPE)) {
					basicComponents = new HashMap<Long, BigDecimal>();
					basicComponents.put(productTypeId, quantity.getAmount());
					planLine.setBasicComponents(basicComponents);
				} else
					basicComponents = planLine.calculateBasicComponents(packageTypeComponentsMap);
				// Every plan line gives one report row, even when it yields no components.
				reportLines.add(new MealPlannerReportLine(planLine, date));
				for (Map.Entry<Long, BigDecimal> basicEntry : basicComponents.entrySet()) {
					final Long productId = basicEntry.getKey();
					final BigDecimal amount = basicEntry.getValue();
					persistentComponentProductIds.remove(productId);
					// Example: two plan lines yielding 2 and 3 of product 7 leave one line for 7
					// holding 5, or a saved line's quantity plus 5; lines reached here are marked
					// as not deletable.
					if (componentLines.containsKey(productId)) {
						MealPlannerComponentLine line = componentLines.get(productId);
						line.addAmount(amount);
						line.setCanBeDeleted(false);
					} else {
						final ProductType pt = productTypesMap.get(productId);
						// New lines take the product type's own metric and belong to the plan
						// being processed.
						MealPlannerComponentLine line = new MealPlannerComponentLine(pt, new Quantity(amount, pt.getMetric()), plan);
						line.setCanBeDeleted(false);
						componentLines.put(productId, line);
					}
					
					// Sums are kept only for the calculation report; in the example above both the
					// plan's date and the total get 5 for product 7.
					if (!isConsumptionTable) {
						if (dailyBasicComponents.containsKey(date)){
							Map<Long, BigDecimal> basicComponentsForDate = dailyBasicComponents.get(date);
							if (basicComponentsForDate.containsKey(productId))
								basicComponentsForDate.put(productId, basicComponentsForDate.get(productId).add(amount));
							else
								basicComponentsForDate.put(productId, amount);
						} else {
							SortedMap<Long, BigDecimal> map = new TreeMap<Long, BigDecimal>();
							map.put(productId, amount);
							dailyBasicComponents.put(date, map);
						}

						if (totalBasicComponents.containsKey(productId))
							totalBasicComponents.put(productId, totalBasicComponents.get(productId).add(amount));
						else
							totalBasicComponents.put(productId, amount);
					}
				}
			}
		}
		// Only the calculation report reads reportLines, so sorting is skipped otherwise.
		if (isConsumptionTable)
			setReportFilename("/si/quasara/blagajna/inventory/report/MealPlannerConsumptionReport.jasper");
		else {
			setReportFilename("/si/quasara/blagajna/inventory/report/MealPlannerReport.jasper");

			//sort report lines by their natural order
			Collections.sort(reportLines);
		}
		// Hands the merged lines to the table in ascending product id order.
		updateTable(new ArrayList<MealPlannerComponentLine>(componentLines.values()));
	}

	/**
	 * Returns the first plan only, even when several were given.
	 */
	public MealPlan getMealPlan() {
		return mealPlans.get(0);
	}

	@Override
	protected DeleteAction createDeleteAction() {
		return new DeleteAction(this) {
			@Override
			protected boolean shouldBeEnabled(JSuperTable table) {
				// Deletion is offered only for a selected line still marked deletable, on top of
				// the superclass's own condition.
				return MealPlannerComponentsTable.this.getSelectedData() != null && MealPlannerComponentsTable.this.getSelectedData().isCanBeDeleted() && super.shouldBeEnabled(table);
			}
		};
	}

	@Override
	protected void handlePrint() {
		// Only the calculation report has groups whose page breaks can be chosen here; the answer
		// is stored in the field that getReport reads.
		if (!isConsumptionForm) {
			MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(this,
					I18n.i18n("MealPlannerComponentsTable.ConfirmPrintOnSeparatePages", "Print every meal on separate page?"),
					I18n.i18n("MealPlannerComponentsTable.ConfirmPrintOnSepararePagesTitle", "Print on separate pages"),
					MgOptionPane.OptionType.YES_NO_OPTION);
			
			// Any answer other than YES gives false.
			printOnSeparatePages = answer == MgOptionPaneAnswer.YES;
		}
			
		super.handlePrint();
	}

	@Override
	protected ReportData getReportData() {
		// Consumption printing describes only the first plan and adds its details to the report
		// parameter map before delegating to the superclass.
		if (isConsumptionForm) {
			Set<String> orgUnits = new HashSet<String>();
			MealPlan plan = getMealPlan();
			for (Party orgUnit :  plan.getOrganizationUnits())
				orgUnits.add(orgUnit.getName());

			Map<String, Object> reportParameters = getReportParameterMap();
			reportParameters.put("orgUnitsList", StringUtils.build(orgUnits, "\n"));
			reportParameters.put("inventory", plan.getInventory().getName());
			reportParameters.put("date", plan.getDate());
			reportParameters.put("printDate", new Date());

			return super.getReportData();
		}

		// Calculation printing builds its own report data over reportLines and the sum maps.
		return new AbstractReportData(getReportFilename(), I18n.i18n("MealPlannerCalculationForm.MealPlanPrint", "Meal plan print")) {
			// Created once per report data object and consumed by next(), so each such object
			// yields the rows a single time.
			Iterator<MealPlannerReportLine> reportIterator = reportLines.iterator();

			@Override
			public JasperReport getReport() throws JRException {
				JasperReport report = super.getReport();

				// Both groups get the same page-break setting from the print dialog.
				for (JRGroup group : report.getGroups()) {
					if ("basicComponents".equals(group.getName()) || "byDate".equals(group.getName()))
						group.setStartNewPage(printOnSeparatePages);
				}
				return report;
			}

			@Override
			public Map<String, Object> getParameters() {
				Map<String, Object> parameters = new HashMap<String, Object>();
				try {
					//pass the localized sub-report as a parameter
					JasperReport basicComponentsSubReport = (JasperReport) JRLoader.loadObject(getClass().getResourceAsStream("/si/quasara/blagajna/inventory/report/MealPlannerBasicComponentsSubreport.jasper"));
					I18n.i18n(basicComponentsSubReport);
					parameters.put("basicComponentsSubReport", basicComponentsSubReport);

					Set<String> orgUnits = new HashSet<String>();
					Set<String> inventories = new HashSet<String>();
					for (MealPlan plan : mealPlans) {
						for (Party orgUnit :  plan.getOrganizationUnits())
							orgUnits.add(orgUnit.getName());
						inventories.add(plan.getInventory().getName());
					}
					// The singular label is used only when exactly one plan is printed.
					parameters.put("sumLabel", mealPlans.size() == 1 ? I18n.i18n("MealPlannerReport.SumLabel", "Total for meal plan:") : I18n.i18n("MealPlannerReport.SumLabelPlural", "Total for selected meal plans:"));
					parameters.put("orgUnitsList", StringUtils.build(orgUnits, "\n"));
					parameters.put("inventories", StringUtils.build(inventories, "\n"));
					// True unless exactly one distinct date had components, so zero dates also
					// count as multiday.
					parameters.put("isMultiday", dailyBasicComponents.keySet().size() != 1);

					return parameters;
				} catch (JRException e) {
					throw new RuntimeException(e);
				}
			}

			@Override
			public JRDataSource getDataSource() {
				return new JRDataSource() {
					MealPlannerReportLine currentLine;

					@Override
					public boolean next() throws JRException {
						// Rows come from the shared iterator in reportLines order.
						if (reportIterator.hasNext()) {
							currentLine = reportIterator.next();
							return true;
						} else
							return false;
					}

					@Override
					public Object getFieldValue(final JRField jrField) throws JRException {
						// The date is read once per call for the daily-sum map and the date field;
						// the plain fields are product id, name and a quantity rebuilt with the
						// product type's metric, and unknown names give null.
						final Date date = currentLine.getDate();
						// Any field whose name starts with basicComponents gets a nested
						// rewindable source: the line's own components copied into a sorted map,
						// its date's daily sums, or for any other such name the overall totals.
						if (jrField.getName().startsWith("basicComponents")) {
							final SortedMap<Long, BigDecimal> basicComponentsMap =
									"basicComponentsDataSource".equals(jrField.getName()) ? new TreeMap<Long, BigDecimal>(currentLine.getBasicComponents()) :
									"basicComponentsDailySumDataSource".equals(jrField.getName()) ? dailyBasicComponents.get(date) :
									totalBasicComponents;
							return new JRRewindableDataSource() {
								// Walks product ids in ascending order since each source map is
								// sorted; moveFirst restarts it so the subreport can be filled
								// again.
								private Iterator<Long> myiterator = basicComponentsMap.keySet().iterator();
								private Long productTypeId;

								@Override
								public boolean next() throws JRException {
									if (myiterator.hasNext()) {
										productTypeId = myiterator.next();
										return true;
									} else
										return false;
								}

								@Override
								public Object getFieldValue(JRField jrField) throws JRException {
									// Nested fields give the id, the product name or a quantity
									// rebuilt with the product type's metric; other names give
									// null.
									ProductType pt = productTypesMap.get(productTypeId);
									if ("productTypeId".equals(jrField.getName()))
										return productTypeId;
									else if ("productTypeName".equals(jrField.getName()))
										return pt.getName();
									else if ("quantity".equals(jrField.getName()))
										return new Quantity(basicComponentsMap.get(productTypeId), pt.getMetric());
									else
										return null;
								}

								@Override
								public void moveFirst() throws JRException {
									myiterator = basicComponentsMap.keySet().iterator();
								}
							};
						}else if ("productTypeId".equals(jrField.getName()))
							return currentLine.getProductType().getId();
						else if ("productType".equals(jrField.getName()))
							return currentLine.getProductType().getName();
						else if ("quantity".equals(jrField.getName()))
							return new Quantity(currentLine.getQuantity().getAmount(), currentLine.getProductType().getMetric());
						else if ("date".equals(jrField.getName()))
							return date;
						else
							return null;
					}
				};
			}
		};
	}

	@Override
	public void addActionListener(ActionListener actionListener) {
		// Listeners are kept in the inherited listenerList under the ActionListener type, which
		// fireActionPerformed reads.
		listenerList.add(ActionListener.class, actionListener);
	}
	@Override
	public void removeActionListener(ActionListener actionListener) {
		listenerList.remove(ActionListener.class, actionListener);
	}

	@Override
	protected void fireActionPerformed(String actionCommand) {
		// One event with this table as source is passed to every registered listener in turn.
		ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
		for (ActionListener actionListener : listenerList.getListeners(ActionListener.class))
			actionListener.actionPerformed(actionEvent);
	}

	@Override
	protected MealPlanConsumptionLineEditForm createEditForm() {
		return new MealPlanConsumptionLineEditForm(this);
	}

	private static List<? extends TableColumnProvider> getTableColumnProviders(boolean isConsumptionForm) {
		PropertyPathTableColumnProvider consumptionColumnProvider = null;
		PropertyPathTableColumnProvider consumptionDescriptionColumnProvider = null;
		// The consumed and description columns exist only in consumption mode; otherwise their
		// slots stay null, so the list always has four entries.
		if (isConsumptionForm) {
			consumptionColumnProvider = new PropertyPathTableColumnProvider("consumed", I18n.i18n("MealPlannerComponentsTable.consumedQuantity", "Consumed quantity"), String.class, "consumed");
			consumptionDescriptionColumnProvider = new PropertyPathTableColumnProvider("description", I18n.i18n("MealPlannerComponentsTable.description", "Description"), String.class, "description");
		}
		return Arrays.asList(
				new PropertyPathTableColumnProvider("productTypeName",I18n.i18n("MealPlannerComponentsTable.productTypeName", "Basic product type"), String.class, "productType.name"),
				new PropertyPathTableColumnProvider("quantity", I18n.i18n("MealPlannerComponentsTable.quantity", "Quantity"), String.class, "quantity"),
				consumptionColumnProvider,
				consumptionDescriptionColumnProvider
		);
	}
}
