/*
 * Builds a search form for catalog products and turns its inputs into a query against the product
 * DAO. The constructor lays out the widgets, hands the buttons and advanced panels to the JFilter
 * base, and hides field checkboxes that the settings turn off. When getList is called,
 * getFilterData gathers the query text, the chosen fields, the category set through
 * setCatalogCategory and the subcategory flag into a CatalogProductSearchData. The DAO returns up
 * to maxResults products, which are then sorted with CatalogEntrySortComparator.
 */
package si.quasara.blagajna.product.selector.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Dimension;
import java.awt.Insets;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.hibernate.Session;

import si.quasara.blagajna.AdvantikModelConstants;
import si.quasara.blagajna.common.gui.JFilter;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.order.gui.touchscreen.productselector.catalog.CatalogEntrySortComparator;
import si.quasara.blagajna.product.catalog.dao.CatalogProductDAO;
import si.quasara.blagajna.product.catalog.data.CatalogCategory;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.catalog.gui.CatalogProductForm;
import si.quasara.blagajna.product.gui.CatalogProductSearchData;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgTextField;

public class CatalogProductsFilterForm extends JFilter<CatalogProduct> {
    private MgTextField queryTextField;
    private MgCheckBox barcodeCheckBox;
    private MgCheckBox nameCheckBox;
    private MgCheckBox codeCheckBox;
    private JPanel advancedFilterPanel;
    private MgCheckBox descriptionCheckBox;
    private MgCheckBox recursiveCheckBox;
    private JPanel filterButtonsPanel;
    private JPanel mainPanel;
    private MgLabel nothingCheckedLabel;
    private MgCheckBox showDeletedCheckBox;

    /**
     * Category the search is limited to; it stays null until setCatalogCategory is called and is
     * passed into the search data as it stands.
     */
    private CatalogCategory catalogCategory;

    public CatalogProductsFilterForm() {
        this(false);
    }

    public CatalogProductsFilterForm(boolean showRecursiveCheckbox) {
        // The base filter gets the model-wide cap on query results.
        super(AdvantikModelConstants.MAX_QUERY_RESULTS);
        // Must run first, since mainPanel and every checkbox and panel field stay null until it
        // builds them.
        $$$setupUI$$$();
        add(mainPanel);
        setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        initFilter(filterButtonsPanel, advancedFilterPanel);
        // The subcategory box is shown only on request and then starts unchecked; when hidden, its
        // state is still read into every search.
        recursiveCheckBox.setVisible(showRecursiveCheckbox);
        if (showRecursiveCheckbox) {
            recursiveCheckBox.setSelected(false);
        }
        // Each extra search field gets a checkbox only when the product form or the global or
        // organization-unit settings enable it.
        codeCheckBox.setVisible(CatalogProductForm.isCodeFieldVisible());
        descriptionCheckBox.setVisible(GlobalSettings.getInstance()
                .isDescriptionOnProductTypeOptionVisible());
        barcodeCheckBox.setVisible(OrganizationUnitSettings.getInstance()
                .isUseBarcode());
        // if the code, description and barcode checkboxes are all invisible,
        // hide the name checkbox and the "nothing checked" label as well
        if (!(codeCheckBox.isVisible()
                || descriptionCheckBox.isVisible()
                || barcodeCheckBox.isVisible())){
            nameCheckBox.setVisible(false);
            nothingCheckedLabel.setVisible(false);
        }
    }

    public boolean isShowDeleted() {
        // The show-deleted state is not part of the search data built below; callers read it
        // through this method.
        return showDeletedCheckBox.isSelected();
    }

    @Override
    public Collection<? extends CatalogProduct> getList(Session session,
                                                        Integer maxResults) {
        // The DAO applies the limit and sorting comes afterwards, so only the returned products
        // are ordered, and the list must allow in-place changes.
        List<CatalogProduct> results =
                CatalogProductDAO
                        .getInstance(session)
                        .findAll(getFilterData(), maxResults);
        Collections.sort(results, new CatalogEntrySortComparator());
        return results;
    }

    private CatalogProductSearchData getFilterData() {
        Set<String> queryFields = new HashSet<String>();
        // Fields are collected only in advanced mode; in any other mode the set stays empty
        // whatever the boxes show. Example: advanced mode with Name and Barcode checked gives
        // {name, barcode}, while an empty set is what the form's own note calls searching all
        // fields.
        if (getMode() == FilterMode.ADVANCED) {
            // Each box is read by isSelected alone, without regard to whether it is visible.
            if (codeCheckBox.isSelected()) {
                queryFields.add("code");
            }
            if (nameCheckBox.isSelected()) {
                queryFields.add("name");
            }
            if (barcodeCheckBox.isSelected()) {
                queryFields.add("barcode");
            }
            if (descriptionCheckBox.isSelected()) {
                queryFields.add("description");
            }
        }

        // The query text goes in as typed, and the category may be null.
        return new CatalogProductSearchData(
                queryFields,
                queryTextField.getText(),
                false,
                catalogCategory,
                recursiveCheckBox.isSelected());
    }

    public void setCatalogCategory(CatalogCategory catalogCategory) {
        this.catalogCategory = catalogCategory;
    }

    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        // Two rows in one column: the query row above, the field checkboxes below.
        mainPanel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1));
        JPanel queryPanel = new JPanel();
        // The query row has five columns: caption, text field, subcategory box, show-deleted box,
        // and the filter buttons panel at the right.
        queryPanel.setLayout(new GridLayoutManager(1, 5, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(queryPanel,
                new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null, 0, false));
        queryTextField = new MgTextField();
        // Zero columns leaves the width to the grid constraints below, which give the field a
        // preferred width of 150 pixels.
        queryTextField.setColumns(0);
        queryTextField.setMaxLength(0);
        queryPanel.add(queryTextField,
                new GridConstraints(0, 1, 1, 1, 8, 1, 2, 0, null, new Dimension(150, -1), null, 0, false));
        filterButtonsPanel = new JPanel();
        filterButtonsPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        queryPanel.add(filterButtonsPanel,
                new GridConstraints(0, 4, 1, 1, 0, 1, 4, 0, null, null, null, 0, false));
        MgLabel queryLabel = new MgLabel();
        queryLabel.setText("Query");
        queryLabel.setZz_i18n("CatalogProductsFilterForm.QueryLabel");
        queryPanel.add(queryLabel,
                new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        recursiveCheckBox = new MgCheckBox();
        recursiveCheckBox.setText("Search in subcategories");
        recursiveCheckBox.setZz_i18n("ProductsFilterForm.SubcategoriesLabel");
        queryPanel.add(recursiveCheckBox,
                new GridConstraints(0, 2, 1, 1, 8, 0, 3, 0, null, null, null, 0, false));
        showDeletedCheckBox = new MgCheckBox();
        showDeletedCheckBox.setText("Show deleted");
        showDeletedCheckBox.setZz_i18n("ProductsFilterForm.ShowDeletedCheckBox");
        queryPanel.add(showDeletedCheckBox,
                new GridConstraints(0, 3, 1, 1, 8, 0, 3, 0, null, null, null, 0, false));
        advancedFilterPanel = new JPanel();
        // Six columns: caption, then the Code, Name, Description and Barcode boxes, then the note
        // about an empty choice.
        advancedFilterPanel.setLayout(new GridLayoutManager(1, 6, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(advancedFilterPanel,
                new GridConstraints(1, 0, 1, 1, 8, 2, 3, 3, null, null, null, 0, true));
        MgLabel queryFieldsLabel = new MgLabel();
        queryFieldsLabel.setText("Search only for");
        queryFieldsLabel.setZz_i18n("CatalogProductsFilterForm.QueryFieldsLabel");
        advancedFilterPanel.add(queryFieldsLabel,
                new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        codeCheckBox = new MgCheckBox();
        codeCheckBox.setText("Code");
        codeCheckBox.setZz_i18n("CatalogProductsFilterForm.CodeLabel");
        advancedFilterPanel.add(codeCheckBox,
                new GridConstraints(0, 1, 1, 1, 8, 0, 3, 0, null, null, null, 0, false));
        nameCheckBox = new MgCheckBox();
        nameCheckBox.setText("Name");
        nameCheckBox.setZz_i18n("CatalogProductsFilterForm.NameLabel");
        advancedFilterPanel.add(nameCheckBox,
                new GridConstraints(0, 2, 1, 1, 8, 0, 3, 0, null, null, null, 0, false));
        descriptionCheckBox = new MgCheckBox();
        descriptionCheckBox.setText("Description");
        descriptionCheckBox.setZz_i18n("ProductsFilterForm.DescriptionLabel");
        advancedFilterPanel.add(descriptionCheckBox,
                new GridConstraints(0, 3, 1, 1, 8, 0, 3, 0, null, null, null, 0, false));
        barcodeCheckBox = new MgCheckBox();
        barcodeCheckBox.setText("Barcode");
        barcodeCheckBox.setZz_i18n("CatalogProductsFilterForm.BarcodeLabel");
        advancedFilterPanel.add(barcodeCheckBox,
                new GridConstraints(0, 4, 1, 1, 8, 0, 3, 0, null, null, null, 0, false));
        nothingCheckedLabel = new MgLabel();
        nothingCheckedLabel.setText("(if nothing checked, searches for all fields)");
        nothingCheckedLabel.setZz_i18n("Catalog.ProductForm.NothingCheckedLabel");
        advancedFilterPanel.add(nothingCheckedLabel,
                new GridConstraints(0, 5, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        // Ties the caption to the Name box as the component it labels.
        queryFieldsLabel.setLabelFor(nameCheckBox);
    }

    public JComponent $$$getRootComponent$$$() {
        // Returns the same panel that the constructor adds to this form.
        return mainPanel;
    }

}
