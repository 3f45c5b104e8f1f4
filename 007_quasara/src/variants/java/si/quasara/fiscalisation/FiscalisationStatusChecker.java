/*
 * Process-wide singleton that passes fiscalisation status changes to registered listeners and
 * tracks per-invoice error messages. When the broadcasting system is started, a status update is
 * sent as a broadcast, and listeners are notified only when a matching event for the current
 * organisation unit is received. Otherwise listeners are notified directly. It also queries
 * pending invoices to derive an initial status and per-workstation counts, and opens a status
 * dialog.
 */
package si.quasara.fiscalisation;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.event.EventListenerList;

import org.apache.log4j.Logger;
import org.hibernate.Session;

import si.quasara.blagajna.common.data.BroadcastEvent;
import si.quasara.blagajna.common.data.BroadcastEventType;
import si.quasara.blagajna.common.util.broadcast.BroadcastListener;
import si.quasara.blagajna.common.util.broadcast.BroadcastingSystem;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.I18n;
import si.quasara.fiscalisation.cro.gui.FiscalisationStatusForm;

public class FiscalisationStatusChecker {

    public static final Logger LOG = Logger.getLogger(FiscalisationStatusChecker.class);
    /**
     * Created lazily on the first getInstance call and kept for the life of the process.
     */
    private static FiscalisationStatusChecker instance;

    private EventListenerList listeners = new EventListenerList();
    /**
     * Keyed by invoice number, so a later message for the same number replaces the earlier one.
     */
    private Map<DocumentNumber, String> errors = new HashMap<DocumentNumber, String>();

    private BroadcastListener broadcastListener = new BroadcastListener() {
        @Override
        public void eventReceived(BroadcastEvent event) {
            // Ignores other event types and status changes from other organisation units.
            if (event.getType().equals(BroadcastEventType.FISCALISATION_STATUS_CHANGED)
                    && Party.currentOrganizationUnit().equals(event.getOrganizationUnit())) {
                // The event data is cast to FiscalisationStatus, matching what fireStatusUpdate
                // sends with this event type.
                notifyListeners((FiscalisationStatus) event.getData());
            }
        }
    };

    private FiscalisationStatusChecker() {
        // The broadcast subscription is made once, when the singleton is built.
        BroadcastingSystem.getInstance().addListener(broadcastListener);
    }

    public FiscalisationStatus getInitialStatus() {
        // Queries the database on each call: any pending invoice gives INVOICES_PENDING. The
        // background-process state is never returned here.
        if (!getPendingInvoices().isEmpty()) {
            return FiscalisationStatus.INVOICES_PENDING;
        } else {
            return FiscalisationStatus.OK;
        }
    }

    public static FiscalisationStatusChecker getInstance() {
        if (instance == null) {
            instance = new FiscalisationStatusChecker();
        }
        return instance;
    }

    public void addListener(FiscalisationStatusListener listener) {
        listeners.add(FiscalisationStatusListener.class, listener);
    }

    public void removeListener(FiscalisationStatusListener listener) {
        listeners.remove(FiscalisationStatusListener.class, listener);
    }

    public void fireStatusUpdate(FiscalisationStatus status) {
        // With broadcasting started, listeners are not called directly; they are reached only
        // through broadcastListener when a matching event is received. A failed send is only
        // logged, so then no listener is notified.
        if(BroadcastingSystem.getInstance().isStarted()) {
            try {
                BroadcastingSystem.getInstance().sendEvent(BroadcastEventType.FISCALISATION_STATUS_CHANGED, status);
            } catch (Exception ex) {
                LOG.warn("Could not send FISCALISATION_STATUS_CHANGED broadcast event", ex);
            }
        } else {
            notifyListeners(status);
        }
    }

    private void notifyListeners(FiscalisationStatus status) {
        for (FiscalisationStatusListener listener : listeners.getListeners(FiscalisationStatusListener.class)) {
            listener.updateStatus(status);
        }
    }

    public void showStatus(JComponent owner) {

        final FiscalisationStatusForm form = new FiscalisationStatusForm(this);
        final MgDialog dialog = new MgDialog(owner, I18n.i18n("FiscalisationStatusForm.Title", "Fiscalisation status"), form);
        dialog.setResizable(false);

        form.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // A "Refreshed" command resizes the dialog to the form's new content. Any other
                // command stops the form's refresh timer before disposing the dialog.
                if ("Refreshed".equals(e.getActionCommand())) {
                    dialog.pack();
                } else {
                    form.cancelRefreshTimer();
                    dialog.dispose();
                }
            }
        });

        dialog.setVisible(true);
    }

    /**
     * The map methods are synchronized because invoices may be marked failed or cleared from
     * threads other than the one reading errors.
     */
    public synchronized void addErrorMessage(Invoice invoice, String localizedMessage) {
        errors.put(invoice.getNumber(), localizedMessage);
    }

    public synchronized void removeErrorMessage(Invoice invoice) {
        errors.remove(invoice.getNumber());
    }

    public synchronized Map<DocumentNumber, String> getErrors() {
        // Read-only snapshot of the map, so later changes do not show through.
        return Collections.unmodifiableMap(new HashMap<DocumentNumber, String>(errors));
    }

    public boolean hasErrors() {
        return !errors.isEmpty();
    }

    public Map<Workstation, NonFiscalisedAggregate> getNotFiscalisedAggregatesByWorkstations() {
        // Groups pending invoices by workstation. The first invoice seen for a workstation becomes
        // the aggregate's oldest, and later ones only raise its count. For example, three pending
        // invoices on one workstation give count 3 with the first one kept. Which invoice counts
        // as oldest depends on the order findPendingInvoices returns.
        Map<Workstation, NonFiscalisedAggregate> oldestByWorkstation = new HashMap<>();
        for(Invoice invoice : getPendingInvoices()) {
            Workstation workstation = invoice.getWorkstation();
            if(!oldestByWorkstation.containsKey(workstation)) {
                oldestByWorkstation.put(workstation, new NonFiscalisedAggregate(invoice));
            } else {
                oldestByWorkstation.get(workstation).increaseCount();
            }
        }
        return oldestByWorkstation;
    }

    private List<Invoice> getPendingInvoices() {
        // Opens its own session for each query and closes it in finally, even if the lookup
        // throws.
        Session session = HibernateUtils.createSession();
        try {
            return BackgroundTaxReferenceAcquirerProvider.getInstance().findPendingInvoices(session, false);
        } finally {
            session.close();
        }
    }

    /**
     * Count starts at 1, covering the invoice that created the aggregate.
     */
    public class NonFiscalisedAggregate {

        private int count = 1;
        private Invoice oldestInvoice;

        public NonFiscalisedAggregate(Invoice oldestInvoice) {
            this.oldestInvoice = oldestInvoice;
        }

        void increaseCount() {
            count++;
        }

        public int getCount() {
            return count;
        }

        public Invoice getOldestInvoice() {
            return oldestInvoice;
        }
    }
}
