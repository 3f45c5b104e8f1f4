package si.quasara.blagajna.party.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.Mediator;
import si.quasara.blagajna.common.Configuration;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.JFilter;
import si.quasara.blagajna.common.gui.OrganizationUnitComboBox;
import si.quasara.blagajna.common.gui.RoleMultiComboBox;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.party.PartyRoleTypeManager;
import si.quasara.blagajna.party.dao.PartyRoleTypeDAO;
import si.quasara.blagajna.party.data.common.Branch;
import si.quasara.blagajna.party.data.common.HardcodedPartyRoleType;
import si.quasara.blagajna.party.data.common.HardcodedPartyRoleType.HardcodedPartyRoleTypeType;
import si.quasara.blagajna.party.data.common.MaintenanceContractFrequency;
import si.quasara.blagajna.party.data.common.MaintenanceContractType;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartyRoleType;
import si.quasara.blagajna.party.data.common.ProgramInUse;
import si.quasara.blagajna.party.data.common.address.Country;
import si.quasara.blagajna.party.data.organization.Organization;
import si.quasara.blagajna.party.data.person.Person;
import si.quasara.blagajna.party.data.person.PersonType;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.date.JDateIntervalChooser;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.mgwidget.MgEnumComboBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.gui.renderer.MgListCellRenderer;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.util.HqlUtils;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.ObjectUtils;

/**
 * GUI for filtering person or organization list.
 */
public class PartyFilterForm<PARTY extends Party> extends AbstractPartyFilter<PARTY> {
	private JPanel mainPanel;
	private JPanel filterButtonsPanel;
	private MgTextField queryTextField;
	private MgComboBox partyRoleComboBox;
	private JPanel advancedFilterPanel;
	private JPanel userAdvancedFilterPanel;
	private OrganizationUnitComboBox organizationUnitComboBox;
	private RoleMultiComboBox userRoleComboBox;
	private MgCheckBox hasValidContractCheckBox;
	private JDateIntervalChooser contractExpirationDateIntervalField;
	private MgEnumComboBox<MaintenanceContractType> contractTypeComboBox;
	private MgEnumComboBox<ProgramInUse> programInUseComboBox;
	private MgEnumComboBox<MaintenanceContractFrequency> contractPaymentFrequencyComboBox;
	private JDateIntervalChooser contractChargingIntervalField;
	private MgEnumComboBox<Branch> branchComboBox;
	private MgCheckBox operatingOnlyCheckBox;
	private JDateIntervalChooser managerReportEnabledDateInterval;
	private MgCheckBox specialtiesCheckBox;
	private MgCheckBox ordermanCheckBox;
	private MgCheckBox connectorCheckBox;
	private MgCheckBox androidCheckBox;
	private MgCheckBox simposLiteCheckBox;

	private JPanel quasaraCustomerAdvancedFilterPanel;
	private MgCheckBox showOnlyThermPaperPotentialsCheckBox;
	private MgCheckBox hasNoValidContractCheckBox;

	private boolean findOrganizations;
	private MgCheckBox deletedAlsoCheckBox;

	public PartyFilterForm(boolean findOrganizations) {
		this(findOrganizations, null);
	}

	public PartyFilterForm(boolean findOrganizations, PartyRoleType partyRoleType) {
		super(5000);
		$$$setupUI$$$();
		add(mainPanel);
		initFilter(filterButtonsPanel, advancedFilterPanel);

		contractChargingIntervalField.setYearEnabled(false); // year is ignored when filtering by invoice date

		partyRoleComboBox.setRenderer(MgListCellRenderer.createNameRenderer(
				I18n.i18n("PartyFilterForm.PartyRoleComboBox.NullText", "< All >")));
		partyRoleComboBox.addItem(null);
		addPartyRoles(findOrganizations);
		partyRoleComboBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				PartyRoleType type = (PartyRoleType) e.getItem();
				setUserFilterPanelVisible(e.getStateChange() == ItemEvent.SELECTED && type != null &&
						type.isHardcodedType(HardcodedPartyRoleTypeType.USER));
				setQuasaraCustomerAdvancedFilterPanelVisible((PartyRoleType) partyRoleComboBox.getSelectedItem());
			}
		});
		setUserFilterPanelVisible(false);
		setQuasaraCustomerAdvancedFilterPanelVisible((PartyRoleType) partyRoleComboBox.getSelectedItem());
		this.findOrganizations = findOrganizations;

		if (partyRoleType != null) {
			partyRoleComboBox.setSelectedItem(partyRoleType);
			partyRoleComboBox.setVisible(false);
		}

		operatingOnlyCheckBox.setVisible(findOrganizations && Mediator.getInstance().isQuasara());
		contractTypeComboBox.setEnumClass(MaintenanceContractType.class);
		programInUseComboBox.addItem(null);
		if (Configuration.getProperty("database.name").startsWith("advantik_quasara_hrvatska")) {
			programInUseComboBox.addItems(ProgramInUse.countryValues(Country.CROATIA));
		} else {
			programInUseComboBox.addItems(ProgramInUse.countryValues(Country.SLOVENIA));
		}

		programInUseComboBox.setRenderer(new MgListCellRenderer<ProgramInUse>());
		branchComboBox.setEnumClass(Branch.class);
		contractPaymentFrequencyComboBox.setEnumClass(MaintenanceContractFrequency.class);
		showOnlyThermPaperPotentialsCheckBox.setText(
				I18n.i18n("PartyFilterForm.BuyingThermalPaperCheckbox", "Show only customers that did not buy thermal paper in last {0} years", 2));

		hasValidContractCheckBox.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				if (hasValidContractCheckBox.isSelected()) {
					hasNoValidContractCheckBox.setSelected(false);
				}
			}
		});
		
		hasNoValidContractCheckBox.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				if (hasNoValidContractCheckBox.isSelected()) {
					hasValidContractCheckBox.setSelected(false);
				}
			}
		});
	}

	/**
	 * Add party roles to filter parties with, skipping disabled consignment roles and, for organizations, users.
	 */
	private void addPartyRoles(boolean findOrganizations) {
		Session session = HibernateUtils.createSession();
		try {
			List<HardcodedPartyRoleType.HardcodedPartyRoleTypeType> filter = new ArrayList<HardcodedPartyRoleTypeType>();
			if (!GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.INWARD_CONSIGNMENT)) {
				filter.add(HardcodedPartyRoleTypeType.CONSIGNER);
			}
			if (!GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.OUTWARD_CONSIGNMENT)) {
				filter.add(HardcodedPartyRoleTypeType.CONSIGNEE);
			}
			if (findOrganizations) {
				filter.add(HardcodedPartyRoleTypeType.USER);
			}
			List<PartyRoleType> roleTypes = PartyRoleTypeDAO.getInstance(session).findFilteredNotDeleted(filter);
			partyRoleComboBox.addItems(roleTypes);
		} finally {
			session.close();
		}
	}

	private void setQuasaraCustomerAdvancedFilterPanelVisible(PartyRoleType partyRoleType) {
		quasaraCustomerAdvancedFilterPanel.setVisible(
				Party.defaultParty().isQuasara() &&
						findOrganizations &&
						partyRoleType != null &&
						partyRoleType.equals(PartyRoleTypeManager.getInstance().getQuasaraStrankaPartyRoleType())
		);
	}

	private void setUserFilterPanelVisible(boolean visible) {
		userAdvancedFilterPanel.setVisible(visible);
	}

	@Override
	protected Collection<? extends PARTY> getList(Session session, Integer maxResults) {
		return (List<PARTY>) findParties(session, maxResults);
	}

	/**
	 * Build HQL query and filter parties with it.
	 * 
	 * @param session used session
	 * @param maxResults max number of retrieved results
	 * @return list of found parties
	 */
	private List<PARTY> findParties(Session session, Integer maxResults) {
		String searchString = queryTextField.getText();
		PartyRoleType partyRoleType = getPartyRoleType();
		List<String> searchFields = new ArrayList<String>(
				Arrays.asList("p.name", "p.description", "p.vatNumber", "pn.number", "pn.searchSafeValue",
						"ead.address", "ri.identifier", "gad.fields.addressLine", "gad.fields.additionalAddressLine",
						"gad.fields.post.zipCode", "gad.fields.post.city", "gad.fields.state", "gad.fields.country"));
		String from;
		if (findOrganizations) {
			searchFields.add("p.code");
			from = "Organization p";
		} else {
			searchFields.add("p.lastName");
			from = "Person p";
		}

		String additionalConditions = "";
		Map<String, Object> additionalParameters = new HashMap<String, Object>();
		// modify query based on selected role type
		if (partyRoleType != null) {
			if (partyRoleType.isHardcodedType(HardcodedPartyRoleTypeType.USER)) {
				searchFields.add("u.username");
				from = "User u JOIN u.party p LEFT JOIN u.roles ur ";
				if (getMode() == JFilter.FilterMode.ADVANCED) {
					// filter based on visible values of the advanced searcher
					Party organizationUnit = organizationUnitComboBox.getOrganizationUnit();
					Set<Long> selectedUserRoleIds = userRoleComboBox.getSelectedIds();
					additionalConditions = 
							(organizationUnit == null ? "" : "AND :organizationUnit IN elements(u.organizationUnits) ") +
							(selectedUserRoleIds.isEmpty() ? "" : "AND ur IN " + HqlUtils.buildInClause(selectedUserRoleIds) + " ");
					if (organizationUnit != null) {
						additionalParameters.put("organizationUnit", organizationUnit);
					}
				}
			} else if (partyRoleType.isHardcodedType(HardcodedPartyRoleTypeType.SUPPLIER)) {
				from = "Supplier s JOIN s.party p";
				additionalConditions += " AND s.deleted = false ";
			} else if (partyRoleType.isHardcodedType(HardcodedPartyRoleTypeType.CUSTOMER)) {
				from = "Customer c JOIN c.party p";
				additionalConditions += " AND c.deleted = false ";
			} else if (partyRoleType.isHardcodedType(HardcodedPartyRoleTypeType.CONSIGNEE)) {
				from = "Consignee c JOIN c.party p";
				additionalConditions += " AND c.deleted = false ";
			} else if (partyRoleType.isHardcodedType(HardcodedPartyRoleTypeType.CONSIGNER)) {
				from = "Consigner c JOIN c.party p";
				additionalConditions += " AND c.deleted = false ";
			}
			else if (partyRoleType.equals(PartyRoleTypeManager.getInstance().getQuasaraStrankaPartyRoleType())) {
				from = "QuasaraCustomer mc JOIN mc.party p";
				additionalConditions += " AND mc.deleted = false ";
			} else {
				from = "PartyRole pr JOIN pr.party p";
				additionalConditions += " AND pr.deleted = false AND pr.type.id = " + partyRoleType.getId();
			}
		}

		// base query, optionally restricted to operating parties
		String queryStr = "SELECT DISTINCT p FROM " + from + 
				" LEFT JOIN FETCH p.geographicAddresses gad " +
				"LEFT JOIN FETCH p.phoneNumbers pn " +
				"LEFT JOIN FETCH p.electronicAddresses ead " +
				"LEFT JOIN FETCH p.registeredIdentifiers ri " +
				"LEFT JOIN FETCH p.roles r " +
				"WHERE p.class = " +
				(findOrganizations ? Organization.class.getSimpleName() : Person.class.getSimpleName()) + " "
				+ (operatingOnlyCheckBox.isSelected() ? "AND p.isOperating = true " : "");
		if (findOrganizations) {
			// customer party role specific filter
			if (partyRoleType != null && partyRoleType.equals(
					PartyRoleTypeManager.getInstance().getQuasaraStrankaPartyRoleType())) {
				additionalConditions += "AND EXISTS (SELECT 1 FROM QuasaraCustomer mc2 ";
				DateTimeInterval contractExpirationDateInterval = (getMode() == JFilter.FilterMode.SIMPLE ?
						getNullDateTimeInterval() :
						contractExpirationDateIntervalField.getDateTimeInterval());
				DateTimeInterval contractChargingInterval = (getMode() == JFilter.FilterMode.SIMPLE ?
						getNullDateTimeInterval() :
						contractChargingIntervalField.getDateTimeInterval());
				MaintenanceContractType selectedContract = contractTypeComboBox.getSelectedItem();

				if (isContractsIncludedInFiltering(contractExpirationDateInterval, contractChargingInterval,
					selectedContract)) {
					additionalConditions += "JOIN mc2.maintenanceContracts contract ";
				}

				additionalConditions += "WHERE mc2 = mc ";

				if (isContractsIncludedInFiltering(contractExpirationDateInterval, contractChargingInterval,
					selectedContract)) {
					additionalConditions += "AND contract.id = mc2.lastContractId ";
				}

				if (specialtiesCheckBox.isSelectedAndEnabled()) {
					additionalConditions += "AND (mc2.numberOfSpecialities > 0) ";
				}
				if (ordermanCheckBox.isSelectedAndEnabled()) {
					additionalConditions += "AND (mc2.numberOfOrdermans > 0) ";
				}
				if (connectorCheckBox.isSelectedAndEnabled()) {
					additionalConditions += "AND (mc2.numberOfConnectorUnits > 0) ";
				}
				if (androidCheckBox.isSelectedAndEnabled()) {
					additionalConditions += "AND (mc2.numberOfAndroidPos > 0) ";
				}
				if (simposLiteCheckBox.isSelectedAndEnabled()) {
					additionalConditions += "AND (mc2.numberOfSimPos > 0) ";
				}

				// Filter "Program in use" 
				ProgramInUse selectedProgram = programInUseComboBox.getSelectedItem();
				if (selectedProgram != null) {
					additionalConditions += "AND (mc2.programInUse = :programInUse) ";
					additionalParameters.put("programInUse", selectedProgram);
				}

				//Filter "Mobilni pregled od"
				Date managerReportFrom = managerReportEnabledDateInterval.getFromDate();
				if (managerReportFrom != null) {
					additionalConditions += "AND (mc2.managerReportEnabledFrom >= :managerReportEnabledFrom) ";
					additionalParameters.put("managerReportEnabledFrom", managerReportFrom);
				}

				//Filter "Mobilni pregled od"
				Date managerReportTo = managerReportEnabledDateInterval.getToDate();
				if (managerReportTo != null) {
					additionalConditions += "AND (mc2.managerReportEnabledTo <= :managerReportEnabledTo) ";
					additionalParameters.put("managerReportEnabledTo", managerReportTo);
				}

				//Filter "Branch"
				Branch selectedBranch = branchComboBox.getSelectedItem();
				if (selectedBranch != null) {
					additionalConditions += "AND (mc2.branch = :branch) ";
					additionalParameters.put("branch", selectedBranch);
				}
				
				//Filter "contractPaymentFrequency"
				MaintenanceContractFrequency maintenanceContractFrequency = contractPaymentFrequencyComboBox.getSelectedItem();
				if (maintenanceContractFrequency != null) {
					additionalConditions += "AND (contract.paymentFrequency = :paymentFrequency) ";
					additionalParameters.put("paymentFrequency", maintenanceContractFrequency);
				}

				// noinspection ConstantConditions
				if (selectedContract != null) {
					additionalConditions += "AND (contract.type = :contractType) ";
					additionalParameters.put("contractType", selectedContract);
				}
				if (hasValidContractCheckBox.isSelected() || hasNoValidContractCheckBox.isSelected()) {
					additionalConditions = setValidContractCondition(additionalConditions, additionalParameters,
							hasValidContractCheckBox.isSelected());
				}
				
				if (showOnlyThermPaperPotentialsCheckBox.isSelected())
					additionalConditions = setThermalPaperPotentialsCondition(additionalConditions, additionalParameters);

				// noinspection ConstantConditions
				if (contractExpirationDateInterval != null && !contractExpirationDateInterval.isAlways()) {
					additionalConditions += " AND (contract.validityDateInterval.toDate BETWEEN :fromDate AND :toDate) ";
					additionalParameters.put("fromDate",
							ObjectUtils.coalesce(contractExpirationDateInterval.getFromDate(), new Date(0)));
					additionalParameters.put("toDate",
							ObjectUtils.coalesce(contractExpirationDateInterval.getToDate(), DateUtils.createDate(4000, 1, 1)));
				}
				// noinspection ConstantConditions
				if (contractChargingInterval != null && !contractChargingInterval.isAlways()) {
					Date fromDate = contractChargingInterval.getFromDate();
					Date toDate = contractChargingInterval.getToDate();

					additionalConditions += " AND (contract.invoiceDate BETWEEN :chargingFromDate AND :chargingToDate) ";
					fromDate = (fromDate != null ? DateUtils.setYear(fromDate, 4000) : new Date(0));
					additionalParameters.put("chargingFromDate", fromDate);
					toDate = (toDate != null ? DateUtils.setYear(toDate, 4000) : DateUtils.createDate(4001, 1, 1));
					additionalParameters.put("chargingToDate", toDate);
				}
				additionalConditions += ")";
			}
		} else {
			// only standard persons
			queryStr += "AND p.personType = :standardPersonType ";
		}
		// convert search string into search conditions
		queryStr += HqlUtils.createSearchStringCondition(" AND", searchString, searchFields) + additionalConditions;
		// execute the query
		Query q = session.createQuery(queryStr);
		HqlUtils.setSearchStringQueryParameters(q, searchString);
		if (!findOrganizations) {
			// only standard persons
			q.setParameter("standardPersonType", PersonType.STANDARD);
		}
		for (Map.Entry<String, Object> entry : additionalParameters.entrySet()) {
			q.setParameter(entry.getKey(), entry.getValue());
		}

		if (maxResults != null) {
			q.setMaxResults(maxResults);
		}
		return (List<PARTY>) q.list();
	}

	private DateTimeInterval getNullDateTimeInterval() {
		return new DateTimeInterval(null, null);
	}

	private boolean isContractsIncludedInFiltering(DateTimeInterval contractExpirationDateInterval,
	                                               DateTimeInterval contractChargingInterval,
	                                               MaintenanceContractType selectedContract) {
		return hasValidContractCheckBox.isSelected()
				|| !contractExpirationDateInterval.isAlways()
				|| !contractChargingInterval.isAlways()
				|| selectedContract != null
				|| contractPaymentFrequencyComboBox.getSelectedItem() != null;
	}

	public boolean isShowDeleted() {
		// get filter state
		return deletedAlsoCheckBox.isSelected();
	}
	
	private String setValidContractCondition (String additionalConditions, Map<String, Object> additionalParameters, boolean valid) {
		additionalConditions += " AND mc2.hasContract = true AND mc2.hasValidContract = :valid ";
		additionalParameters.put("valid", valid);
		return additionalConditions;
	}
	
	/**
	 * Adds a condition for customers that did not buy any of the listed products in the last two years,
	 * neither directly nor through a supplier relationship.
	 */
	private String setThermalPaperPotentialsCondition(String additionalConditions, Map<String, Object> params) {
		additionalConditions += "AND p.id NOT IN ( " 
				+ "SELECT DISTINCT pp.id FROM OrderLine ol "
				+ "   JOIN ol.order o " + "JOIN o.purchaserParty pp"
				+ " WHERE (ol.catalogProduct.id IN (920000, 9090000, 417000, 9900000, 7760000)"
				+ " OR ol.productType.id IN (920000, 9090000, 417000, 9900000, 7760000))"
				+ " AND ol.createdTimestamp > :timePeriod)"
				
				+ " AND p.id NOT IN ("
				+ "SELECT DISTINCT pr.clientParty.id FROM OrderLine ol "
				+ "   JOIN ol.order o LEFT JOIN o.purchaserParty pp LEFT JOIN pp.supplierRelationships pr"
				+ " WHERE (ol.catalogProduct.id IN (920000, 9090000, 417000, 9900000, 7760000)"
				+ " OR ol.productType.id IN (920000, 9090000, 417000, 9900000, 7760000)) AND pr.active=true AND pr.type.id=3000"
				+ " AND ol.createdTimestamp > :timePeriod)";
		
		Date timePeriod = new Date();
		timePeriod = DateUtils.addYears(timePeriod, -2);
		
		params.put("timePeriod", timePeriod);
		return additionalConditions;
	}

	public PartyRoleType getPartyRoleType() {
		return (PartyRoleType) partyRoleComboBox.getSelectedItem();
	}

	public PartyRoleType getSelectedPartyRoleType() {
		return (PartyRoleType) partyRoleComboBox.getSelectedItem();
	}

	/**
	 * Method generated by IntelliJ IDEA GUI Designer
	 * >>> IMPORTANT!! <<<
	 * DO NOT edit this method OR call it in your code!
	 *
	 * @noinspection ALL
	 */
	private void $$$setupUI$$$() {
		mainPanel = new JPanel();
		mainPanel.setLayout(new GridLayoutManager(3, 3, new Insets(0, 0, 0, 0), -1, -1));
		mainPanel.setFocusTraversalPolicyProvider(true);
		final MgLabel queryLabel = new MgLabel();
		queryLabel.setText("Query:");
		queryLabel.setZz_i18n("PersonFilterForm.QueryLabel");
		mainPanel.add(queryLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		queryTextField = new MgTextField();
		queryTextField.setColumns(60);
		mainPanel.add(queryTextField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		advancedFilterPanel = new JPanel();
		advancedFilterPanel.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1));
		mainPanel.add(advancedFilterPanel, new GridConstraints(1, 0, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, true));
		userAdvancedFilterPanel = new JPanel();
		userAdvancedFilterPanel.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1));
		advancedFilterPanel.add(userAdvancedFilterPanel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, true));
		final MgLabel organizationUnitLabel = new MgLabel();
		organizationUnitLabel.setText("Organization unit:");
		organizationUnitLabel.setZz_i18n("UserFilterForm.OrgUnitLabel");
		userAdvancedFilterPanel.add(organizationUnitLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		organizationUnitComboBox = new OrganizationUnitComboBox();
		organizationUnitComboBox.setNullElementEnabled(true);
		organizationUnitComboBox.setNullMeansAll(true);
		userAdvancedFilterPanel.add(organizationUnitComboBox, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final MgLabel roleLabel = new MgLabel();
		roleLabel.setText("Role:");
		roleLabel.setZz_i18n("UserFilterForm.RoleLabel");
		userAdvancedFilterPanel.add(roleLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		userRoleComboBox = new RoleMultiComboBox();
		userAdvancedFilterPanel.add(userRoleComboBox, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		quasaraCustomerAdvancedFilterPanel = new JPanel();
		quasaraCustomerAdvancedFilterPanel.setLayout(new GridLayoutManager(11, 2, new Insets(0, 0, 0, 0), -1, -1));
		advancedFilterPanel.add(quasaraCustomerAdvancedFilterPanel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
		final MgLabel contractExpirationDateIntervalLabel_1 = new MgLabel();
		contractExpirationDateIntervalLabel_1.setText("Contract expiration interval:");
		contractExpirationDateIntervalLabel_1.setZz_i18n("PartyFilterForm.ContractExpirationDateIntervalLabel");
		quasaraCustomerAdvancedFilterPanel.add(contractExpirationDateIntervalLabel_1, new GridConstraints(8, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		contractExpirationDateIntervalField = new JDateIntervalChooser();
		quasaraCustomerAdvancedFilterPanel.add(contractExpirationDateIntervalField, new GridConstraints(8, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final MgLabel contractTypeLabel = new MgLabel();
		contractTypeLabel.setText("Contract type:");
		contractTypeLabel.setZz_i18n("PartyFilterForm.ContractTypeLabel");
		quasaraCustomerAdvancedFilterPanel.add(contractTypeLabel, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		contractTypeComboBox = new MgEnumComboBox();
		contractTypeComboBox.setNullOptionVisible(true);
		quasaraCustomerAdvancedFilterPanel.add(contractTypeComboBox, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		hasValidContractCheckBox = new MgCheckBox();
		hasValidContractCheckBox.setText("Prikaži samo stranke z veljavno vzdrževalno pogodbo");
		quasaraCustomerAdvancedFilterPanel.add(hasValidContractCheckBox, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final MgLabel programInUseLabel = new MgLabel();
		programInUseLabel.setText("Program in use:");
		programInUseLabel.setZz_i18n("PartyFilterForm.ProgramInUseLabel");
		quasaraCustomerAdvancedFilterPanel.add(programInUseLabel, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		programInUseComboBox = new MgEnumComboBox();
		programInUseComboBox.setNullOptionVisible(true);
		quasaraCustomerAdvancedFilterPanel.add(programInUseComboBox, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		contractPaymentFrequencyComboBox = new MgEnumComboBox();
		contractPaymentFrequencyComboBox.setNullOptionVisible(true);
		quasaraCustomerAdvancedFilterPanel.add(contractPaymentFrequencyComboBox, new GridConstraints(5, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final MgLabel contractPaymentFrequencyLabel = new MgLabel();
		contractPaymentFrequencyLabel.setText("Contract payment frequency:");
		contractPaymentFrequencyLabel.setZz_i18n("PartyFilterForm.ContractPaymentFrequencyLabel");
		quasaraCustomerAdvancedFilterPanel.add(contractPaymentFrequencyLabel, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		contractChargingIntervalField = new JDateIntervalChooser();
		quasaraCustomerAdvancedFilterPanel.add(contractChargingIntervalField, new GridConstraints(9, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final MgLabel contractChargingIntervalLabel = new MgLabel();
		contractChargingIntervalLabel.setText("Prikaži pogodbe za fakturiranje od:");
		quasaraCustomerAdvancedFilterPanel.add(contractChargingIntervalLabel, new GridConstraints(9, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		branchComboBox = new MgEnumComboBox();
		branchComboBox.setNullOptionVisible(true);
		quasaraCustomerAdvancedFilterPanel.add(branchComboBox, new GridConstraints(6, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final MgLabel branchLabel = new MgLabel();
		branchLabel.setText("Branch:");
		branchLabel.setZz_i18n("PartyFilterForm.Branch");
		quasaraCustomerAdvancedFilterPanel.add(branchLabel, new GridConstraints(6, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final MgLabel managerReportEnabledLabel = new MgLabel();
		managerReportEnabledLabel.setText("Mobilni pregled od:");
		quasaraCustomerAdvancedFilterPanel.add(managerReportEnabledLabel, new GridConstraints(10, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		managerReportEnabledDateInterval = new JDateIntervalChooser();
		managerReportEnabledDateInterval.setTimeEnabled(false);
		quasaraCustomerAdvancedFilterPanel.add(managerReportEnabledDateInterval, new GridConstraints(10, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final MgLabel specialtiesLabel = new MgLabel();
		specialtiesLabel.setText("Samo stranke, ki imajo:");
		specialtiesLabel.setZz_i18n("PartyFilterForm.SpecialitiesLabel");
		quasaraCustomerAdvancedFilterPanel.add(specialtiesLabel, new GridConstraints(7, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final JPanel panel1 = new JPanel();
		panel1.setLayout(new GridLayoutManager(1, 5, new Insets(0, 0, 0, 0), -1, -1));
		quasaraCustomerAdvancedFilterPanel.add(panel1, new GridConstraints(7, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
		specialtiesCheckBox = new MgCheckBox();
		specialtiesCheckBox.setText("posebnosti");
		panel1.add(specialtiesCheckBox, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		ordermanCheckBox = new MgCheckBox();
		ordermanCheckBox.setText("Orderman");
		panel1.add(ordermanCheckBox, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		connectorCheckBox = new MgCheckBox();
		connectorCheckBox.setText("konektorje");
		panel1.add(connectorCheckBox, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		androidCheckBox = new MgCheckBox();
		androidCheckBox.setText("Android POS");
		panel1.add(androidCheckBox, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		simposLiteCheckBox = new MgCheckBox();
		simposLiteCheckBox.setText("SimPOS Lite");
		panel1.add(simposLiteCheckBox, new GridConstraints(0, 4, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		showOnlyThermPaperPotentialsCheckBox = new MgCheckBox();
		showOnlyThermPaperPotentialsCheckBox.setText("Prikaži samo stranke, ki še niso kupile termalnega papirja");
		quasaraCustomerAdvancedFilterPanel.add(showOnlyThermPaperPotentialsCheckBox, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		hasNoValidContractCheckBox = new MgCheckBox();
		hasNoValidContractCheckBox.setText("Prikaži samo stranke brez veljavne vzdrževalne pogodbe");
		quasaraCustomerAdvancedFilterPanel.add(hasNoValidContractCheckBox, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final JPanel panel2 = new JPanel();
		panel2.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1));
		advancedFilterPanel.add(panel2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_NORTH, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, true));
		final JPanel panel3 = new JPanel();
		panel3.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1));
		panel2.add(panel3, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, true));
		operatingOnlyCheckBox = new MgCheckBox();
		operatingOnlyCheckBox.setText("show only operating");
		operatingOnlyCheckBox.setZz_i18n("PersonFilterForm.ShowOnlyOperatingCheckBox");
		panel3.add(operatingOnlyCheckBox, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		deletedAlsoCheckBox = new MgCheckBox();
		deletedAlsoCheckBox.setText("also show deleted");
		deletedAlsoCheckBox.setZz_i18n("PersonFilterForm.ShowDeletedCheckBox");
		panel3.add(deletedAlsoCheckBox, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		partyRoleComboBox = new MgComboBox();
		panel2.add(partyRoleComboBox, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final MgLabel partyRoleLabel = new MgLabel();
		partyRoleLabel.setText("Party role:");
		partyRoleLabel.setZz_i18n("PersonFilterForm.RoleLabel");
		panel2.add(partyRoleLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		filterButtonsPanel = new JPanel();
		filterButtonsPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
		mainPanel.add(filterButtonsPanel, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final Spacer spacer1 = new Spacer();
		mainPanel.add(spacer1, new GridConstraints(2, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
		queryLabel.setLabelFor(queryTextField);
		organizationUnitLabel.setLabelFor(organizationUnitComboBox);
		roleLabel.setLabelFor(userRoleComboBox);
		partyRoleLabel.setLabelFor(partyRoleComboBox);
	}

	/**
	 * @noinspection ALL
	 */
	public JComponent $$$getRootComponent$$$() {
		return mainPanel;
	}
}
