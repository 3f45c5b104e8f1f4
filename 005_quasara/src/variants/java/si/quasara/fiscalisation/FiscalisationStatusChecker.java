/*
 * Tracks fiscalisation status for the user interface. It finds pending invoices through the
 * background acquirer, keeps error messages per invoice, and passes status changes on to
 * registered listeners. When the broadcasting system is running, a status update goes out as a
 * broadcast, and the broadcast listener forwards only events for the current organization unit.
 * Otherwise listeners are notified directly. The singleton subscribes to broadcasts once, when it
 * is constructed.
 */
package si.quasara.fiscalisation;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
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
import si.quasara.common.gui.panel.OkPanel;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.I18n;
import si.quasara.fiscalisation.cro.gui.FiscalisationStatusForm;

public class FiscalisationStatusChecker {

	public static final Logger LOG = Logger.getLogger(FiscalisationStatusChecker.class);
	private static FiscalisationStatusChecker instance;
	private EventListenerList listeners = new EventListenerList();
	/**
	 * Error text keyed by invoice number; a later message for the same number replaces the earlier
	 * one. The add, remove and copy methods lock this object while they use it.
	 */
	private Map<DocumentNumber, String> errors = new HashMap<>();
	private BroadcastListener broadcastListener = new BroadcastListener(){
		@Override
		public void eventReceived(BroadcastEvent event) {
			// Drops status broadcasts about other organization units so that local listeners see
			// only their own unit's status.
			if (event.getType().equals(BroadcastEventType.FISCALISATION_STATUS_CHANGED)
					&& Party.currentOrganizationUnit().equals(event.getOrganizationUnit())) {
				notifyListeners((FiscalisationStatus)event.getData());
			}
		}
	};

	private FiscalisationStatusChecker() {
		BroadcastingSystem.getInstance().addListener(broadcastListener);
	}

	/**
	 * Queries the database on each call. It yields only OK or INVOICES_PENDING, never the
	 * background-process state.
	 */
	public FiscalisationStatus getInitialStatus() {
		List<Invoice> invoices = getPendingInvoices();
		if (!invoices.isEmpty()) {
			return FiscalisationStatus.INVOICES_PENDING;
		}
		return FiscalisationStatus.OK;
	}

	public static FiscalisationStatusChecker getInstance() {
		// The first call builds the instance, and its constructor subscribes it to broadcasts.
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
		// With broadcasting started, local listeners are not called here; they hear of the update
		// only if the broadcast reaches the broadcast listener. A send failure is only logged.
		if (BroadcastingSystem.getInstance().isStarted()) {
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
		FiscalisationStatusForm form = new FiscalisationStatusForm(this);
		OkPanel okPanel = new OkPanel(form);
		MgDialog dialog = new MgDialog(owner, I18n.i18n("FiscalisationStatusForm.Title", "Fiscalisation status"), okPanel);
		// Both the OK button and the window close action dispose the dialog, so it is not kept for
		// reuse.
		dialog.setDefaultCloseOperation(MgDialog.CloseOperation.DISPOSE_ON_CLOSE);

		okPanel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dialog.dispose();
			}
		});

		dialog.setVisible(true);
	}

	public synchronized void addErrorMessage(Invoice invoice, String localizedMessage) {
		errors.put(invoice.getNumber(), localizedMessage);
	}

	public synchronized void removeErrorMessage(Invoice invoice) {
		errors.remove(invoice.getNumber());
	}

	public synchronized Map<DocumentNumber, String> getErrors() {
		// This is a read-only copy of the map taken at call time. It does not reflect later
		// additions and removals.
		return Collections.unmodifiableMap(new HashMap<>(errors));
	}

	public boolean hasErrors() {
		return !errors.isEmpty();
	}

	/**
	 * Groups pending invoice numbers by workstation and keeps query order within each list. For
	 * example, invoices A and B on W1 and C on W2 give W1 mapped to [A, B] and W2 mapped to [C].
	 */
	public Map<Workstation, List<DocumentNumber>> getCountsByWorkstations() {
		Map<Workstation, List<DocumentNumber>> pendingByWorkstation = new HashMap<>();
		for (Invoice invoice : getPendingInvoices()) {
			Workstation workstation = invoice.getWorkstation();
			List<DocumentNumber> numbers;
			if (pendingByWorkstation.containsKey(workstation)) {
				numbers = pendingByWorkstation.get(workstation);
			} else {
				numbers = new ArrayList<>();
			}
			numbers.add(invoice.getNumber());
			// Needed for a newly created list; for an existing list it re-stores the same
			// reference.
			pendingByWorkstation.put(workstation, numbers);
		}
		return pendingByWorkstation;
	}

	private List<Invoice> getPendingInvoices() {
		// The session exists only for this query and is closed even if the query throws.
		Session session = HibernateUtils.createSession();
		try {
			return BackgroundTaxReferenceAcquirerProvider.getInstance().findPendingInvoices(session);
		} finally {
			session.close();
		}
	}
}
