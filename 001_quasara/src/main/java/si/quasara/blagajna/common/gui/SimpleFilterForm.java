/*
 * Lays out an abstract filter in one row: a label, a query text field and an empty panel. The
 * constructor must run $$$setupUI$$$ before anything else, because the panels are null until it
 * does. It then adds the row and gives the empty third cell to JFilter.initFilter to fill.
 * Subclasses work only through the two protected widgets.
 */
package si.quasara.blagajna.common.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;

import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgTextField;

/**
 * A filter with one query field and the search button. Subclasses set the label's text and build
 * the query from queryTextField in getList.
 */
public abstract class SimpleFilterForm<DATA> extends JFilter<DATA> {

    private JPanel mainPanel;
    private JPanel filterButtonsPanel;
    /**
     * Protected so that subclasses can replace the default "Query:" text.
     */
    protected MgLabel queryLabel;
    /**
     * Subclasses read this text when they build the query. Nothing here trims or validates it.
     */
    protected MgTextField queryTextField;

    public SimpleFilterForm() {
        $$$setupUI$$$();
        add(mainPanel);
        // This call must follow $$$setupUI$$$; before that, filterButtonsPanel is still null.
        initFilter(filterButtonsPanel);
    }

    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1));
        queryLabel = new MgLabel();
        queryLabel.setText("Query:");
        mainPanel.add(queryLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        queryTextField = new MgTextField();
        // Of the three cells, only the query field grows sideways, with a preferred width of 150.
        mainPanel.add(queryTextField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        filterButtonsPanel = new JPanel();
        // A one-cell grid that holds whatever initFilter puts into it.
        filterButtonsPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(filterButtonsPanel, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
    }

    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
