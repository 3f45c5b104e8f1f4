/*
 * Offers a panel that, on OK, runs FiscalisationManager.decorateInvoice again for the invoices in
 * the chosen interval. It covers only invoices that belong to the current workstation and are not
 * reported as fiscalised. It then shows how many were committed. One Hibernate session serves the
 * whole run, with a separate transaction per invoice, so invoices handled before an error stay
 * committed. Close goes through a ForwardingActionListener built on this panel, whose own
 * listeners are registered through addActionListener and removeActionListener.
 */
package si.quasara.blagajna.common.util;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.ForwardingActionListener;
import si.quasara.blagajna.common.gui.JOk;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.dao.InvoiceDAO;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.common.UserException;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.date.JDateIntervalTimeHideableChooser;
import si.quasara.common.gui.mgwidget.ActionComponent;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.panel.JClose;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.fiscalisation.FiscalisationErrorHandler;
import si.quasara.fiscalisation.FiscalisationManager;
import si.quasara.fiscalisation.FiscalisationManagerFactory;

/**
 * Fiscalises again the invoices of this workstation in the chosen period that the fiscal service
 * has not confirmed. Each invoice is committed on its own; the first error stops the run.
 */
public class RefiscaliseInvoices extends JPanel implements ActionComponent {
    private JPanel mainPanel;
    private JDateIntervalTimeHideableChooser dateIntervalField;
    private JOk okButton;
    private JClose closeButton;

    public RefiscaliseInvoices() {
        $$$setupUI$$$();
        putClientProperty("title", I18n.i18n("MenuBar.Service.ServiceFunctions.RefiscaliseInvoices", "Refiscalise invoices"));

        add(mainPanel);

        closeButton.addActionListener(new ForwardingActionListener(this, true));
        okButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The listener runs on the Swing event thread, so the window is blocked until
                // every invoice is handled. If refiscalise throws, the exception leaves this
                // listener and the count message is never shown.
                int count = refiscalise();
                MgOptionPane.showMessageDialog(RefiscaliseInvoices.this, I18n.i18n("RefiscaliseInvoices.Finished", "Refiscalised invoices: {0}", count));
            }
        });
    }

    /**
     * Returns the number of invoices committed. Skipped invoices are not counted. For example, 10
     * invoices found with 3 from another workstation and 5 already fiscalised give 2.
     */
    private int refiscalise() {
        int count = 0;
        // The finally block closes this session even when an error stops the loop partway through.
        Session session = HibernateUtils.createSession();
        try {
            DateTimeInterval dateTimeInterval = dateIntervalField.getDateTimeInterval();
            FiscalisationManager manager = FiscalisationManagerFactory.getInstance();
            Workstation currentWorkstation = Workstation.currentWorkstation();
            // The invoices are fetched once before the loop. Each one is then saved through this
            // same session.
            for (Invoice invoice : InvoiceDAO.getInstance(session).find(dateTimeInterval, true)) {
                // Both checks run before a transaction is opened, so a skipped invoice opens no
                // transaction.
                if (!invoice.getWorkstation().equals(currentWorkstation) || manager.isFiscalised(invoice)) {
                    continue;
                }
                // Each invoice gets its own transaction. When a later invoice fails, the earlier
                // ones are already committed.
                Transaction tx = session.beginTransaction();
                manager.decorateInvoice(invoice, new FiscalisationErrorHandler() {
                    @Override
                    public void handleError(String message, Throwable cause) {
                        // Turning the handler's report into a UserException ends the whole run at
                        // the first fiscal error, before this invoice is saved or committed.
                        throw new UserException(cause);
                    }
                }, true);
                // The invoice is saved after decorateInvoice, inside the same transaction, so
                // whatever that call set on it is stored.
                invoice.save(session, true);
                tx.commit();
                // The count goes up only after commit, so the number shown is the number
                // committed.
                count++;
            }
        } finally {
            session.close();
        }
        return count;
    }

    /**
     * @noinspection ALL
     */
    @Override
    public void addActionListener(ActionListener actionListener) {
        // Listeners are kept in the listenerList inherited from JComponent. removeActionListener
        // takes them out again by identity.
        listenerList.add(ActionListener.class, actionListener);
    }

    @Override
    public void removeActionListener(ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }

    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        // In this grid, row 0 holds the label and the date-interval chooser. Row 1 holds, in
        // column 1 only, a bar of three columns.
        mainPanel.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1));
        final MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("Obdobje, v katerem ponovno davčno potrdim račune");
        mgLabel1.setZz_i18n("RefiscaliseInvoices.IntervalLabel");
        mainPanel.add(mgLabel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        dateIntervalField = new JDateIntervalTimeHideableChooser();
        mainPanel.add(dateIntervalField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(panel1, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        final Spacer spacer1 = new Spacer();
        // The spacer in column 0 takes all spare width, which pushes OK and Close to the right.
        panel1.add(spacer1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null, 0, false));
        okButton = new JOk();
        panel1.add(okButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        closeButton = new JClose();
        panel1.add(closeButton, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        // Returns the designer-built panel, which the constructor adds to this panel.
        return mainPanel;
    }
}
