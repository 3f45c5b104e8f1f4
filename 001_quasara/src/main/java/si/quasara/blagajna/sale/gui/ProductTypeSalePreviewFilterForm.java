/*
 * Builds the filter controls, then lets the customizer decide which are visible and what is
 * preselected. On each run, getList requires at least one document source and builds a
 * ProductTypeSaleReport from the current control values, with every other report option fixed. It
 * takes the report's rows and, if the customizer asks, merges them per product. The specify-by
 * options count only while their check box is visible and selected, but the time interval and
 * sources are read from their controls whether shown or not. The constructor must run
 * $$$setupUI$$$ before anything touches the component fields, which are null until then.
 */
package si.quasara.blagajna.sale.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Insets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.JFilter;
import si.quasara.blagajna.common.gui.JSelectField;
import si.quasara.blagajna.common.gui.TextRenderer;
import si.quasara.blagajna.order.gui.selectors.JDateIntervalAndOrgUnitField;
import si.quasara.common.ValidationException;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.renderer.MgListCellRenderer;

/**
 * Filter of the sale-by-products preview. The rows come from ProductTypeSaleReport; a customizer
 * decides which options are shown and their defaults.
 */
public class ProductTypeSalePreviewFilterForm extends JFilter<ProductTypeSaleReportRow> {

    /**
     * Chooses which options the filter shows and how it starts.
     */
    public interface FilterCustomizer {
        /**
         * Visibility answers are read once, in the constructor; hiding a check box also makes its
         * isSpecifyBy getter return false.
         */
        boolean isProductTypeGroupsCheckBoxVisible();

        boolean isSalesAgentsCheckBoxVisible();

        boolean isWorkstationsGroupsCheckBoxVisible();

        /**
         * Governs both the label and the combo box; hiding them does not stop the preselected
         * interval from being used.
         */
        boolean isGroupByTimeIntervalVisible();

        boolean isDocumentTypeSelectorVisible();

        ProductTypeSaleReportGroupIntervals getDefaultProductTypeSaleReportGroupInterval();

        /**
         * True merges the rows of one product that differ only in price into one row.
         */
        boolean shouldMergeProducts();

        /**
         * These sources start selected and the user can change them only while the selector is
         * visible; an empty collection makes every run fail validation until one is picked.
         */
        Collection<ProductTypeSaleReport.Source> getDefaultDocumentDataSources();
    }

    /**
     * Both renderers compare options with this exact instance using ==, so this object must be the
     * one put into the option lists to show as Invoices; any other option is labelled Dispatch
     * documents.
     */
    public static final ProductTypeSaleReport.Source INVOICES = ProductTypeSaleReport.Source.getSourceForInvoices(false, false);

    /**
     * Kept because getList asks shouldMergeProducts on every run, not just at construction.
     */
    private final FilterCustomizer customizer;

    private JPanel mainPanel;
    private JPanel filterButtonsPanel;
    private JDateIntervalAndOrgUnitField dateIntervalAndOrgUnitField;
    private MgCheckBox productTypeGroupsCheckBox;
    private MgCheckBox salesAgentsCheckBox;
    private MgCheckBox workstationsCheckBox;
    private MgLabel groupByTimeIntervalLabel;
    private MgComboBox groupByTimeIntervalComboBox;
    private JSelectField documentTypeSelectField;

    public ProductTypeSalePreviewFilterForm(FilterCustomizer customizer) {
        super();
        this.customizer = customizer;
        // Creates and lays out every component; the lines after it would fail on null fields if
        // this ran later.
        $$$setupUI$$$();
        add(mainPanel);
        initFilter(filterButtonsPanel);

        productTypeGroupsCheckBox.setVisible(customizer.isProductTypeGroupsCheckBoxVisible());
        salesAgentsCheckBox.setVisible(customizer.isSalesAgentsCheckBoxVisible());
        workstationsCheckBox.setVisible(customizer.isWorkstationsGroupsCheckBoxVisible());
        groupByTimeIntervalLabel.setVisible(customizer.isGroupByTimeIntervalVisible());
        groupByTimeIntervalComboBox.setVisible(customizer.isGroupByTimeIntervalVisible());
        // The enum values are added before setSelectedItem, so the default is already among the
        // combo's items when it is chosen.
        groupByTimeIntervalComboBox.addItems(ProductTypeSaleReportGroupIntervals.values());
        groupByTimeIntervalComboBox.setRenderer(MgListCellRenderer.createLocalizedRenderer());
        groupByTimeIntervalComboBox.setSelectedItem(customizer.getDefaultProductTypeSaleReportGroupInterval());
        documentTypeSelectField.setRenderer(new TextRenderer() {
            @Override
            public String render(Object obj) {
                return obj == INVOICES ? I18n.i18n("ProductTypeSalePreviewFilterForm.Invoices", "Invoices")
                        : I18n.i18n("ProductTypeSalePreviewFilterForm.DispatchDocuments", "Dispatch documents");
            }
        });
        documentTypeSelectField.setOptions(Arrays.asList(INVOICES, ProductTypeSaleReport.Source.DISPATCH_DOCUMENTS));
        // The default sources are copied into a new HashSet, so the field is not handed the
        // customizer's own collection.
        documentTypeSelectField.setSelectedOptions(new HashSet<ProductTypeSaleReport.Source>(customizer.getDefaultDocumentDataSources()));
        documentTypeSelectField.setVisible(customizer.isDocumentTypeSelectorVisible());
    }

    @Override
    protected Collection<? extends ProductTypeSaleReportRow> getList(Session session, Integer maxResults) {
        // An empty selection stops the run with a ValidationException before any report is built.
        Collection<ProductTypeSaleReport.Source> sources = documentTypeSelectField.getSelectedOptions();
        if (sources.isEmpty()) {
            throw new ValidationException(I18n.i18n("ProductTypeSalePreviewFilterForm.NoDocumentTypeSelected", "You must select at least one document type!"));
        }
        // Only the org units, date interval, by-unit choice, the three specify-by flags, the time
        // interval and the sources come from the form; every other flag is false, the order is
        // BY_NAME and an empty set of Long ids is passed.
        ProductTypeSaleReport report = new ProductTypeSaleReport(dateIntervalAndOrgUnitField.getSelectedOrganizationUnits(),
                dateIntervalAndOrgUnitField.getDateInterval(), isByOrganizationUnit(), false, false, false, false, false,
                ProductTypeSaleReportOrder.BY_NAME, false, isSpecifyByProductTypeGroups(), false, isSpecifyBySalesAgents(),
                false, false, false, false, getGroupByTimeInterval(), false, false, isSpecifyByWorkstations(),
                new HashSet<Long>(), sources);
        List<ProductTypeSaleReportRow> rows = report.getDataSource().getRows();
        // Merging happens after the report has produced its rows, so it works on whatever grouping
        // the report chose.
        return customizer.shouldMergeProducts() ? mergeProducts(rows) : rows;
    }

    /**
     * Rows are grouped by a six-value key: org unit name, product type id, workstation, sales
     * agent, product group and date; price is not in the key. Arrays.asList lists compare element
     * by element, nulls included, so equal values land in one entry, and the LinkedHashMap keeps
     * first-seen order. The first row for a key is kept and later rows are merged into it, so that
     * row object is changed. For rows A (product 5, day 1, price 2), B (product 5, day 1, price 3)
     * and C (product 6, day 1), the result is A with B merged in, then C.
     */
    private static List<ProductTypeSaleReportRow> mergeProducts(List<ProductTypeSaleReportRow> rows) {
        Map<List<Object>, ProductTypeSaleReportRow> merged = new LinkedHashMap<List<Object>, ProductTypeSaleReportRow>();
        for (ProductTypeSaleReportRow row : rows) {
            List<Object> key = Arrays.<Object>asList(row.getOrgUnitName(), row.getProductTypeId(), row.getWorkstationName(),
                    row.getSalesAgentName(), row.getProductTypeGroupName(), row.getDate());
            ProductTypeSaleReportRow existing = merged.get(key);
            if (existing == null) {
                merged.put(key, row);
            } else {
                existing.merge(row);
            }
        }
        return new ArrayList<ProductTypeSaleReportRow>(merged.values());
    }


    public boolean isByOrganizationUnit() {
        return dateIntervalAndOrgUnitField.isByOrganizationUnitRadioButtonSelected();
    }

    public boolean isSpecifyByWorkstations() {
        // Requiring visibility keeps a check box that is selected but hidden from splitting the
        // report.
        return workstationsCheckBox.isVisible() && workstationsCheckBox.isSelected();
    }

    public boolean isSpecifyBySalesAgents() {
        return salesAgentsCheckBox.isVisible() && salesAgentsCheckBox.isSelected();
    }

    public boolean isSpecifyByProductTypeGroups() {
        return productTypeGroupsCheckBox.isVisible() && productTypeGroupsCheckBox.isSelected();
    }

    public ProductTypeSaleReportGroupIntervals getGroupByTimeInterval() {
        // A null selection falls back to NONE, so getList never passes a null interval to the
        // report.
        ProductTypeSaleReportGroupIntervals interval = (ProductTypeSaleReportGroupIntervals) groupByTimeIntervalComboBox.getSelectedItem();
        return interval == null ? ProductTypeSaleReportGroupIntervals.NONE : interval;
    }

    /**
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        // Two rows by six columns: the date and org unit field in column 0 and the buttons panel
        // in column 5 each span both rows, with the options between them.
        mainPanel.setLayout(new GridLayoutManager(2, 6, new Insets(0, 0, 0, 0), -1, -1));
        dateIntervalAndOrgUnitField = new JDateIntervalAndOrgUnitField();
        mainPanel.add(dateIntervalAndOrgUnitField.$$$getRootComponent$$$(), new GridConstraints(0, 0, 2, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        productTypeGroupsCheckBox = new MgCheckBox();
        productTypeGroupsCheckBox.setText("Specify by product groups");
        productTypeGroupsCheckBox.setZz_i18n("ProductTypeSalePreviewFilterForm.ProductTypeGroupsCheckBox");
        mainPanel.add(productTypeGroupsCheckBox, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        salesAgentsCheckBox = new MgCheckBox();
        salesAgentsCheckBox.setText("Specify by sales agents");
        salesAgentsCheckBox.setZz_i18n("ProductTypeSalePreviewFilterForm.SalesAgentsCheckBox");
        mainPanel.add(salesAgentsCheckBox, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        workstationsCheckBox = new MgCheckBox();
        workstationsCheckBox.setText("Specify by workstations");
        workstationsCheckBox.setZz_i18n("ProductTypeSalePreviewFilterForm.WorkstationsCheckBox");
        mainPanel.add(workstationsCheckBox, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        groupByTimeIntervalLabel = new MgLabel();
        groupByTimeIntervalLabel.setText("Group by:");
        groupByTimeIntervalLabel.setZz_i18n("ProductTypeSalePreviewFilterForm.GroupByTimeIntervalLabel");
        mainPanel.add(groupByTimeIntervalLabel, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        groupByTimeIntervalComboBox = new MgComboBox();
        mainPanel.add(groupByTimeIntervalComboBox, new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        documentTypeSelectField = new JSelectField();
        // Multiple selection lets invoices and dispatch documents be chosen together.
        documentTypeSelectField.setMultipleSelection(true);
        mainPanel.add(documentTypeSelectField, new GridConstraints(1, 3, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        filterButtonsPanel = new JPanel();
        filterButtonsPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(filterButtonsPanel, new GridConstraints(0, 5, 2, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        groupByTimeIntervalLabel.setLabelFor(groupByTimeIntervalComboBox);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        // Returns mainPanel, the same panel the constructor adds to this form.
        return mainPanel;
    }
}
