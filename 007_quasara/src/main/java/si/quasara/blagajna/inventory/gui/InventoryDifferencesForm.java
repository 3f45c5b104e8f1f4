package si.quasara.blagajna.inventory.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.gui.ComponentFactory;
import si.quasara.blagajna.common.gui.JSuperTabbedPane;
import si.quasara.blagajna.common.gui.ObjectAbstractEditForm;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitBusinessType;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.inventory.data.InventoryRevision;
import si.quasara.blagajna.product.catalog.dao.CatalogDAO;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.catalog.data.PriceList;
import si.quasara.blagajna.product.dao.TaxTypeDAO;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.common.gui.date.JDateTimeChooser;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.renderer.MgListCellRenderer;
import si.quasara.common.hibernate.HibernateUtils;

public class InventoryDifferencesForm extends ObjectAbstractEditForm<InventoryRevision> {

	private JPanel mainPanel;

	private JDateTimeChooser dateTimeField;

	private JLabel inventoryNameLabel;

	private MgLabel totalSalesValueLabel;

	private MgLabel totalInventoryValueLabel;

	private MgLabel totalSalesValueLabelOfDifferenceToPreviousRevision;

	private MgLabel totalInventoryValueLabelOfDifferenceToPreviousRevision;

	private JSuperTabbedPane tabbedPane;

	private JPanel tablePanel;

	private MgComboBox pricelistComboBox;

	private MgLabel salesValueOfDifferenceLabel;

	private MgLabel inventoryValueOfDifferenceLabel;

	private JPanel taxAmountsPanel;

	private InventoryDifferencesEntriesTable entriesTableForStore;

	private OrganizationUnitBusinessType businessType;

	public InventoryDifferencesForm() {
		super(I18n.i18n("InventoryDifferencesForm.Title", "Inventory differences"));

		$$$setupUI$$$();
		add(mainPanel);

		tablePanel.setLayout(new BorderLayout());
		tabbedPane = new JSuperTabbedPane();

		businessType = OrganizationUnitSettings.getInstance().getOrganizationUnitBusinessType();

		Session session = HibernateUtils.createSession();
		try {
			Catalog catalog = CatalogDAO.getInstance(session).find(OrganizationUnitSettings.getInstance()
					.getOrganizationUnit());
			if (catalog != null) {
				pricelistComboBox.addItems(catalog.getPriceLists());
			}
		} finally {
			session.close();
		}
		pricelistComboBox.setRenderer(MgListCellRenderer.createNameRenderer());
		pricelistComboBox.setVisible(businessType == OrganizationUnitBusinessType.STORE
				&& pricelistComboBox.getItemCount() > 1);

		pricelistComboBox.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {

			}
		});

		if (businessType == OrganizationUnitBusinessType.RESTAURANT) {
			tablePanel.add(tabbedPane);
		} else {
			entriesTableForStore = new InventoryDifferencesEntriesTable(InventoryDifferenceReportType.STORE);
			tablePanel.add(entriesTableForStore);
		}

		taxAmountsPanel.setLayout(new BoxLayout(taxAmountsPanel, BoxLayout.Y_AXIS));
	}

	@Override
	protected void updateForm(boolean isClone) {
		if (businessType == OrganizationUnitBusinessType.RESTAURANT) {
			tabbedPane.addLazyTab(I18n.i18n("InventoryDifferencesForm.InternalRevisionTab", "Internal revision"),
					new ComponentFactory() {
				@Override
				public Component createComponent() {
					return getTableAndUpdateSumPanels(data,
							InventoryDifferenceReportType.RESTAURANT_INTERNAL);
				}

			});
			tabbedPane.addLazyTab(I18n.i18n("InventoryDifferencesForm.OfficalRevisionTab", "Official revision"),
					new ComponentFactory() {
				@Override
				public Component createComponent() {
					return getTableAndUpdateSumPanels(data,
							InventoryDifferenceReportType.RESTAURANT_OFFICIAL);
				}

			});
		} else {
			pricelistComboBox.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {

					updateDifferencesTable(data);
				}
			});
			updateDifferencesTable(data);
		}
		dateTimeField.setDate(data.getTimestamp());
		inventoryNameLabel.setText(data.getInventory().getName());
	}

	private void updateDifferencesTable(final InventoryRevision finalInventoryRevision) {
		entriesTableForStore.setPriceListAndPhisicalInventory((PriceList) pricelistComboBox.getSelectedItem(),
				finalInventoryRevision);
		updateSumPanels(entriesTableForStore, InventoryDifferenceReportType.STORE);

	}

	private InventoryDifferencesEntriesTable getTableAndUpdateSumPanels(InventoryRevision finalInventoryRevision,
			InventoryDifferenceReportType reportType) {
		InventoryDifferencesEntriesTable table = new InventoryDifferencesEntriesTable(reportType);
		if (finalInventoryRevision != null) {
			table.setPhysicalInventory(finalInventoryRevision);
		}
		updateSumPanels(table, reportType);

		return table;
	}

	private void updateSumPanels(InventoryDifferencesEntriesTable inventoryDifferencesEntriesTable,
			InventoryDifferenceReportType reportType) {

		totalSalesValueLabel.setText(formatTotalField(inventoryDifferencesEntriesTable
				.getTotalPositiveSalesValue(), inventoryDifferencesEntriesTable
				.getTotalNegativeSalesValue()));
		totalInventoryValueLabel.setText(formatTotalField(inventoryDifferencesEntriesTable
				.getTotalPositiveInventoryValue(), inventoryDifferencesEntriesTable
				.getTotalNegativeInventoryValue()));
		totalSalesValueLabelOfDifferenceToPreviousRevision
				.setText(formatTotalField(
						inventoryDifferencesEntriesTable.getTotalPositiveSalesValueOfDifference(),
						inventoryDifferencesEntriesTable.getTotalNegativeSalesValueOfDifference()));
		totalInventoryValueLabelOfDifferenceToPreviousRevision
				.setText(formatTotalField(
						inventoryDifferencesEntriesTable.getTotalPositiveInventoryValueOfDifference(),
						inventoryDifferencesEntriesTable.getTotalNegativeInventoryValueOfDifference()));
		boolean visible = reportType != InventoryDifferenceReportType.STORE;
		totalInventoryValueLabelOfDifferenceToPreviousRevision.setVisible(visible);
		inventoryValueOfDifferenceLabel.setVisible(visible);
		totalSalesValueLabelOfDifferenceToPreviousRevision.setVisible(visible);
		salesValueOfDifferenceLabel.setVisible(visible);

		List<TaxType> taxTypes = TaxTypeDAO.getInstance(findOrCreateSession()).findAll();
		Map<TaxType, InventoryDifferencesEntriesTable.NetTaxLine> positiveTaxAmountMap = inventoryDifferencesEntriesTable.getTotalPositiveTaxAmounts();
		Map<TaxType, InventoryDifferencesEntriesTable.NetTaxLine> negativeTaxAmountMap = inventoryDifferencesEntriesTable.getTotalNegativeTaxAmounts();
		taxAmountsPanel.removeAll();
		taxTypes.add(null);
		for (TaxType taxType : taxTypes) {
			InventoryDifferencesEntriesTable.NetTaxLine positiveTaxLine = positiveTaxAmountMap.get(taxType);
			InventoryDifferencesEntriesTable.NetTaxLine negativeTaxLine = negativeTaxAmountMap.get(taxType);
			if (positiveTaxLine == null && negativeTaxLine == null) {
				continue;
			}
			JPanel taxAmountPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
			String taxTypeLabel = taxType == null ? I18n.i18n("InventoryDifferencesForm.NoVat", "No vat") : taxType
					.toLocalizedString();
			MgLabel baseLabel = new MgLabel(
					"<html><b>" + taxTypeLabel + " " + I18n.i18n("InventoryDifferencesForm.Base", "base:")
					+ " </b></html>");
			taxAmountPanel.add(baseLabel);
			Money positiveBaseAmount = positiveTaxLine == null ? null : positiveTaxLine.getNetTotal();
			Money negativeBaseAmount = negativeTaxLine == null ? null : negativeTaxLine.getNetTotal();
			taxAmountPanel.add(new MgLabel(formatTotalField(positiveBaseAmount,
					negativeBaseAmount)));
			taxAmountsPanel.add(taxAmountPanel);

			MgLabel taxLabel = new MgLabel(
					"<html><b> " + I18n.i18n("InventoryDifferencesForm.Tax", "tax:") + " </b></html>");
			taxAmountPanel.add(taxLabel);
			Money positiveTaxAmount = positiveTaxLine == null ? null : positiveTaxLine.getTaxTotal();
			Money negativeTaxAmount = negativeTaxLine == null ? null : negativeTaxLine.getTaxTotal();
			taxAmountPanel.add(new MgLabel(formatTotalField(positiveTaxAmount,
					negativeTaxAmount)));
			taxAmountsPanel.add(taxAmountPanel);
		}
	}

	/**
	 * Format total sum field with delimiter and colors; non-positive values are shown in red.
	 *
	 * @param positiveValue positive difference total
	 * @param negativeValue negative difference total
	 * @return formated string, or null if both values are null
	 */
	private String formatTotalField(Money positiveValue, Money negativeValue) {
		if (positiveValue != null && negativeValue != null) {
			return "<html>" + "+" + formatValue(positiveValue) + " - " + formatValue(negativeValue.negate()) + " = "
					+ "<b>" + formatValue(positiveValue.add(negativeValue)) + "</b></html>";
		} else if (negativeValue != null) {
			return "<html><b>" + formatValue(negativeValue) + "</b></html>";
		} else if (positiveValue != null) {
			return "<html><b>" + "+" + formatValue(positiveValue) + "</b></html>";
		}
		return null;
	}

	private String formatValue(Money value) {
		if (value.isPositive()) {
			return I18n.i18n(value);
		} else {
			return "<font color=\"red\">" + I18n.i18n(value) + "</font>";
		}
	}

	@Override
	protected void updateData() {

	}

	@Override
	public boolean isModified() {

		return false;
	}

	/** Method generated by IntelliJ IDEA GUI Designer
	 * >>> IMPORTANT!! <<<
	 * DO NOT edit this method OR call it in your code! */
	private void $$$setupUI$$$() {
		mainPanel = new JPanel();
		mainPanel.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1));
		final JPanel panel1 = new JPanel();
		panel1.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1));
		mainPanel.add(panel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER,
				GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK
				| GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK
				| GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
		final MgLabel mgLabel1 = new MgLabel();
		mgLabel1.setText("Date:");
		mgLabel1.setZz_i18n("InventoryDifferencesForm.DateLabel");
		panel1.add(mgLabel1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST,
				GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED,
				GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		dateTimeField = new JDateTimeChooser();
		dateTimeField.setEnabled(false);
		panel1.add(dateTimeField, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST,
				GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW
				| GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_SHRINK
				| GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
		inventoryNameLabel = new JLabel();
		inventoryNameLabel.setText("inventory name");
		panel1.add(inventoryNameLabel, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST,
				GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED,
				GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final MgLabel mgLabel2 = new MgLabel();
		mgLabel2.setText("Inventory:");
		mgLabel2.setZz_i18n("InventoryDifferencesForm.InventoryLabel");
		panel1.add(mgLabel2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST,
				GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED,
				GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final MgLabel mgLabel3 = new MgLabel();
		mgLabel3.setText("Pricelist:");
		mgLabel3.setZz_i18n("InventoryDifferencesForm.PricelistLabel");
		panel1.add(mgLabel3, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST,
				GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED,
				GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		pricelistComboBox = new MgComboBox();
		panel1.add(pricelistComboBox, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST,
				GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW,
				GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final JPanel panel2 = new JPanel();
		panel2.setLayout(new GridLayoutManager(5, 2, new Insets(0, 0, 0, 0), -1, -1));
		mainPanel.add(panel2, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST,
				GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK
				| GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK
				| GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
		final MgLabel mgLabel4 = new MgLabel();
		mgLabel4.setText("Total sales value:");
		mgLabel4.setZz_i18n("InventoryDifferencesForm.SalesUnitValueLabel");
		panel2.add(mgLabel4, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST,
				GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED,
				GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final MgLabel mgLabel5 = new MgLabel();
		mgLabel5.setText("Total inventory value:");
		mgLabel5.setZz_i18n("InventoryDifferencesForm.PurchaseUnitValueLabel");
		panel2.add(mgLabel5, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST,
				GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED,
				GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		totalSalesValueLabel = new MgLabel();
		totalSalesValueLabel.setText("Label");
		panel2.add(totalSalesValueLabel, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST,
				GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED,
				GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		totalInventoryValueLabel = new MgLabel();
		totalInventoryValueLabel.setText("Label");
		panel2.add(totalInventoryValueLabel, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST,
				GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED,
				GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		totalSalesValueLabelOfDifferenceToPreviousRevision = new MgLabel();
		totalSalesValueLabelOfDifferenceToPreviousRevision.setText("Label");
		panel2.add(totalSalesValueLabelOfDifferenceToPreviousRevision, new GridConstraints(2, 1, 1, 1,
				GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED,
				GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		totalInventoryValueLabelOfDifferenceToPreviousRevision = new MgLabel();
		totalInventoryValueLabelOfDifferenceToPreviousRevision.setText("Label");
		panel2.add(totalInventoryValueLabelOfDifferenceToPreviousRevision, new GridConstraints(3, 1, 1, 1,
				GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED,
				GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		salesValueOfDifferenceLabel = new MgLabel();
		salesValueOfDifferenceLabel.setText("Total sales value of difference to previous revision:");
		salesValueOfDifferenceLabel.setZz_i18n("InventoryDifferencesForm.PurchaseUnitDifferenceToPreviousRevisionValueLabel");
		panel2.add(salesValueOfDifferenceLabel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST,
				GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED,
				GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		inventoryValueOfDifferenceLabel = new MgLabel();
		inventoryValueOfDifferenceLabel.setText("Total inventory value of difference to previous revision:");
		inventoryValueOfDifferenceLabel.setZz_i18n("InventoryDifferencesForm.PurchaseUnitValueifferencesToPreviousRevisionLabel");
		panel2.add(inventoryValueOfDifferenceLabel, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST,
				GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED,
				GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final JPanel panel3 = new JPanel();
		panel3.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
		panel2.add(panel3, new GridConstraints(4, 0, 1, 2, GridConstraints.ANCHOR_CENTER,
				GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK
				| GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK
				| GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
		final MgLabel mgLabel6 = new MgLabel();
		mgLabel6.setText("Total difference in tax amounts:");
		mgLabel6.setZz_i18n("InventoryDifferencesForm.TaxDifferencesLabel");
		panel3.add(mgLabel6, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_NORTHEAST,
				GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED,
				GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		taxAmountsPanel = new JPanel();
		taxAmountsPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
		panel3.add(taxAmountsPanel, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_NORTHWEST,
				GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK
				| GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK
				| GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
		tablePanel = new JPanel();
		tablePanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
		mainPanel.add(tablePanel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER,
				GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK
				| GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK
				| GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
		mgLabel3.setLabelFor(pricelistComboBox);
	}

	/** @noinspection ALL */
	public JComponent $$$getRootComponent$$$() {
		return mainPanel;
	}
}
