/*
 * Lets the user compare sales between two periods, each with its own date interval and its own set
 * of organization units, and lists per-product quantity and net revenue for both side by side.
 * getList reads all four widgets, rejects unbounded intervals, misordered periods or empty unit
 * selections, then runs one HQL query over non-cancelled invoices. Each result row becomes a
 * SaleCompareRow whose Money and Quantity take the row's currency and metric. $$$setupUI$$$
 * creates every widget field, so the constructor must call it before touching them. The protected
 * getters return the current selections as read from the widgets.
 */
package si.quasara.blagajna.sale.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Insets;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.AdvantikModelConstants;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.data.Metric;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.data.Quantity;
import si.quasara.blagajna.common.gui.JFilter;
import si.quasara.blagajna.common.gui.OrganizationUnitMultiComboBox;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.FieldValidationException;
import si.quasara.common.UserException;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.date.JDateIntervalTimeHideableChooser;
import si.quasara.common.gui.mgwidget.MgLabel;

/**
 * Row 0 of the grid holds the period 1 widgets and row 1 the period 2 widgets; getList reads them
 * in the same pairs.
 */
public class SaleCompareFilterForm extends JFilter<SaleCompareRow> {
    private JDateIntervalTimeHideableChooser period1DateIntervalChooser;
    private JDateIntervalTimeHideableChooser period2DateIntervalChooser;
    private JPanel filterButtonsPanel;
    private JPanel mainPanel;
    private OrganizationUnitMultiComboBox period1OrgUnitMultiComboBox;
    private OrganizationUnitMultiComboBox period2OrgUnitMultiComboBox;

    /**
     * $$$setupUI$$$ has to come first because every widget field is null until it runs, and
     * initFilter is handed the buttons panel that it creates.
     */
    public SaleCompareFilterForm() {
        super(AdvantikModelConstants.MAX_QUERY_RESULTS);
        $$$setupUI$$$();
        add(mainPanel);
        initFilter(filterButtonsPanel);
        // Both boxes get the same setting so the two periods' unit selection behaves alike.
        period1OrgUnitMultiComboBox.setToggleChildrenOnParentChecked(false);
        period2OrgUnitMultiComboBox.setToggleChildrenOnParentChecked(false);
        // Both periods start on the current organization unit, so getList's empty-selection checks
        // pass without any user input.
        period1OrgUnitMultiComboBox.setSelectedOrganizationUnits(Arrays.asList(Party.currentOrganizationUnit()));
        period2OrgUnitMultiComboBox.setSelectedOrganizationUnits(Arrays.asList(Party.currentOrganizationUnit()));
    }

    @Override
    protected Collection<? extends SaleCompareRow> getList(Session session, Integer maxResults) {
        DateTimeInterval period1DateInterval = period1DateIntervalChooser.getDateTimeInterval();
        DateTimeInterval period2DateInterval = period2DateIntervalChooser.getDateTimeInterval();
        List<Long> period1OrgUnits = period1OrgUnitMultiComboBox.getSelectedOrganizationUnitIds();
        List<Long> period2OrgUnits = period2OrgUnitMultiComboBox.getSelectedOrganizationUnitIds();
        // Every BETWEEN in the query needs a real from and to date, so an interval that is
        // unbounded ("always") or open on either side is refused before any query runs.
        if (period1DateInterval.isAlways() || period1DateInterval.isOpen()
            || period2DateInterval.isAlways() || period2DateInterval.isOpen()) {
            throw new UserException(I18n.i18n("SaleCompareFilterForm.SelectBothIntervals", "Please enter both intervals"));
        }
        // Only the first period's start is checked against the second period's end, so overlapping
        // periods are accepted: period 1 from 10 to 20 March with period 2 from 1 to 15 March
        // passes, but period 1 starting 16 March against a period 2 ending 15 March is refused.
        if (period1DateInterval.getFromDate().after(period2DateInterval.getToDate())) {
            throw new UserException(I18n.i18n("SaleCompareFilterForm.FirstIntervalStartsAfterSecond", "Please select second interval that starts after first interval."));
        }
        // Each period needs at least one unit; the message's {0} is filled with "1." or "2." and
        // the exception names the offending combo box.
        if (period1OrgUnits.size() == 0) {
            throw new FieldValidationException(
                I18n.i18n("SaleCompareFilterForm.SelectOrgUnit", "Please select org. units for period {0}!", new Object[]{"1."}), period1OrgUnitMultiComboBox);
        }
        if (period2OrgUnits.size() == 0) {
            throw new FieldValidationException(
                I18n.i18n("SaleCompareFilterForm.SelectOrgUnit", "Please select org. units for period {0}!", new Object[]{"2."}), period2OrgUnitMultiComboBox);
        }

        // Per product: quantities and net revenues summed separately for each period
        Query query = session.createQuery("SELECT pt.name, ol.grossUnitPrice.currency, m, \n" +
            "SUM((CASE WHEN vp.id IN (:period1Ids) AND i.documentTimestamp BETWEEN :period1FromDate AND :period1ToDate " +
            "THEN ol.quantity.amount ELSE 0 END)), \n" +
            "SUM((CASE WHEN vp.id IN (:period2Ids) AND i.documentTimestamp BETWEEN :period2FromDate AND :period2ToDate " +
            "THEN ol.quantity.amount ELSE 0 END)),\n" +
            "SUM((CASE WHEN vp.id IN (:period1Ids) AND  i.documentTimestamp BETWEEN :period1FromDate AND " +
            ":period1ToDate THEN " + OrderLine.Hql.netTotalWithBothDiscounts("o", "ol") + " ELSE 0 END)), \n" +
            "SUM((CASE WHEN vp.id IN (:period2Ids) AND i.documentTimestamp BETWEEN :period2FromDate AND :period2ToDate " +
            "THEN " + OrderLine.Hql.netTotalWithBothDiscounts("o", "ol") + " ELSE 0 END))\n" +
            "FROM Invoice i \n" +
            "JOIN i.order o \n" +
            "JOIN o.vendorParty vp \n" +
            "JOIN i.orderLines ol \n" +
            "JOIN ol.productType pt \n" +
            "JOIN pt.metric m\n" +
            "WHERE i.cancelled = false AND ((vp.id IN (:period1Ids) AND i.documentTimestamp BETWEEN :period1FromDate AND :period1ToDate)" +
            " OR (vp.id IN (:period2Ids) AND i.documentTimestamp BETWEEN :period2FromDate AND :period2ToDate)) \n" +
            "GROUP BY pt.id, pt.name, ol.grossUnitPrice.currency, m");
        // The WHERE keeps lines whose invoice fits either period, and each CASE credits a line
        // only to the period it fits; a line fitting both (overlapping dates and a shared unit) is
        // counted in both columns. Rows are grouped by product, currency and metric, so one
        // product sold in two currencies yields two rows. BETWEEN includes both interval ends.
        query.setParameter("period1FromDate", period1DateInterval.getFromDate());
        query.setParameter("period2FromDate", period2DateInterval.getFromDate());
        query.setParameter("period1ToDate", period1DateInterval.getToDate());
        query.setParameter("period2ToDate", period2DateInterval.getToDate());
        // The unit id lists are bound as collections so they expand inside the IN clauses.
        query.setParameterList("period1Ids", period1OrgUnits);
        query.setParameterList("period2Ids", period2OrgUnits);
        // iterate gives untyped rows, each an Object[] in the SELECT order.
        Iterator iterator = query.iterate();
        List<SaleCompareRow> data = new ArrayList<>();
        while (iterator.hasNext()) {
            // Every group has at least one line passing the WHERE and each CASE gives 0 otherwise,
            // so the four sums are numbers rather than null.
            Object[] row = (Object[]) iterator.next();
            String productTypeName = (String) row[0];
            Currency currency = (Currency) row[1];
            Metric metric = (Metric) row[2];
            // The SELECT puts both quantities before both revenues, so indexes 3 and 4 are the
            // period 1 and 2 quantities and 5 and 6 the revenues; a product sold 3 units only in
            // period 1 gives row[3] = 3 and row[4] = 0.
            Money revenue1 = new Money((BigDecimal) row[5], currency);
            Quantity quantity1 = new Quantity((BigDecimal) row[3], metric);
            Money revenue2 = new Money((BigDecimal) row[6], currency);
            Quantity quantity2 = new Quantity((BigDecimal) row[4], metric);
            // Rows are added in the order the query returns them; the query has no ORDER BY.
            data.add(new SaleCompareRow(productTypeName, revenue1, quantity1, revenue2, quantity2));
        }
        return data;
    }

    /**
     * Each getter reads its widget at call time rather than a value cached by getList.
     */
    protected DateTimeInterval getPeriod1DateInterval() {
        return period1DateIntervalChooser.getDateTimeInterval();
    }

    protected DateTimeInterval getPeriod2DateInterval() {
        return period2DateIntervalChooser.getDateTimeInterval();
    }

    /**
     * Returns the selected units as Party objects, whereas getList binds their ids.
     */
    protected List<Party> getPeriod1OrgUnits() {
        return period1OrgUnitMultiComboBox.getSelectedOrganizationUnits();
    }

    protected List<Party> getPeriod2OrgUnits() {
        return period2OrgUnitMultiComboBox.getSelectedOrganizationUnits();
    }

    /**
     * Builds a 2-row, 6-column grid: column 0 is the period label, 1 the date chooser, 2 the unit
     * label, 3 the unit combo box, 4 a spacer, and the buttons panel sits at row 1, column 5.
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(2, 6, new Insets(0, 0, 0, 0), -1, -1));
        period2DateIntervalChooser = new JDateIntervalTimeHideableChooser();
        mainPanel.add(period2DateIntervalChooser,
            new GridConstraints(1, 1, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        period1DateIntervalChooser = new JDateIntervalTimeHideableChooser();
        mainPanel.add(period1DateIntervalChooser,
            new GridConstraints(0, 1, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("1st period");
        // The i18n key set on each label is separate from the English text set on the line above.
        mgLabel1.setZz_i18n("SaleCompareFilterForm.Period1Label");
        mainPanel.add(mgLabel1, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        MgLabel mgLabel2 = new MgLabel();
        mgLabel2.setText("2nd period");
        mgLabel2.setZz_i18n("SaleCompareFilterForm.Period2Label");
        mainPanel.add(mgLabel2, new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        filterButtonsPanel = new JPanel();
        filterButtonsPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(filterButtonsPanel, new GridConstraints(1, 5, 1, 1, 6, 0, 0, 0, null, null, null, 0, false));
        MgLabel mgLabel3 = new MgLabel();
        mgLabel3.setText("Org. units:");
        mgLabel3.setZz_i18n("SaleCompareFilterForm.Period1OrgUnitLabel");
        mainPanel.add(mgLabel3, new GridConstraints(0, 2, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        MgLabel mgLabel4 = new MgLabel();
        mgLabel4.setText("Org. units:");
        mgLabel4.setZz_i18n("SaleCompareFilterForm.Period2OrgUnitLabel");
        mainPanel.add(mgLabel4, new GridConstraints(1, 2, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        period1OrgUnitMultiComboBox = new OrganizationUnitMultiComboBox();
        mainPanel.add(period1OrgUnitMultiComboBox,
            new GridConstraints(0, 3, 1, 1, 8, 0, 4, 0, null, null, null, 0, false));
        period2OrgUnitMultiComboBox = new OrganizationUnitMultiComboBox();
        mainPanel.add(period2OrgUnitMultiComboBox,
            new GridConstraints(1, 3, 1, 1, 8, 0, 4, 0, null, null, null, 0, false));
        Spacer spacer1 = new Spacer();
        mainPanel.add(spacer1, new GridConstraints(0, 4, 1, 1, 0, 1, 4, 1, null, null, null, 0, false));
        Spacer spacer2 = new Spacer();
        mainPanel.add(spacer2, new GridConstraints(1, 4, 1, 1, 0, 1, 4, 1, null, null, null, 0, false));
        // setLabelFor ties each label to the widget on its row.
        mgLabel1.setLabelFor(period1DateIntervalChooser);
        mgLabel2.setLabelFor(period2DateIntervalChooser);
        mgLabel3.setLabelFor(period1OrgUnitMultiComboBox);
        mgLabel4.setLabelFor(period2OrgUnitMultiComboBox);
    }

    /**
     * Returns the same panel the constructor adds to this form.
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
