package si.quasara.blagajna.order.gui.edit;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSeparator;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.AdvantikModelConstants;
import si.quasara.blagajna.common.gui.JFilter;
import si.quasara.blagajna.common.gui.OrganizationUnitComboBox;
import si.quasara.blagajna.order.data.NewSalesOrderType;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.OrderStatus;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.order.gui.selectors.JPartyField;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.date.JDateIntervalTimeHideableChooser;
import si.quasara.common.gui.mgwidget.MgEnumComboBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.hibernate.util.HqlUtils;
import si.quasara.common.util.StringUtils;

public abstract class OrderFilterForm extends JFilter<OrderSummary>{

	private static final Logger LOG = Logger.getLogger(OrderFilterForm.class);
	
	private JPanel mainPanel;
	private MgTextField queryTextField;
	private JPanel advancedFilterPanel;
	protected JDateIntervalTimeHideableChooser dateIntervalChooser;
	protected MgLabel intervalLabel;
	private OrganizationUnitComboBox orgUnitComboBox;
	private JPanel filterButtonsPanel;
	private MgEnumComboBox<OrderStatus> statusComboBox;
	private MgEnumComboBox<NewSalesOrderType> salesOrderTypeComboBox;
	private JPartyField purchaserField;

	public OrderFilterForm() {
		super(AdvantikModelConstants.MAX_QUERY_RESULTS);
		$$$setupUI$$$();
		add(mainPanel);
		initFilter(filterButtonsPanel, getAdvancedFilterPanel());
		
		statusComboBox.setNullOptionVisible(true);
		statusComboBox.setEnumClass(OrderStatus.class);
		
		salesOrderTypeComboBox.setVisible(false);
		purchaserField.setVisible(false);

		orgUnitComboBox.setNullElementEnabled(true);
		orgUnitComboBox.setNullMeansAll(true);
		orgUnitComboBox.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				setSelectedOrgUnitOnDateIntervalField();
			}
		});
		setSelectedOrgUnitOnDateIntervalField();
		
		dateIntervalChooser.setStorageKey("OrderFilterForm." + getOrderClass().getSimpleName());
	}
	
	protected JPanel getAdvancedFilterPanel() {
		return advancedFilterPanel;
	}

	public MgEnumComboBox<NewSalesOrderType> getSalesOrderTypeComboBox() {
		return salesOrderTypeComboBox;
	}

	protected MgEnumComboBox<OrderStatus> getStatusComboBox() {
		return statusComboBox;
	}

	public JPartyField getPurchaserField() {
		return purchaserField;
	}

	private void setSelectedOrgUnitOnDateIntervalField() {
		dateIntervalChooser.setOrganizationUnit(getSelectedOrganizationUnit());
	}

	@Override
	public String getDescription() {
		StringBuilder sbuf = new StringBuilder();
		if (getDateInterval() != null) {
		}
		return sbuf.toString();
	}
	
	@Override
	public Collection<? extends OrderSummary> getList(Session session, Integer maxResults) {
		Map<Long,OrderSummary> orderSummaries = new TreeMap<>();
		findOrders(session, orderSummaries, maxResults);
		if (!orderSummaries.isEmpty()) {
			readAdditionalData(session, orderSummaries);
		}
		return new ArrayList<>(orderSummaries.values());
	}

	protected void readAdditionalData(Session session, Map<Long, OrderSummary> orderSummaries) {
		readCancellationReasons(session, orderSummaries);
		readDocumentNumbers(session, orderSummaries);
	}

	protected abstract void readDocumentNumbers(Session session, Map<Long, OrderSummary> orderSummaries);

	private void findOrders(Session session, Map<Long, OrderSummary> orderSummaries, Integer maxResults) {
		String commonConditions = createCommonConditions();
		String additionalConditions = createAdditionalConditions();
		String queryString =
				  createSelectStatement() + "\n"
				+ "FROM " + getOrderClass().getSimpleName() + " o\n"
				+ createPartySummaryJoins() + " "
				+ createGroupOrderJoin() + " "
				+ createAdditionalJoins()
				+ " LEFT JOIN o.salesChannel sc\n"
				+ "WHERE 1=1\n"
				+ (commonConditions.isEmpty() ? "" : "AND " + commonConditions + "\n")
				+ (isSearchStringEmpty() ? "" : "AND (" + StringUtils.build(createSearchStringConditions(), "\n OR ") + ")\n")
				+ (additionalConditions.isEmpty() ? "" : "AND " + additionalConditions + "\n");
		LOG.debug("queryString = " + queryString);
		Query query = session.createQuery(queryString);
		if (!isSearchStringEmpty()) {
			query.setString("searchString", getSearchString());
		}
		setCommonConditionParameters(query);
		executeOrderSummaryHql(query, orderSummaries, maxResults);
	}

	/**
	 * Returns additional conditions to be appended to the where clause in HQL.
	 * 
	 * @return A string containing part of the where clause in HQL. The string can consist of many 
	 * conditions combined with AND and OR keywords. Do not include "WHERE" keyword or surround with 
	 * parenthesis. The returned string can be empty, but not null. 
	 */
	protected String createAdditionalConditions() {
		return "";
	}
	
	/**
	 * Returns additional joins to be appended to the joins in HQL.
	 * 
	 * @return A string containing part of the joins in HQL. 
	 */
	protected String createAdditionalJoins() {
		return "";
	}

	protected abstract String createGroupOrderJoin();

	public static String createPartySummaryJoins() {
		String joins = "";
		for (String partySummary : Order.PARTY_SUMMARY_FIELDS) {
			joins += " LEFT JOIN o." + partySummary + " " + partySummary + "\n";
		}
		joins += "LEFT JOIN purchaser.party p \n";
		return joins;
	}

	protected List<String> createSearchStringConditions() {
		List<String> list = new ArrayList<>();
		list.add(createSearchCondition("o.number"));
		list.addAll(createDocumentNumbersSearchConditions());
		if (DocumentNumber.isValidDocumentNumberWithoutSuffix(getActualSearchString())) {
			LOG.info("Searching only by document number.");
		} else {
			LOG.info("Searching by all fields.");
			list.add(createSearchCondition("o.deliveryReceiver.comment"));
			list.add(createSearchCondition("o.id || ''"));
			list.add(createSearchCondition("sc.name"));
			list.add(createSearchCondition("o.termsAndConditions"));
			list.add(createSearchCondition("o.comment"));
			list.add(createSearchCondition("p.description"));
			for (String partySummaryField : Order.PARTY_SUMMARY_FIELDS) {
				list.add(createSearchCondition("o." + partySummaryField + ".name"));
				list.add(createSearchCondition("o." + partySummaryField + ".geographicAddress.addressLine"));
				list.add(createSearchCondition("o." + partySummaryField + ".geographicAddress.post.city"));
				list.add(createSearchCondition("o." + partySummaryField + ".geographicAddress.state"));
			}
		}
		return list;
	}

	protected String createSearchCondition(String hqlField) {
		return "lower(" + hqlField + ") LIKE :searchString";
	}

	protected String createCommonConditions() {
		return StringUtils.build(" AND ", 
				DateTimeInterval.Hql.createDateIntervalCondition("", getDateInterval(), "o.createdTimestamp"),
				getSelectedOrganizationUnit() == null ? null : organizationUnitFieldName() + " = :organizationUnit",
				getSelectedStatuses().isEmpty() ? "" : "o.status IN (:statusSet)",
				getSelectedNewSalesOrderTypes().isEmpty() ? "" : "o.salesOrderType IN (:newSalesOrderTypesSet)",
				getMode() != FilterMode.ADVANCED || !purchaserField.isPartySelected() ? "" :
					"o.purchaserParty=:purchaser",
				getOrderClass() == SalesOrder.class ? "(o.salesOrderType <> 'CONSUMPTION' OR o.inventoryRevision IS NULL)" : ""
				);
	}

	protected abstract String organizationUnitFieldName();

	protected String createSelectStatement() {
		return "SELECT DISTINCT new si.quasara.blagajna.order.gui.edit." + getOrderClass().getSimpleName() + "Summary(" +
				"o.id, " + 
				"o.number, " +
				orderTypeFieldName() + ", " + 
				"o.status, " + 
				"o.termsAndConditions, " +
				"o.vendor.name, " +
				"o.salesAgent.name, " + 
				"o.paymentReceiver.name, " +
				"o.orderInitiator.name, " +
				"purchaser.name, " +
				"o.deliveryReceiver.name, " + 
				"o.createdTimestamp, " + 
				"sc.name, " +
				"o.comment, " +
				"o.description, " +
				"o.grossTotal, o.netTotal, o.paidTotalAmount";
	}

	protected abstract String orderTypeFieldName();

	protected abstract List<String> createDocumentNumbersSearchConditions();

	private void readCancellationReasons(Session session, Map<Long, OrderSummary> orderSummaries) {
		for (HqlUtils.IdChunk orderIds : HqlUtils.splitIntoChunks(orderSummaries.keySet())) {
			Query query = session.createQuery("SELECT o.id, ce.reason FROM CancelEvent ce JOIN ce.order o WHERE o.id IN " +
					HqlUtils.buildInClause(orderIds));
			for (Object[] row : (List<Object[]>) query.list()) {
				OrderSummary orderSummary = orderSummaries.get(row[0]);
				if (orderSummary != null) {
					orderSummary.setCancelReason((String) row[1]);
				}
			}
		}
	}

	protected void setCommonConditionParameters(Query query) {
		DateTimeInterval.Hql.setQueryParameters(query, getDateInterval());
		Party organizationUnit = getSelectedOrganizationUnit();
		if (organizationUnit != null) {
			query.setParameter("organizationUnit", organizationUnit);
		}
		if (!getSelectedStatuses().isEmpty()) {
			query.setParameterList("statusSet", getSelectedStatuses());
		}
		if (!getSelectedNewSalesOrderTypes().isEmpty()) {
			query.setParameterList("newSalesOrderTypesSet", getSelectedNewSalesOrderTypes());
		}
		if (getMode() == FilterMode.ADVANCED && purchaserField.isPartySelected()) {
			query.setParameter("purchaser", purchaserField.getParty());
		}
	}

	private Party getSelectedOrganizationUnit() {
		return orgUnitComboBox.getItemCount() == 1 ? null : orgUnitComboBox.getOrganizationUnit();
	}

	protected void executeOrderSummaryHql(Query query, Map<Long, OrderSummary> orderSummaries, Integer maxResults) {
		if (maxResults != null) {
			query.setMaxResults(maxResults - orderSummaries.size());
		}
		for (OrderSummary orderSummary : (List<OrderSummary>) query.list()) {
			if (!orderSummaries.containsKey(orderSummary.getId())) {	// only new ones
				orderSummaries.put(orderSummary.getId(), orderSummary);
			}
		}
	}

	public DateTimeInterval getDateInterval() {
		return dateIntervalChooser.getDateTimeInterval();
	}

	public String getSearchString() {
		return "%" + getActualSearchString() + "%";
	}
	
	private String getActualSearchString() {
		return queryTextField.getText().toLowerCase();
	}

	private boolean isSearchStringEmpty() {
		return getSearchString().replace("%", "").trim().isEmpty();
	}

	private Set<OrderStatus> getSelectedStatuses() {
		OrderStatus selectedStatus = statusComboBox.getSelectedItem();
		return selectedStatus == null ? Collections.<OrderStatus>emptySet() : Collections.singleton(selectedStatus);
	}

	private Set<NewSalesOrderType> getSelectedNewSalesOrderTypes() {
		NewSalesOrderType newSalesOrderType = salesOrderTypeComboBox.getSelectedItem();
		return newSalesOrderType == null ? Collections.<NewSalesOrderType>emptySet() : Collections.singleton(newSalesOrderType);
	}

	protected abstract Class<? extends Order> getOrderClass();

	/**
	 * Method generated by IntelliJ IDEA GUI Designer
	 * >>> IMPORTANT!! <<<
	 * DO NOT edit this method OR call it in your code!
	 *
	 * @noinspection ALL
	 */
	private void $$$setupUI$$$() {
		mainPanel = new JPanel();
		mainPanel.setLayout(new GridLayoutManager(2, 5, new Insets(0, 0, 0, 0), -1, -1));
		final MgLabel queryLabel = new MgLabel();
		queryLabel.setText("Query");
		queryLabel.setZz_i18n("OrderFilterForm.QueryLabel");
		mainPanel.add(queryLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		advancedFilterPanel = new JPanel();
		advancedFilterPanel.setLayout(new GridLayoutManager(5, 3, new Insets(0, 0, 0, 0), -1, -1));
		mainPanel.add(advancedFilterPanel, new GridConstraints(1, 0, 1, 5, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
		final MgLabel orgUnitLabel = new MgLabel();
		orgUnitLabel.setText("Org. unit:");
		orgUnitLabel.setZz_i18n("OrderFilterForm.PurchaseVendorFormLabel");
		advancedFilterPanel.add(orgUnitLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		orgUnitComboBox = new OrganizationUnitComboBox();
		advancedFilterPanel.add(orgUnitComboBox, new GridConstraints(1, 1, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final MgLabel statusLabel = new MgLabel();
		statusLabel.setText("Status:");
		statusLabel.setZz_i18n("OrderFilterForm.StatusLabel");
		advancedFilterPanel.add(statusLabel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		statusComboBox = new MgEnumComboBox<>();
		advancedFilterPanel.add(statusComboBox, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final MgLabel salesOrderTypeLabel = new MgLabel();
		salesOrderTypeLabel.setText("Sales order type:");
		salesOrderTypeLabel.setZz_i18n("OrderFilterForm.SalesOrderTypeLabel");
		advancedFilterPanel.add(salesOrderTypeLabel, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		salesOrderTypeComboBox = new MgEnumComboBox<>();
		advancedFilterPanel.add(salesOrderTypeComboBox, new GridConstraints(3, 1, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		purchaserField = new JPartyField();
		purchaserField.setSpecialOptionsEnabled(false);
		advancedFilterPanel.add(purchaserField, new GridConstraints(4, 1, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
		final MgLabel purchaserLabel = new MgLabel();
		purchaserLabel.setText("Purchaser:");
		purchaserLabel.setZz_i18n("DocumentFilterForm.PurchaserLabel");
		advancedFilterPanel.add(purchaserLabel, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final JSeparator separator1 = new JSeparator();
		advancedFilterPanel.add(separator1, new GridConstraints(0, 0, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final Spacer spacer1 = new Spacer();
		advancedFilterPanel.add(spacer1, new GridConstraints(2, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
		filterButtonsPanel = new JPanel();
		filterButtonsPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
		mainPanel.add(filterButtonsPanel, new GridConstraints(0, 4, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		queryTextField = new MgTextField();
		queryTextField.setColumns(40);
		queryTextField.setMaxLength(0);
		mainPanel.add(queryTextField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		intervalLabel = new MgLabel();
		intervalLabel.setText("Interval:");
		intervalLabel.setZz_i18n("OrderFilterForm.IntervalLabel");
		mainPanel.add(intervalLabel, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		dateIntervalChooser = new JDateIntervalTimeHideableChooser();
		mainPanel.add(dateIntervalChooser, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		orgUnitLabel.setLabelFor(orgUnitComboBox);
		statusLabel.setLabelFor(statusComboBox);
		salesOrderTypeLabel.setLabelFor(salesOrderTypeComboBox);
		purchaserLabel.setLabelFor(purchaserField);
	}

	/**
	 * @noinspection ALL
	 */
	public JComponent $$$getRootComponent$$$() {
		return mainPanel;
	}

}
