/*
 * A Swing filter form for work orders that turns the current widget values into one HQL query. The
 * constructor builds the layout, fills the status list and hands the buttons panel and advanced
 * panel to the JFilter base. getList appends a condition only for each filter that holds a value,
 * then binds the matching parameters under the same tests. init presets the worker, product type,
 * metric and date interval. Metric has no widget and is assigned only in init, so it narrows
 * results only after init is called with a non-null metric.
 */
package si.quasara.blagajna.workorder;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Dimension;
import java.awt.Insets;
import java.util.Collection;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.AdvantikModelConstants;
import si.quasara.blagajna.common.data.Metric;
import si.quasara.blagajna.common.gui.JFilter;
import si.quasara.blagajna.common.gui.OrganizationUnitComboBox;
import si.quasara.blagajna.order.gui.selectors.JPartyField;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.gui.JProductTypeField;
import si.quasara.blagajna.workorder.data.WorkOrder;
import si.quasara.blagajna.workorder.data.WorkOrderStatus;
import si.quasara.common.data.DateInterval;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.date.JDateIntervalChooser;
import si.quasara.common.gui.mgwidget.MgEnumComboBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.gui.renderer.LocalizedListCellRenderer;
import si.quasara.common.hibernate.util.HqlUtils;

public class WorkOrderFilterForm extends JFilter<WorkOrder> {
    private JPanel mainPanel;
    private JPanel filterButtonsPanel;
    private MgTextField queryTextField;
    private JDateIntervalChooser dateIntervalChooser;
    private JPanel advancedFilterPanel;
    private OrganizationUnitComboBox orgUnitComboBox;
    private MgEnumComboBox statusComboBox;
    private JPartyField workerField;
    private JProductTypeField productTypeField;

    /**
     * When non-null, getList keeps only work orders with at least one line whose product type has
     * this metric. When null, no metric condition is added.
     */
    private Metric metric;

    public WorkOrderFilterForm() {
        super(AdvantikModelConstants.MAX_QUERY_RESULTS);
        // Must run first: every widget field stays null until the layout builder creates it, so
        // the statusComboBox calls below depend on it.
        $$$setupUI$$$();

        // The leading null entry lets the user leave status unset, and getList treats a null
        // selection as no status condition.
        statusComboBox.addItem(null);
        statusComboBox.addItems(WorkOrderStatus.values());
        statusComboBox.setRenderer(new LocalizedListCellRenderer());

        add(mainPanel);
        initFilter(filterButtonsPanel, advancedFilterPanel);
    }

    @Override
    protected Collection<? extends WorkOrder> getList(Session session, Integer maxResults) {
        // The product type is resolved once with the session and reused for both the query text
        // and the binding, so the clause and its parameter always agree.
        ProductType productType = productTypeField.getProductType(session);
        // LEFT JOINs keep work orders whose customer, recipient, worker, organization unit, output
        // product type or output inventory is missing, while still letting the search text match
        // any of their names. Each optional clause ends with a space so the concatenated HQL stays
        // well formed. The product and metric filters use EXISTS subqueries, so a work order with
        // several matching lines is returned only once.
        Query query = session.createQuery("SELECT wo FROM WorkOrder wo" +
                " LEFT JOIN wo.customer c LEFT JOIN wo.recipient r LEFT JOIN wo.worker w" +
                " LEFT JOIN wo.organizationUnit ou" +
                " LEFT JOIN wo.outputProductType opt LEFT JOIN wo.outputInventory oi" +
                " WHERE (:orgUnit IS NULL OR ou=:orgUnit) " +
                DateTimeInterval.Hql.createDateIntervalCondition("AND ",
                        dateIntervalChooser.getDateTimeInterval(), "wo.timestamp") + " " +
                HqlUtils.createSearchStringCondition("AND ", queryTextField.getText(),
                        new String[]{"wo.number", "wo.comment", "c.name", "r.name", "w.name", "ou.name",
                                "opt.name", "oi.name"}) + " " +
                (statusComboBox.getSelectedItem() == null ? "" : "AND wo.status=:status ") +
                (workerField.getParty() == null ? "" : "AND w.party=:workerParty ") +
                (productType == null ? "" :
                        "AND EXISTS (SELECT 1 FROM WorkOrderLine wol WHERE wol.workOrder = wo AND wol.productType = :productType) ") +
                (metric == null ? "" :
                        "AND EXISTS (SELECT 1 FROM WorkOrderLine wol WHERE wol.workOrder = wo AND wol.productType.metric = :metric) "));
        // Always bound, because :orgUnit is always part of the query text. A null unit satisfies
        // the IS NULL branch and matches every work order.
        query.setParameter("orgUnit", orgUnitComboBox.getOrganizationUnit());
        DateTimeInterval.Hql.setQueryParameters(query, dateIntervalChooser.getDateTimeInterval());
        HqlUtils.setSearchStringQueryParameters(query, queryTextField.getText());
        // Each guard repeats the test that added the clause above, so a parameter is bound exactly
        // when its placeholder is present in the query.
        if (statusComboBox.getSelectedItem() != null) query.setParameter("status",
                statusComboBox.getSelectedItem());
        if (workerField.getParty() != null) query.setParameter("workerParty", workerField.getParty());
        if (productType != null) query.setParameter("productType", productType);
        if (metric != null) query.setParameter("metric", metric);
        // A null maxResults leaves the result count unlimited. A number caps it, for example 500
        // returns at most 500 rows.
        if (maxResults != null) query.setMaxResults(maxResults);
        return query.list();
    }

    /**
     * Presets the filters before a query runs. Passing null for metric removes the metric
     * condition, because getList checks the field for null.
     */
    public void init(Party worker, ProductType productType, Metric metric,
                     DateInterval dateInterval) {
        this.workerField.setParty(worker);
        this.productTypeField.setProductType(productType);
        this.metric = metric;
        this.dateIntervalChooser.setDateInterval(dateInterval);
    }

    // Builds the form's components and layout.
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        // Two rows and five columns. Row 0 holds the query label, text field, interval label,
        // interval chooser and the buttons panel in columns 0 to 4. Row 1 holds the advanced
        // panel.
        mainPanel.setLayout(new GridLayoutManager(2, 5, new Insets(0, 0, 0, 0), -1, -1));
        MgLabel queryLabel = new MgLabel();
        queryLabel.setText("Query");
        queryLabel.setZz_i18n("OrderFilterForm.QueryLabel");
        mainPanel.add(queryLabel, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        advancedFilterPanel = new JPanel();
        // Four rows for organization unit, status, worker and product, each with its label in
        // column 0 and its widget starting at column 1.
        advancedFilterPanel.setLayout(new GridLayoutManager(4, 5, new Insets(0, 0, 0, 0), -1, -1));
        // This cell spans all five columns of row 1, so the advanced filters stretch under the
        // whole top row.
        mainPanel.add(advancedFilterPanel, new GridConstraints(1, 0, 1, 5, 0, 3, 0, 3, null, null, null, 0, true));
        MgLabel orgUnitLabel = new MgLabel();
        orgUnitLabel.setText("Org. unit:");
        orgUnitLabel.setZz_i18n("OrderFilterForm.PurchaseVendorFormLabel");
        advancedFilterPanel.add(orgUnitLabel, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        orgUnitComboBox = new OrganizationUnitComboBox();
        advancedFilterPanel.add(orgUnitComboBox,
                new GridConstraints(0, 1, 1, 4, 8, 0, 2, 0, null, null, null, 0, false));
        MgLabel statusLabel = new MgLabel();
        statusLabel.setText("Status:");
        statusLabel.setZz_i18n("OrderFilterForm.StatusLabel");
        advancedFilterPanel.add(statusLabel, new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        statusComboBox = new MgEnumComboBox<>();
        advancedFilterPanel.add(statusComboBox, new GridConstraints(1, 1, 1, 4, 8, 0, 0, 0, null, null, null, 0, false));
        productTypeField = new JProductTypeField();
        advancedFilterPanel.add(productTypeField,
                new GridConstraints(3, 1, 1, 1, 8, 0, 3, 3, null, null, null, 0, false));
        workerField = new JPartyField();
        advancedFilterPanel.add(workerField, new GridConstraints(2, 1, 1, 1, 0, 0, 3, 3, null, null, null, 0, false));
        MgLabel workerLabel = new MgLabel();
        workerLabel.setText("Worker:");
        workerLabel.setZz_i18n("WorkOrderFilterForm.WorkerLabel");
        advancedFilterPanel.add(workerLabel, new GridConstraints(2, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        MgLabel productLabel = new MgLabel();
        productLabel.setText("Product:");
        productLabel.setZz_i18n("WorkOrderFilterForm.ProductLabel");
        advancedFilterPanel.add(productLabel, new GridConstraints(3, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        filterButtonsPanel = new JPanel();
        filterButtonsPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(filterButtonsPanel, new GridConstraints(0, 4, 1, 1, 0, 1, 4, 0, null, null, null, 0, false));
        queryTextField = new MgTextField();
        queryTextField.setColumns(40);
        queryTextField.setMaxLength(0);
        mainPanel.add(queryTextField,
                new GridConstraints(0, 1, 1, 1, 8, 1, 2, 0, null, new Dimension(150, -1), null, 0, false));
        MgLabel intervalLabel = new MgLabel();
        intervalLabel.setText("Interval:");
        intervalLabel.setZz_i18n("OrderFilterForm.IntervalLabel");
        mainPanel.add(intervalLabel, new GridConstraints(0, 2, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        dateIntervalChooser = new JDateIntervalChooser();
        mainPanel.add(dateIntervalChooser, new GridConstraints(0, 3, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        // Links each label to its component, so a label's mnemonic moves focus to that widget.
        queryLabel.setLabelFor(queryTextField);
        orgUnitLabel.setLabelFor(orgUnitComboBox);
        statusLabel.setLabelFor(statusComboBox);
        workerLabel.setLabelFor(workerField);
        productLabel.setLabelFor(productTypeField);
        intervalLabel.setLabelFor(dateIntervalChooser);
    }

    /**
     * Returns the root panel that holds the whole layout built above.
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
