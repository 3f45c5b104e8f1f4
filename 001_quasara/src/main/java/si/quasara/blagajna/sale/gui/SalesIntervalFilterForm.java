/*
 * Lets the user filter sales intervals by a date range and an organization unit and lists the
 * matches. getList turns the current widget values into a SalesIntervalSearchData and hands it
 * with the result limit to SalesIntervalDAO. $$$setupUI$$$ creates the widget fields, so the
 * constructor runs it before configuring them or calling initFilter.
 */
package si.quasara.blagajna.sale.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Insets;
import java.util.Collection;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.hibernate.Session;

import si.quasara.blagajna.AdvantikModelConstants;
import si.quasara.blagajna.common.gui.JFilter;
import si.quasara.blagajna.common.gui.OrganizationUnitComboBox;
import si.quasara.blagajna.sale.dao.SalesIntervalDAO;
import si.quasara.blagajna.sale.data.SalesInterval;
import si.quasara.blagajna.sale.gui.salesinterval.SalesIntervalSearchData;
import si.quasara.common.gui.date.JDateIntervalTimeHideableChooser;
import si.quasara.common.gui.mgwidget.MgLabel;

public class SalesIntervalFilterForm extends JFilter<SalesInterval> {
    private JPanel mainPanel;
    private OrganizationUnitComboBox organizationUnitComboBox;
    private JDateIntervalTimeHideableChooser dateIntervalChooser;
    private JPanel filterButtonsPanel;

    /**
     * The unit box is configured after $$$setupUI$$$ has created it and before initFilter receives
     * the buttons panel.
     */
    public SalesIntervalFilterForm() {
        super(AdvantikModelConstants.MAX_QUERY_RESULTS);
        $$$setupUI$$$();
        add(mainPanel);
        // The box offers an empty choice, and setNullMeansAll marks that choice as standing for
        // every unit rather than for no unit.
        organizationUnitComboBox.setNullElementEnabled(true);
        organizationUnitComboBox.setNullMeansAll(true);
        initFilter(filterButtonsPanel);
    }

    @Override
    public Collection<? extends SalesInterval> getList(Session session, Integer maxResults) {
        // The search data is rebuilt from the widgets on every call, so the list reflects the
        // filter as it is at that moment.
        return SalesIntervalDAO.getInstance(session).findAll(getFilterData(), maxResults);
    }

    /**
     * The dates are taken from the chooser as they are, the third and fourth constructor arguments
     * are left null, and the unit is the one selected in the box.
     */
    private SalesIntervalSearchData getFilterData() {
        return new SalesIntervalSearchData(dateIntervalChooser.getFromDate(),
            dateIntervalChooser.getToDate(), null, null, organizationUnitComboBox.getOrganizationUnit());
    }

    /**
     * Builds a 2-row, 3-column grid: the unit label and combo box (spanning columns 1 and 2) on
     * row 0, and the time label, date chooser and buttons panel on row 1.
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(2, 3, new Insets(0, 0, 0, 0), -1, -1));
        dateIntervalChooser = new JDateIntervalTimeHideableChooser();
        mainPanel.add(dateIntervalChooser, new GridConstraints(1, 1, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("In time from:");
        mgLabel1.setZz_i18n("SalesIntervalFilterForm.FromTimeLabel");
        mainPanel.add(mgLabel1, new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        MgLabel mgLabel2 = new MgLabel();
        mgLabel2.setText("Organization unit:");
        mgLabel2.setZz_i18n("SalesIntervalFilterForm.OrganizationUnitLabel");
        mainPanel.add(mgLabel2, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        organizationUnitComboBox = new OrganizationUnitComboBox();
        mainPanel.add(organizationUnitComboBox, new GridConstraints(0, 1, 1, 2, 8, 0, 2, 0, null, null, null, 0, false));
        filterButtonsPanel = new JPanel();
        filterButtonsPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(filterButtonsPanel, new GridConstraints(1, 2, 1, 1, 2, 1, 4, 0, null, null, null, 0, false));
        mgLabel2.setLabelFor(organizationUnitComboBox);
    }

    /**
     * Returns the same panel the constructor adds to this form.
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
