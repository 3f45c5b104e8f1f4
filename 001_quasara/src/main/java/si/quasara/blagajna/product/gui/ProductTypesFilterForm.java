package si.quasara.blagajna.product.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Dimension;
import java.awt.Insets;
import java.util.Collection;
import java.util.Set;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSeparator;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.AdvantikModelConstants;
import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.common.gui.JFilter;
import si.quasara.blagajna.common.gui.OrganizationUnitComboBox;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.catalog.data.ProductUtils;
import si.quasara.blagajna.product.data.ProductRole;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.data.ProductTypeGroup;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgRadioButton;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.util.StringUtils;

public class ProductTypesFilterForm extends JFilter<ProductType> {
    private MgTextField queryTextField;
    private JPanel advancedFilterPanel;
    private MgCheckBox showProductTypesIncludedInInventoryField;
    private JPanel filterButtonsPanel;
    private JPanel mainPanel;
    private ProductTypeGroupComboBox productTypeGroupComboBox;
    private MgLabel productTypeGroupLabel;
    private OrganizationUnitComboBox organizationUnitComboBox;
    private MgRadioButton showSoldRadioButton;
    private MgRadioButton showPurchasedRadioButton;
    private MgRadioButton showManufacturedRadioButton;
    private MgRadioButton showAllRadioButton;
    private MgRadioButton showForInventoryRadioButton;

    private Set<ProductRole> productRoles;

    public ProductTypesFilterForm(boolean showOnlyProductsIncludedInInventoryRevisions, Set<ProductRole> productRoles) {
        super(AdvantikModelConstants.MAX_QUERY_RESULTS);
        $$$setupUI$$$();
        this.productRoles = productRoles;
        add(mainPanel);
        initFilter(filterButtonsPanel, advancedFilterPanel);
        if (showOnlyProductsIncludedInInventoryRevisions) {
            showProductTypesIncludedInInventoryField.setEnabled(false);
            showProductTypesIncludedInInventoryField.setSelected(true);
        }
        productTypeGroupComboBox.setVisible(GlobalSettings.getInstance().isUseProductTypesGroups());
        if (!GlobalSettings.getInstance().isProductTypeCatalogVisibilityEnabled()) {
            organizationUnitComboBox.setVisible(false);
            organizationUnitComboBox.setOrganizationUnit(null);
        }
        showManufacturedRadioButton.setVisible(GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.MANUFACTURING));
        setHardcodedUserVisibility();
    }
    
    private void setHardcodedUserVisibility() {
        boolean hardcodedUser = User.currentUser().isHardcoded() || Party.defaultParty().isCanSeeAllProductTypes();
        showAllRadioButton.setVisible(hardcodedUser);
        showSoldRadioButton.setVisible(hardcodedUser);
        showPurchasedRadioButton.setVisible(hardcodedUser);
        showForInventoryRadioButton.setVisible(hardcodedUser);
        if (showManufacturedRadioButton.isVisible()) {
            showManufacturedRadioButton.setVisible(hardcodedUser);
        }
        showProductTypesIncludedInInventoryField.setVisible(hardcodedUser);
    }

    @Override
    public Collection<ProductType> getList(Session session, Integer maxResults) {
        Party organizationUnit = organizationUnitComboBox.getOrganizationUnit();
        Catalog catalog = organizationUnit == null ? null : organizationUnit.getCatalog();
        ProductTypeSearchData searchData = getFilterData();
        Query query = session.createQuery("SELECT DISTINCT pt FROM ProductType pt " +
                "LEFT JOIN pt.metric ptm " +
                "LEFT JOIN pt.inputTaxType itt " +
                "LEFT JOIN pt.productTypeGroup ptg " +
                "WHERE " + ProductUtils.createWhereConditions(searchData) +
                (catalog == null ? "" : " AND (size(pt.catalogs) = 0 OR :catalog IN elements(pt.catalogs))"));
        if (maxResults != null) {
            query.setMaxResults(maxResults);
        }
        if (!searchData.getSearchProperties().isEmpty()) {
            query.setString("searchString", StringUtils.addPercentSign(searchData.getSearchString().toLowerCase(), false));
        }
        ProductTypeGroup group = searchData.getProductTypeGroup();
        if (group != null) {
            query.setParameter("group", group);
        }
        if (catalog != null) {
            query.setParameter("catalog", catalog);
        }
        return query.list();
    }

    private ProductTypeSearchData getFilterData() {
        return new ProductTypeSearchData(queryTextField.getText(),
                showProductTypesIncludedInInventoryField.isSelected(), productRoles,
                productTypeGroupComboBox.getProductTypeGroup(), getProductTypeSoldPurchasedManufactured());
    }

    private ProductTypeSearchData.ProductTypeSoldPurchasedManufactured getProductTypeSoldPurchasedManufactured() {
        if (showSoldRadioButton.isSelected()) {
            return ProductTypeSearchData.ProductTypeSoldPurchasedManufactured.SOLD;
        }
        if (showPurchasedRadioButton.isSelected()) {
            return ProductTypeSearchData.ProductTypeSoldPurchasedManufactured.PURCHASED;
        }
        if (showManufacturedRadioButton.isSelected()) {
            return ProductTypeSearchData.ProductTypeSoldPurchasedManufactured.MANUFACTURED;
        }
        if (showForInventoryRadioButton.isSelected()) {
            return ProductTypeSearchData.ProductTypeSoldPurchasedManufactured.FOR_INVENTORY;
        }
        return ProductTypeSearchData.ProductTypeSoldPurchasedManufactured.ALL;
    }

    private void createUIComponents() {
        organizationUnitComboBox = new OrganizationUnitComboBox(true, true);
    }

    public Set<ProductRole> getProductRoles() {
        return productRoles;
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
        mainPanel.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1));
        final MgLabel queryLabel = new MgLabel();
        queryLabel.setText("Query");
        queryLabel.setZz_i18n("ProductsFilterForm.QueryLabel");
        mainPanel.add(queryLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        advancedFilterPanel = new JPanel();
        advancedFilterPanel.setLayout(new GridLayoutManager(5, 2, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(advancedFilterPanel, new GridConstraints(1, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        productTypeGroupLabel = new MgLabel();
        productTypeGroupLabel.setText("Group:");
        productTypeGroupLabel.setZz_i18n("ProductTypesFilterForm.GroupLabel");
        advancedFilterPanel.add(productTypeGroupLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        productTypeGroupComboBox = new ProductTypeGroupComboBox();
        advancedFilterPanel.add(productTypeGroupComboBox, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        organizationUnitComboBox = new OrganizationUnitComboBox();
        organizationUnitComboBox.setNullElementEnabled(true);
        organizationUnitComboBox.setNullMeansAll(true);
        advancedFilterPanel.add(organizationUnitComboBox, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("Org. units:");
        mgLabel1.setZz_i18n("ProductTypesFilterForm.CatalogLabel");
        advancedFilterPanel.add(mgLabel1, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        showProductTypesIncludedInInventoryField = new MgCheckBox();
        showProductTypesIncludedInInventoryField.setText("Show product types included in inventory");
        showProductTypesIncludedInInventoryField.setZz_i18n("ProductsFilterForm.ShowProductTypesIncludedInInventoryLabel");
        advancedFilterPanel.add(showProductTypesIncludedInInventoryField, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(1, 5, new Insets(0, 0, 0, 0), -1, -1));
        advancedFilterPanel.add(panel1, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        showAllRadioButton = new MgRadioButton();
        showAllRadioButton.setRequired(false);
        showAllRadioButton.setSelected(false);
        showAllRadioButton.setSelectedDefault(false);
        showAllRadioButton.setText("all");
        showAllRadioButton.setZz_i18n("ProductsFilterForm.ShowAllRadioButton");
        panel1.add(showAllRadioButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        showSoldRadioButton = new MgRadioButton();
        showSoldRadioButton.setText("sold");
        showSoldRadioButton.setZz_i18n("ProductsFilterForm.ShowSoldRadioButton");
        panel1.add(showSoldRadioButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        showPurchasedRadioButton = new MgRadioButton();
        showPurchasedRadioButton.setText("purchased");
        showPurchasedRadioButton.setZz_i18n("ProductsFilterForm.ShowPurchasedRadioButton");
        panel1.add(showPurchasedRadioButton, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        showManufacturedRadioButton = new MgRadioButton();
        showManufacturedRadioButton.setText("manufactured");
        showManufacturedRadioButton.setZz_i18n("ProductsFilterForm.ShowManufacturedRadioButton");
        panel1.add(showManufacturedRadioButton, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        showForInventoryRadioButton = new MgRadioButton();
        showForInventoryRadioButton.setSelected(true);
        showForInventoryRadioButton.setSelectedDefault(true);
        showForInventoryRadioButton.setText("for inventory");
        showForInventoryRadioButton.setZz_i18n("ProductsFilterForm.ShowForInventoryRadioButton");
        panel1.add(showForInventoryRadioButton, new GridConstraints(0, 4, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel2 = new MgLabel();
        mgLabel2.setText("Show:");
        mgLabel2.setZz_i18n("ProductsFilterForm.ShowLable");
        advancedFilterPanel.add(mgLabel2, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JSeparator separator1 = new JSeparator();
        advancedFilterPanel.add(separator1, new GridConstraints(0, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(panel2, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        queryTextField = new MgTextField();
        queryTextField.setColumns(0);
        queryTextField.setMaxLength(0);
        panel2.add(queryTextField, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, new Dimension(80, -1), new Dimension(150, -1), null, 0, false));
        filterButtonsPanel = new JPanel();
        filterButtonsPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        panel2.add(filterButtonsPanel, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        productTypeGroupLabel.setLabelFor(productTypeGroupComboBox);
        mgLabel1.setLabelFor(organizationUnitComboBox);
        mgLabel2.setLabelFor(showAllRadioButton);
        final ButtonGroup buttonGroup1 = new ButtonGroup();
        buttonGroup1.add(showSoldRadioButton);
        buttonGroup1.add(showPurchasedRadioButton);
        buttonGroup1.add(showManufacturedRadioButton);
        buttonGroup1.add(showAllRadioButton);
        buttonGroup1.add(showForInventoryRadioButton);
    }

    /**
     * @noinspection ALL
     */
    public javax.swing.JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }

}
