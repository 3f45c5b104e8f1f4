/*
 * Process-wide holder of fiscalisation status for the current organization unit. When the
 * broadcasting system is started, a status update is sent as a broadcast event, and local
 * listeners are notified only when a matching event for this organization unit is received.
 * Otherwise listeners are notified directly. It also keeps error messages per document number in
 * memory, and it queries pending invoices and advance payment documents in a fresh Hibernate
 * session to derive the initial status and per-workstation aggregates.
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
import si.quasara.blagajna.order.data.FiscalisationDocument;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.I18n;
import si.quasara.fiscalisation.slo.gui.FiscalisationStatusForm;

public class FiscalisationStatusChecker {

	public static final Logger LOG = Logger.getLogger(FiscalisationStatusChecker.class);

	private static FiscalisationStatusChecker instance;

	/**
	 * Listeners that receive updateStatus calls on every delivered status.
	 */
	private EventListenerList listeners = new EventListenerList();

	/**
	 * Keyed by document number, so a second error for the same number replaces the first.
	 */
	private Map<DocumentNumber,String> errors = new HashMap<>();

	private FiscalisationStatusChecker() {
		// Field initializers run before the constructor body, so broadcastListener is already set
		// here even though it is declared below.
		BroadcastingSystem.getInstance().addListener(broadcastListener);
	}

	private BroadcastListener broadcastListener = new BroadcastListener() {

		@Override
		public void eventReceived(BroadcastEvent event) {
			// Only fiscalisation status events for the current organization unit pass, and their
			// data is taken to be the status.
			if (event.getType().equals(BroadcastEventType.FISCALISATION_STATUS_CHANGED)
					&& Party.currentOrganizationUnit().equals(event.getOrganizationUnit())) {
				notifyListeners((FiscalisationStatus) event.getData());
			}
		}

	};

	public FiscalisationStatus getInitialStatus() {
		// Queries the database on each call, and any pending invoice or advance payment document
		// gives INVOICES_PENDING.
		if (!getPendingInvoices().isEmpty()) {
			return FiscalisationStatus.INVOICES_PENDING;
		}
		return FiscalisationStatus.OK;
	}

	public static FiscalisationStatusChecker getInstance() {
		// Created lazily on first call, which also registers its broadcast listener.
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
		// While broadcasting runs, local listeners are not called here and hear of the status only
		// through broadcastListener. A failed send is logged as a warning and reaches no listener.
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
		final FiscalisationStatusForm form = new FiscalisationStatusForm(this);

		final MgDialog dialog = new MgDialog(owner, I18n.i18n("FiscalisationStatusForm.Title", "Fiscalisation status"), form);
		dialog.setResizable(false);

		form.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// A "Refreshed" command only resizes the dialog, and any other command stops the
				// refresh timer and closes it.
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

	public synchronized void addErrorMessage(FiscalisationDocument document, String localizedMessage) {
		errors.put(document.getNumber(), localizedMessage);
	}

	public synchronized void removeErrorMessage(FiscalisationDocument document) {
		errors.remove(document.getNumber());
	}

	/**
	 * Read-only copy taken at call time: it does not reflect later changes.
	 */
	public synchronized Map<DocumentNumber, String> getErrors() {
		return Collections.unmodifiableMap(new HashMap<>(errors));
	}

	public boolean hasErrors() {
		return !errors.isEmpty();
	}

	public Map<Workstation, NonFiscalisedAggregate> getNotFiscalisedAggregatesByWorkstations() {
		// A workstation's first pending document becomes its oldest document, and later ones only
		// raise the count. This relies on the order the lists come back in, with invoices ahead of
		// advance payment documents. For example, three pending documents on one workstation give
		// a count of 3.
		Map<Workstation, NonFiscalisedAggregate> oldestByWorkstation = new HashMap<>();
		for (FiscalisationDocument document : getPendingInvoices()) {
			Workstation workstation = document.getWorkstation();
			if (!oldestByWorkstation.containsKey(workstation)){
				oldestByWorkstation.put(workstation, new NonFiscalisedAggregate(document));
			} else {
				oldestByWorkstation.get(workstation).increaseCount();
			}
		}
		return oldestByWorkstation;
	}

	private List<FiscalisationDocument> getPendingInvoices() {
		List<FiscalisationDocument> list = new ArrayList<>();
		// A new session is opened for each query and closed in finally, even when a lookup throws.
		Session session = HibernateUtils.createSession();
		try {
			list.addAll(BackgroundTaxReferenceAcquirerProvider.getInstance().findPendingInvoices(session, false));
			list.addAll(BackgroundTaxReferenceAcquirerProvider.getInstance().findPendingAdvancedPaymentDocuments(session, false));
			return list;
		} finally {
			session.close();
		}
	}

	public class NonFiscalisedAggregate {

		/**
		 * Starts at 1 to count the document passed to the constructor.
		 */
		private int count = 1;
		private FiscalisationDocument oldestDocument;

		public NonFiscalisedAggregate(FiscalisationDocument oldestDocument) {
			this.oldestDocument = oldestDocument;
		}

		void increaseCount() {
			count++;
		}

		public int getCount() {
			return count;
		}

		public FiscalisationDocument getOldestDocument() {
			return oldestDocument;
		}

	}

}
