/*
 * Offers a panel that re-saves every sales order created in a chosen date interval, together with
 * its order documents, and then reports that totals were recalculated. Pressing OK runs
 * recalculate directly in the button handler and then shows a confirmation. Close button events go
 * to a ForwardingActionListener built on this panel, while listeners registered through
 * addActionListener are kept in the component's listenerList. $$$setupUI$$$ must run first in the
 * constructor because it creates every field the constructor then wires up.
 */
package si.quasara.blagajna.common.util;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.ForwardingActionListener;
import si.quasara.blagajna.common.gui.JOk;
import si.quasara.blagajna.document.data.Document;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.OrderDocument;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.date.JDateIntervalChooser;
import si.quasara.common.gui.mgwidget.ActionComponent;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.panel.JClose;
import si.quasara.common.hibernate.HibernateUtils;

public class RecalculateTotalsOnDocuments extends JPanel implements ActionComponent {
    private JPanel mainPanel;
    private JDateIntervalChooser dateIntervalChooser;
    private JOk okButton;
    private JClose closeButton;

    public RecalculateTotalsOnDocuments() {
        $$$setupUI$$$();
        putClientProperty("title", I18n.i18n("MenuBar.Service.ServiceFunctions.RecalculateTotalsOnDocuments.Text"));
        // The close button hands its events to a ForwardingActionListener bound to this panel with
        // the flag true.
        closeButton.addActionListener(new ForwardingActionListener(this, true));
        okButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Runs synchronously inside the button handler, so the panel blocks until every
                // order is processed. The message appears only if recalculate returns without an
                // exception.
                recalculate();
                MgOptionPane.showMessageDialog(RecalculateTotalsOnDocuments.this, I18n.i18n("RecalculateTotalsOnDocuments.Done", "Orders and documents totals recalculated."));
            }
        });
        // Only mainPanel, which holds the whole layout, is added to this panel.
        add(mainPanel);
    }

    private void recalculate() {
        DateTimeInterval dateTimeInterval = dateIntervalChooser.getDateTimeInterval();
        Session session = HibernateUtils.createSession();
        try {
            // Selects ids only, with the interval condition on createdTimestamp introduced by
            // WHERE. The parameters bound on the next line must match the placeholders that this
            // condition writes.
            Query query = session.createQuery("SELECT id FROM Order " + DateTimeInterval.Hql.createDateIntervalCondition(
                    "WHERE",
                    dateTimeInterval,
                    "createdTimestamp"));
            DateTimeInterval.Hql.setQueryParameters(query, dateTimeInterval);
            // Only ids are fetched at this point, so each order can be loaded into whichever
            // session is current after the batching below replaces the session.
            List<Long> orderIds = query.list();
            Transaction tx = session.beginTransaction();
            for (int i = 0; i < orderIds.size(); i++) {
                Order order = (Order) session.load(Order.class, orderIds.get(i));
                // The order is saved before its documents, within the same transaction.
                order.save(session);
                for (Document document : order.getDocuments()) {
                    // Only OrderDocument instances are re-saved, and other document kinds on the
                    // order are left untouched. Invoices use the save overload with the extra true
                    // argument, while every other order document uses the plain save.
                    if (document instanceof OrderDocument) {
                        if (document instanceof Invoice) {
                            ((Invoice)document).save(session, true);
                        } else {
                            document.save(session);
                        }
                    }
                }
                // After every 2000 orders the work is committed and a fresh session replaces the
                // old one. For example, with 4500 ids, commits happen at i = 2000 (orders 0 to
                // 2000) and at i = 4000, and the remaining 499 orders are committed after the
                // loop. i = 0 is excluded so no commit happens after the first order alone.
                if (i != 0 && (i % 2000 == 0)) {
                    System.out.println("Order counter = " + i);
                    tx.commit();
                    session.close();
                    session = HibernateUtils.createSession();
                    tx = session.beginTransaction();
                }
            }
            tx.commit();
        } finally {
            // Closes whichever session is current at that point, which may be one opened inside
            // the loop.
            session.close();
        }
    }

    @Override
    public void addActionListener(ActionListener actionListener) {
        // Listeners are stored in JComponent's listenerList under the ActionListener type, the
        // same list removeActionListener takes them from.
        listenerList.add(ActionListener.class, actionListener);
    }

    @Override
    public void removeActionListener(ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }

    /**
     * Method generated by IntelliJ IDEA GUI Designer
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        // A two-by-two grid: row 0 holds the label and the interval chooser, and column 1 of row 1
        // holds the button row.
        mainPanel.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1));
        final MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("Prodajna naro\u010dila v obodbju:");
        mainPanel.add(mgLabel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        dateIntervalChooser = new JDateIntervalChooser();
        mainPanel.add(dateIntervalChooser, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel1 = new JPanel();
        // In the button row, the growing spacer in column 0 pushes OK and Close to the right.
        panel1.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(panel1, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        okButton = new JOk();
        panel1.add(okButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        final Spacer spacer1 = new Spacer();
        panel1.add(spacer1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
        closeButton = new JClose();
        panel1.add(closeButton, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        // Returns the inner layout panel, not this panel itself.
        return mainPanel;
    }
}
