/*
 * A service panel that loads every order created in a chosen date interval and saves it again
 * together with its order documents; the completion message reports the totals as recalculated. OK
 * runs the work on the event thread and then shows the message. The saves are split into
 * transactions of about 2000 orders, each batch in a fresh session.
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
import si.quasara.common.gui.date.JDateIntervalTimeHideableChooser;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.panel.JClose;
import si.quasara.common.hibernate.HibernateUtils;

public class RecalculateTotalsOnDocuments extends JPanel {
    private JPanel mainPanel;
    private JDateIntervalTimeHideableChooser dateIntervalChooser;
    private JOk okButton;
    private JClose closeButton;

    /**
     * The layout must be built first, because the listeners below attach to buttons it creates;
     * the finished grid is then added to this panel.
     */
    public RecalculateTotalsOnDocuments() {
        $$$setupUI$$$();
        putClientProperty("title", I18n.i18n("MenuBar.Service.ServiceFunctions.RecalculateTotalsOnDocuments.Text"));
        closeButton.addActionListener(new ForwardingActionListener(this, true));
        okButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // If recalculate throws, the completion message is not shown.
                recalculate();
                MgOptionPane.showMessageDialog(RecalculateTotalsOnDocuments.this, I18n.i18n("RecalculateTotalsOnDocuments.Done", "Orders and documents totals recalculated."));
            }
        });
        add(mainPanel);
    }

    /**
     * Only the ids are queried, filtered on createdTimestamp in the chosen interval. Each order is
     * then loaded and saved, followed by every OrderDocument on it. Invoices go through the
     * two-argument save with true, and other document types are skipped.
     */
    private void recalculate() {
        DateTimeInterval dateTimeInterval = dateIntervalChooser.getDateTimeInterval();
        Session session = HibernateUtils.createSession();
        try {
            Query query = session.createQuery("SELECT id FROM Order " + DateTimeInterval.Hql.createDateIntervalCondition("WHERE", dateTimeInterval, "createdTimestamp"));
            DateTimeInterval.Hql.setQueryParameters(query, dateTimeInterval);
            List<Long> orderIds = query.list();
            Transaction tx = session.beginTransaction();
            for (int i = 0; i < orderIds.size(); i++) {
                Order order = (Order) session.load(Order.class, orderIds.get(i));

                order.save(session);

                for (Document document : order.getDocuments()) {
                    if (document instanceof OrderDocument) {
                        if (document instanceof Invoice) {
                            ((Invoice) document).save(session, true);
                        } else {
                            document.save(session);
                        }
                    }
                }

                // commit in batches and start with a fresh session
                if (i != 0 && i % 2000 == 0 || i == orderIds.size() - 1) {
                    System.out.println("Order counter = " + i);
                    tx.commit();
                    System.out.println("Committed.");
                    if (i < orderIds.size() - 1) {
                        session.close();
                        session = HibernateUtils.createSession();
                        tx = session.beginTransaction();
                    }
                }
            }
        } finally {
            session.close();
        }
    }

    /**
     * Lays out a two-by-two grid: the label and the date interval chooser on the first row, and
     * below the chooser a row with a spacer, OK and Close.
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1));
        MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("Prodajna naro\u010dila v obodbju:");
        mainPanel.add(mgLabel1, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        dateIntervalChooser = new JDateIntervalTimeHideableChooser();
        mainPanel.add(dateIntervalChooser, new GridConstraints(0, 1, 1, 1, 0, 0, 0, 0, null, null, null, 0, false));
        JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(panel1, new GridConstraints(1, 1, 1, 1, 0, 3, 3, 3, null, null, null, 0, false));
        okButton = new JOk();
        panel1.add(okButton, new GridConstraints(0, 1, 1, 1, 0, 0, 3, 3, null, null, null, 0, false));
        Spacer spacer1 = new Spacer();
        panel1.add(spacer1, new GridConstraints(0, 0, 1, 1, 0, 1, 4, 1, null, null, null, 0, false));
        closeButton = new JClose();
        panel1.add(closeButton, new GridConstraints(0, 2, 1, 1, 0, 0, 0, 0, null, null, null, 0, false));
    }

    /**
     * Returns the inner grid panel, not this outer panel.
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
