/*
 * A panel with one check box per order preparation point of the current organization unit, sorted
 * by name with the default-locale Collator and laid out in a SpringLayout grid of at most 7 rows.
 * Each box starts from its point's enabled flag. updateData writes every box back to the database
 * in one transaction, setSelected ticks or clears all boxes, and getSelected returns the ticked
 * points. formMapping links each point to its box and is filled only in the constructor.
 */
package si.quasara.blagajna.common.mainwindow;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SpringLayout;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.order.dao.OrderPreparationPointDAO;
import si.quasara.blagajna.order.data.OrderPreparationPoint;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.data.Entity;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.SpringUtils;

public class OrderPreparationPointsPanel extends JPanel {

    /**
     * Caps the grid height; further points spill into extra columns.
     */
    public static final int MAX_NUMBER_OF_ROWS = 7;

    /**
     * A HashMap, so updateData and getSelected visit points in hash order, not in display order.
     */
    private final Map<OrderPreparationPoint, MgCheckBox> formMapping = new HashMap<OrderPreparationPoint, MgCheckBox>();

    public OrderPreparationPointsPanel() {
        super(new SpringLayout());

        Session s = HibernateUtils.createSession();
        try {
            List<OrderPreparationPoint> orderPreparationPoints = OrderPreparationPointDAO.getInstance(s).find(Party.currentOrganizationUnit());
            Collections.sort(orderPreparationPoints, new Comparator<OrderPreparationPoint>() {
                public int compare(OrderPreparationPoint o1, OrderPreparationPoint o2) {
                    // Fetches a Collator for the default locale on each comparison, so names are
                    // ordered by locale rules rather than by raw character codes.
                    return Collator.getInstance().compare(o1.getName(), o2.getName());
                }
            });
            for (OrderPreparationPoint orderPreparationPoint : orderPreparationPoints) {
                // The initial tick mirrors the point's stored enabled flag.
                MgCheckBox checkBox = new MgCheckBox(orderPreparationPoint.getName(), orderPreparationPoint.isEnabled());
                add(checkBox);
                formMapping.put(orderPreparationPoint, checkBox);
            }
        } finally {
            s.close();
        }

        int numberOfPreparationPoints = formMapping.size();
        int requiredColumns = calculateRequiredColumns(numberOfPreparationPoints);
        int requiredRows = calculateRequiredRows(numberOfPreparationPoints);

        // Pads with empty labels so the number of components equals rows times columns. For
        // example, 10 points give 7 rows and 2 columns, a 14-cell grid, and 4 empty labels; 0
        // points give a 0-by-0 grid and no padding.
        int gridSize = requiredColumns * requiredRows;
        if (gridSize > numberOfPreparationPoints) {
            for (int i = numberOfPreparationPoints; i < gridSize; i++) {
                add(new JLabel());
            }
        }

        // The grid starts at 0,0, with 15 pixels between columns and 10 pixels between rows.
        SpringUtils.makeCompactGrid(this,
                requiredRows, requiredColumns,
                0, 0,  // init x,y
                15, 10);
    }

    private int calculateRequiredRows(int numberOfPreparationPoints) {
        // Up to 7 points use one row each, so fewer than 7 points make a single column.
        return Math.min(numberOfPreparationPoints, MAX_NUMBER_OF_ROWS);
    }

    private int calculateRequiredColumns(int numberOfPreparationPoints) {
        // Ceiling division by MAX_NUMBER_OF_ROWS: 14 points give 2, 15 give 3, 0 give 0.
        int requiredRows = numberOfPreparationPoints / MAX_NUMBER_OF_ROWS;
        if (numberOfPreparationPoints % MAX_NUMBER_OF_ROWS != 0) {
            requiredRows++;
        }
        return requiredRows;
    }

    public void updateData() {
        // The points in formMapping came from the constructor's session, which is already closed,
        // so each one is reloaded into this session before its enabled flag is set from the box.
        // All changes commit together; if any step throws, the commit is skipped and the session
        // is still closed.
        Session s = HibernateUtils.createSession();
        try {
            Transaction tx = s.beginTransaction();

            for (Map.Entry<OrderPreparationPoint, MgCheckBox> entry : formMapping.entrySet()) {

                OrderPreparationPoint orderPreparationPoint = (OrderPreparationPoint) (Object) HibernateUtils.loadInSession(s, (Entity) entry.getKey());
                orderPreparationPoint.setEnabled(entry.getValue().isSelected());
                s.save(orderPreparationPoint);
            }

            tx.commit();
        } finally {
            s.close();
        }
    }

    /**
     * Changes only the boxes; nothing is persisted until updateData runs.
     */
    public void setSelected(boolean selected) {
        for (MgCheckBox checkBox : formMapping.values()) {
            checkBox.setSelected(selected);
        }
    }

    public List<OrderPreparationPoint> getSelected() {
        // Returns the objects loaded in the constructor, not copies reloaded from the database.
        List<OrderPreparationPoint> selected = new ArrayList<OrderPreparationPoint>();
        for (Map.Entry<OrderPreparationPoint, MgCheckBox> entry : formMapping.entrySet()) {
            if (entry.getValue().isSelected()) {
                selected.add(entry.getKey());
            }
        }
        return selected;
    }
}
