/*
 * Swing panel that edits the fiscal business premise settings of one organisation unit. The
 * constructor builds the layout, offers no type plus types A to C, and loads the unit's stored
 * settings into the fields. Choosing no type shows the real estate and address fields of a fixed
 * premise, while choosing a type hides them. The caller must call validateForm before updateData,
 * because updateData parses the number fields without checking them and then saves through the
 * given Hibernate session.
 */
package si.quasara.fiscalisation.slo.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.hibernate.Session;

import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.BusinessException;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.I18n;
import si.quasara.fiscalisation.slo.GeographicAddressWrapper;
import si.quasara.fiscalisation.slo.RealEstateIdentifier;
import si.quasara.fiscalisation.slo.data.json.PremiseType;

/**
 * One organisation unit's business premise in the fiscalisation settings wizard: its id, and
 * either the type of a movable premise or the real estate and address of a fixed one.
 */
public class OrgUnitSettingsWizardPanel extends JPanel {
	/**
	 * These fields are created in $$$setupUI$$$, which must run before any other code touches
	 * them.
	 */
	private JPanel mainPanel;
	private MgTextField businessPremiseIdField;
	private MgComboBox premiseTypeComboBox;
	private MgTextField cadastralNumberField;
	private MgTextField buildingNumberField;
	private MgTextField buildingSectionNumberField;
	private MgTextField streetField;
	private MgTextField houseNumberField;
	private MgTextField additionalHouseNumberField;
	private MgTextField communityField;
	private MgTextField cityField;
	private MgTextField zipCodeField;
	private JPanel fixedPremisePanel;

	/**
	 * The unit whose settings are read in the constructor and written back in updateData.
	 */
	private final Party orgUnit;

	public OrgUnitSettingsWizardPanel(Party orgUnit) {
		super(new BorderLayout());
		this.orgUnit = orgUnit;
		// Must come first, because add(mainPanel) and the combo box setup need the components it
		// creates.
		$$$setupUI$$$();
		add(mainPanel);
		// An empty type means a fixed premise with real estate and address.
		premiseTypeComboBox.setModel(new DefaultComboBoxModel(new Object[]{null, PremiseType.A, PremiseType.B, PremiseType.C}));
		// Keeps the fixed premise panel visible only while no type is selected.
		premiseTypeComboBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				fixedPremisePanel.setVisible(premiseTypeComboBox.getSelectedItem() == null);
			}
		});
		// Runs after the listener is registered, so selecting the stored type also updates the
		// panel's visibility.
		updateForm(orgUnit.getOrganizationUnitSettings());
	}

	private void updateForm(OrganizationUnitSettings settings) {
		businessPremiseIdField.setText(settings.getFiscalizationBusinessUnitCode());
		// The stored type text is converted back to the enum only when the settings report a
		// mobile type; valueOf throws if the text is not A, B or C.
		premiseTypeComboBox.setSelectedItem(settings.isMobileType() ? PremiseType.valueOf(settings.getFiscalizationBusinessUnitType()) : null);
		// The real estate fields are filled only from a stored, non-empty identifier string;
		// otherwise they stay blank.
		if (settings.getFiscalizationRealEstateIdentifier() != null && !settings.getFiscalizationRealEstateIdentifier().isEmpty()) {
			RealEstateIdentifier identifier = new RealEstateIdentifier(settings.getFiscalizationRealEstateIdentifier());
			cadastralNumberField.setText(String.valueOf(identifier.getCadastralNumber()));
			buildingNumberField.setText(String.valueOf(identifier.getBuildingNumber()));
			buildingSectionNumberField.setText(String.valueOf(identifier.getBuildingSectionNumber()));
		}
		// The address fields are filled only when an address with a post is stored.
		if (settings.getFiscalizationBusinessUnitAddress() != null && settings.getFiscalizationBusinessUnitAddress().getPost() != null) {
			GeographicAddressWrapper address = new GeographicAddressWrapper(settings.getFiscalizationBusinessUnitAddress());
			streetField.setText(address.getStreet());
			houseNumberField.setText(address.getHouseNumber());
			additionalHouseNumberField.setText(address.getAdditionalHouseNumber());
			communityField.setText(address.getCommunity());
			cityField.setText(address.getCity());
			zipCodeField.setText(address.getZipCode());
		}
		// Sets the visibility directly, so it is correct whatever events the selection above did
		// or did not fire.
		fixedPremisePanel.setVisible(premiseTypeComboBox.getSelectedItem() == null);
	}

	public Party getOrgUnit() {
		return orgUnit;
	}

	/**
	 * Trimmed, so spaces around the id neither fail validation nor get stored.
	 */
	public String getBusinessPremiseId() {
		return businessPremiseIdField.getText().trim();
	}

	/**
	 * The premise id has 1 to 20 letters and digits. A fixed premise needs its cadastral numbers and
	 * street, house number, city and post code.
	 */
	void validateForm() {
		// For example PE1 passes, while PE 1 fails because of the inner space; an empty id or one
		// of 21 characters also fails.
		if (!getBusinessPremiseId().matches("[0-9a-zA-Z]{1,20}")) {
			throw new BusinessException(I18n.i18n("OrgUnitSettingsWizardPanel.InvalidBusinessPremiseId",
					"Business premise ID of {0} must have 1 to 20 letters and digits.", orgUnit.getName()));
		}
		// Movable premises skip the real estate and address checks entirely.
		if (premiseTypeComboBox.getSelectedItem() == null) {
			// Each part needs 1 to 9 digits: 123 passes, while 12a and an empty field fail.
			if (!isNumber(cadastralNumberField) || !isNumber(buildingNumberField) || !isNumber(buildingSectionNumberField)) {
				throw new BusinessException(I18n.i18n("OrgUnitSettingsWizardPanel.InvalidRealEstate",
						"Please enter the cadastral community, building and building section numbers of {0}.", orgUnit.getName()));
			}
			// The house number addition and the community may stay empty.
			if (isEmpty(streetField) || isEmpty(houseNumberField) || isEmpty(cityField) || isEmpty(zipCodeField)) {
				throw new BusinessException(I18n.i18n("OrgUnitSettingsWizardPanel.InvalidAddress",
						"Please enter the street, house number, city and post code of {0}.", orgUnit.getName()));
			}
		}
	}

	/**
	 * The 9-digit limit keeps Integer.valueOf in updateData within int range, because 999999999 is
	 * below 2147483647.
	 */
	private static boolean isNumber(MgTextField field) {
		return field.getText() != null && field.getText().trim().matches("[0-9]{1,9}");
	}

	/**
	 * Null text or text that is only whitespace counts as empty.
	 */
	private static boolean isEmpty(MgTextField field) {
		return field.getText() == null || field.getText().trim().isEmpty();
	}

	/**
	 * Requires a successful validateForm for fixed premises, or Integer.valueOf throws
	 * NumberFormatException. Changes go through the given session, and committing is left to the
	 * caller.
	 */
	void updateData(Session session) {
		// Works on the settings as loaded into this session, not on the instance held by orgUnit.
		OrganizationUnitSettings settings = HibernateUtils.loadInSession(session, orgUnit.getOrganizationUnitSettings());
		settings.setFiscalizationBusinessUnitCode(getBusinessPremiseId());
		PremiseType premiseType = (PremiseType) premiseTypeComboBox.getSelectedItem();
		if (premiseType == null) {
			// A fixed premise clears any stored movable type.
			settings.setFiscalizationBusinessUnitType(null);
			// Stored in the identifier string form that updateForm parses back through
			// RealEstateIdentifier.
			settings.setFiscalizationRealEstateIdentifier(new RealEstateIdentifier(
					Integer.valueOf(cadastralNumberField.getText().trim()), Integer.valueOf(buildingNumberField.getText().trim()),
					Integer.valueOf(buildingSectionNumberField.getText().trim())).toIdentifierString());
			// Built from trimmed texts; the optional addition and community may be empty strings.
			settings.setFiscalizationBusinessUnitAddress(new GeographicAddressWrapper(streetField.getText().trim(),
					houseNumberField.getText().trim(), additionalHouseNumberField.getText().trim(), communityField.getText().trim(),
					cityField.getText().trim(), zipCodeField.getText().trim()).getGeographicAddress());
		} else {
			// A movable premise stores only the enum name, and leaves any stored real estate and
			// address as they were.
			settings.setFiscalizationBusinessUnitType(premiseType.name());
		}
		settings.save(session);
	}

	/**
	 * Builds a 3-row, 2-column grid: the id row, the type row, and the fixed premise panel
	 * spanning both columns, which holds nine label and field rows.
	 */
	private void $$$setupUI$$$() {
		mainPanel = new JPanel();
		mainPanel.setLayout(new GridLayoutManager(3, 2, new Insets(5, 5, 5, 5), -1, -1));
		final MgLabel mgLabel1 = new MgLabel();
		mgLabel1.setText("Business premise ID:");
		mgLabel1.setZz_i18n("OrgUnitSettingsWizardPanel.BusinessPremiseIdLabel");
		mainPanel.add(mgLabel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		businessPremiseIdField = new MgTextField();
		businessPremiseIdField.setColumns(20);
		mainPanel.add(businessPremiseIdField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final MgLabel mgLabel2 = new MgLabel();
		mgLabel2.setText("Movable premise type:");
		mgLabel2.setZz_i18n("OrgUnitSettingsWizardPanel.PremiseTypeLabel");
		mainPanel.add(mgLabel2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		premiseTypeComboBox = new MgComboBox();
		mainPanel.add(premiseTypeComboBox, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		fixedPremisePanel = new JPanel();
		fixedPremisePanel.setLayout(new GridLayoutManager(9, 2, new Insets(0, 0, 0, 0), -1, -1));
		mainPanel.add(fixedPremisePanel, new GridConstraints(2, 0, 1, 2, GridConstraints.ANCHOR_NORTH, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
		cadastralNumberField = addRow(fixedPremisePanel, 0, "Cadastral community number:", "CadastralNumberLabel");
		buildingNumberField = addRow(fixedPremisePanel, 1, "Building number:", "BuildingNumberLabel");
		buildingSectionNumberField = addRow(fixedPremisePanel, 2, "Building section number:", "BuildingSectionNumberLabel");
		streetField = addRow(fixedPremisePanel, 3, "Street:", "StreetLabel");
		houseNumberField = addRow(fixedPremisePanel, 4, "House number:", "HouseNumberLabel");
		additionalHouseNumberField = addRow(fixedPremisePanel, 5, "House number addition:", "AdditionalHouseNumberLabel");
		communityField = addRow(fixedPremisePanel, 6, "Community:", "CommunityLabel");
		cityField = addRow(fixedPremisePanel, 7, "City:", "CityLabel");
		zipCodeField = addRow(fixedPremisePanel, 8, "Post code:", "ZipCodeLabel");
	}

	/**
	 * Places the label in column 0 and the field in column 1 of the given row. The label's i18n
	 * key gets the class name as prefix, and setLabelFor ties the label to its field.
	 */
	private static MgTextField addRow(JPanel panel, int row, String label, String key) {
		final MgLabel mgLabel = new MgLabel();
		mgLabel.setText(label);
		mgLabel.setZz_i18n("OrgUnitSettingsWizardPanel." + key);
		panel.add(mgLabel, new GridConstraints(row, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		MgTextField field = new MgTextField();
		field.setColumns(20);
		panel.add(field, new GridConstraints(row, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		mgLabel.setLabelFor(field);
		return field;
	}

	/**
	 * Returns mainPanel, the root of the layout built in $$$setupUI$$$.
	 */
	public JComponent $$$getRootComponent$$$() {
		return mainPanel;
	}
}
