/*
 * A Swing panel that reports fiscalisation health: internet access, fiscalisation server
 * reachability, the background fiscalisation workstation, certificate validity, JIR errors per
 * invoice and counts of non-fiscalised invoices per cash register. The constructor builds the
 * designer layout and fills every label once through updateForm. It then starts a java.util.Timer
 * whose task reruns updateForm on the Swing event thread every ten seconds. updateForm reads the
 * FiscalisationStatusChecker given at construction, plus global settings, a network checker and a
 * Hibernate session, rewrites the labels and then notifies registered ActionListeners with
 * REFRESHED_ACTION_COMMAND. Owners must call cancelRefreshTimer when they discard the form.
 */
package si.quasara.fiscalisation.slo.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.hibernate.Session;

import si.quasara.blagajna.common.gui.ForwardingActionListener;
import si.quasara.blagajna.common.util.NetworkConnectionChecker;
import si.quasara.blagajna.common.workstation.dao.WorkstationDAO;
import si.quasara.blagajna.common.workstation.data.CertData;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.panel.JClose;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.i18n.I18n;
import si.quasara.common.util.ExceptionUtils;
import si.quasara.fiscalisation.FiscalisationManagerFactory;
import si.quasara.fiscalisation.FiscalisationStatusChecker;
import si.quasara.fiscalisation.slo.CertificateValidityTimeBoundaryException;
import si.quasara.fiscalisation.slo.SigningException;
import si.quasara.fiscalisation.slo.SigningHelper;

public class FiscalisationStatusForm extends JPanel {

	/**
	 * 1000 * 10 ms, so the first timed refresh comes 10 seconds after construction.
	 */
	private static final long REFRESH_DELAY = 1000 * 10;
	/**
	 * Also 10,000 ms; Timer.schedule uses fixed-delay timing, so a refresh that holds the timer
	 * thread for longer pushes the next one back.
	 */
	private static final long REFRESH_INTERVAL = 1000 * 10;

	/**
	 * Action command of the events sent to listeners after each refresh; listeners can compare
	 * getActionCommand() with it.
	 */
	public final static String REFRESHED_ACTION_COMMAND = "Refreshed";

	/**
	 * All these components are created by $$$setupUI$$$ and are null until it runs, so the
	 * constructor must call it before anything else touches them.
	 */
	private JPanel mainPanel;
	private MgLabel errorLabel;
	private MgLabel statusLabel;
	private JClose closeButton;
	private MgLabel fiscalisationServerStatusLabel;
	private MgLabel internetAccessLabel;
	private MgLabel subsequentFiscalisationWorkstationLabel;
	private MgLabel warningLabel;
	private MgLabel certificateNotValidLabel;
	private MgLabel certValidityLabel;

	/**
	 * Created once in the constructor; its single background thread runs every scheduled refresh.
	 */
	private final Timer timer;

	public FiscalisationStatusForm(final FiscalisationStatusChecker statusChecker) {
		super(new BorderLayout());

		$$$setupUI$$$();
		// closeButton's action events go to a ForwardingActionListener built with this form;
		// $$$setupUI$$$ must have run first or closeButton would still be null.
		closeButton.addActionListener(new ForwardingActionListener(this));
		
		// This first fill runs on the constructing thread, before the timer exists, so the labels
		// show real data as soon as the panel is displayed.
		updateForm(statusChecker);

		// BorderLayout's one-argument add puts mainPanel in the center region, so it takes all of
		// this panel's space.
		add(mainPanel);
		
		setOpaque(true);
		setBackground(Color.WHITE);
		putClientProperty ("MustRemainOpaque", Boolean.TRUE);
		
		// Runs after the designer setup so these colors replace its defaults.
		updateColors();
		
		// The false flag makes this a non-daemon thread: it keeps the JVM alive and keeps
		// refreshing until cancelRefreshTimer is called. The task hands updateForm to the Swing
		// event thread and waits for it, so a refresh that throws still stops the timer.
		timer = new Timer("FiscalisationStatusFormTimer", false);
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				try {
					// invokeAndWait blocks the timer thread until updateForm finishes on the event
					// thread, so two timed refreshes never overlap.
					EventQueue.invokeAndWait(() -> updateForm(statusChecker));
				} catch (InterruptedException e) {
					// An interrupt while waiting is rethrown unchecked; an exception escaping run
					// ends the timer thread, and with it every later refresh.
					throw new RuntimeException(e);
				} catch (InvocationTargetException e) {
					// An exception thrown inside updateForm arrives wrapped; whatever
					// unwrapInvocationTargetException returns is thrown in its place, with the
					// same effect on the timer.
					throw ExceptionUtils.unwrapInvocationTargetException(e);
				}
			}
		}, REFRESH_DELAY, REFRESH_INTERVAL);
	}

	/**
	 * Timer.cancel stops future runs, lets a run in progress finish and may be called more than
	 * once; afterwards the timer thread ends and the form is no longer refreshed.
	 */
	public void cancelRefreshTimer() {
		if (timer != null) {
			timer.cancel();
		}
	}

	/**
	 * Only sets colors and opacity; text and visibility are left alone.
	 */
	private void updateColors() {
		mainPanel.setOpaque(true);
		mainPanel.setBackground(Color.WHITE);
		statusLabel.setForeground(Color.BLACK);
		errorLabel.setForeground(Color.BLACK);
		warningLabel.setForeground(Color.RED);
		closeButton.setBackground(new Color(0xDADADA));
	}

	/**
	 * synchronized because both the constructing thread and the event thread call it, so two calls
	 * never interleave their label updates. Each call does a network check, a server check and a
	 * database query on the calling thread, which for timed refreshes is the event thread.
	 */
	private synchronized void updateForm(final FiscalisationStatusChecker statusChecker) {
		updateInternetAccessLabel();
		updateFiscalisationAvailabilityServerLabel();
		updateSubsequentFiscalisationWorkstationLabel();
		warningLabel.setVisible(false);
		// Resets warningLabel first. The certificate check shows its failures on a label; any other
		// exception propagates out of updateForm, and a java.util.Timer stops running its tasks once one throws.
		checkCertificateInitialization();

		// With no errors the label is hidden but keeps its last text, which is replaced only when
		// errors come back.
		if (statusChecker.hasErrors()) {
			errorLabel.setText(getErrorHtmlString(statusChecker.getErrors()));
		}
		errorLabel.setVisible(statusChecker.hasErrors());

		Map<Workstation, FiscalisationStatusChecker.NonFiscalisedAggregate> aggregatesByWorkstations = statusChecker.getNotFiscalisedAggregatesByWorkstations();
		// An empty map means every invoice has a JIR, so a single OK line replaces the
		// per-workstation list.
		if (aggregatesByWorkstations.isEmpty()) {
			statusLabel.setText(I18n.i18n("FiscalisationStatusForm.StatusOK",
				"All invoices has JIR."));
		} else {
			statusLabel.setText(getStatusHtmlString(aggregatesByWorkstations));
		}
		
		// The constructor's own refresh fires before any listener can be added, so only timed
		// refreshes reach listeners, and on the event thread.
		fireActionPerformed(REFRESHED_ACTION_COMMAND);
	}

	private void checkCertificateInitialization() {
		// The certificate and password are read from global settings on every refresh, so a
		// certificate changed in settings is checked on the next run.
		CertData certData = GlobalSettings.getInstance().getFiscalistionCertData();
		try {
			// Building a SigningHelper from the certificate, its password and the default party's
			// tax number is the check itself: any of the three caught exceptions marks the
			// certificate as unusable.
			SigningHelper signingHelper = new SigningHelper(certData.getCert(), certData.getPassword(),
				Party.defaultParty().getTaxNumber().longValue());
			// On success the label shows the certificate's notAfter time in the short date-time
			// format; on failure it keeps the text it had.
			certValidityLabel.setText(I18n.i18n("FiscalisationStatusForm.Validity",
				"Certificate is valid till: {0}.",
				si.quasara.blagajna.common.I18n.i18n(signingHelper.getX509Certificate().getNotAfter(), DateFormatKey.SHORT_DATETIME)));
		} catch (IOException | CertificateValidityTimeBoundaryException | SigningException ex) {
			// Read, validity and signing failures are shown on the label, so the timed refresh goes on.
			// The label is only made visible here; this method never hides it again.
			certificateNotValidLabel.setText(ex.getMessage());
			certificateNotValidLabel.setVisible(true);
		}
	}

	private void updateInternetAccessLabel() {
		// Runs on every refresh; the result only picks which of two translated messages is shown.
		boolean networkConnectionAvailable = NetworkConnectionChecker.getInstance().checkConnection();
		if (networkConnectionAvailable) {
			internetAccessLabel.setText(I18n.i18n("FiscalisationStatusForm.NetworkConnectionAvailable",
				"This computer has internet access."));
		} else {
			internetAccessLabel.setText(I18n.i18n("FiscalisationStatusForm.NetworkConnectionNotAvailable",
				"This computer does NOT have internet access."));
		}
	}

	private void updateFiscalisationAvailabilityServerLabel() {
		String text = "";
		// Only these three outcomes set text; any other value leaves text empty, which blanks the
		// label.
		switch (FiscalisationManagerFactory.getInstance().isFiscalisationServerAvailable()) {
			case AVAILABLE:
				text = I18n.i18n("FiscalisationStatusForm.FiscalisationServerAvailable",
					"This computer has access to fiscalisation server.");
				break;
			case NOT_AVAILABLE:
				text = I18n.i18n("FiscalisationStatusForm.FiscalisationServerNotAvailable",
					"This computer does NOT have access to fiscalisation server.");
				break;
			case TLS_ERROR:
				text = I18n.i18n("FiscalisationStatusForm.FiscalisationServerTlsError",
					"Cannot access fiscalisation server because correct security protocol is missing.");
				break;
		}

		fiscalisationServerStatusLabel.setText(text);
	}

	/**
	 * Builds a heading line, then one HTML paragraph per workstation in the map's iteration order.
	 * For a workstation named K1 with 3 pending invoices the paragraph reads roughly "K1, number
	 * of non fiscalized: 3, oldest invoice: <its number>, issued on <its timestamp>", each phrase
	 * translated.
	 */
	private String getStatusHtmlString(Map<Workstation, FiscalisationStatusChecker.NonFiscalisedAggregate> pendingDocNumbersByWorkstations) {
		StringBuilder sb = new StringBuilder();
		sb.append("<html>");
		sb.append(I18n.i18n("FiscalisationStatusForm.WithoutJirLine", "Number of non fiscalized invoices, by cash register:"));

		for (Workstation workstation : pendingDocNumbersByWorkstations.keySet()) {
			FiscalisationStatusChecker.NonFiscalisedAggregate aggregate = pendingDocNumbersByWorkstations.get(workstation);
			sb.append("<p>"
				+ workstation.getName()
				+ ", " + I18n.i18n("FiscalisationStatusForm.NumberWithoutJir", "number of non fiscalized") + ": " + aggregate.getCount()
				+ ", " + I18n.i18n("FiscalisationStatusForm.OldestInvoice", "oldest invoice") + ": " + aggregate.getOldestDocument().getNumber()
				+ ", " + I18n.i18n("FiscalisationStatusForm.OldestInvoiceDate", " issued on ") + I18n.i18n(aggregate.getOldestDocument().getDocumentTimestamp(), DateFormatKey.SHORT_DATETIME_ZEROPAD)
				+ "</p>");
		}
		sb.append("</html>");
		return sb.toString();
	}

	/**
	 * Shows at most five errors, in the map's iteration order: with 8 errors the first 5 are
	 * listed and the other 3 are dropped without a note; with 3 errors all 3 appear.
	 */
	private String getErrorHtmlString(Map<DocumentNumber, String> errors) {
		StringBuilder sb = new StringBuilder();
		// The leading <br /> puts a blank line above the first error.
		sb.append("<html><br />");
		int numberOfErrorsToShow = errors.size() > 5 ? 5 : errors.size();
		Iterator<Map.Entry<DocumentNumber, String>> iterator = errors.entrySet().iterator();
		Map.Entry<DocumentNumber, String> entry;
		for (int i = 1; i <= numberOfErrorsToShow; i++) {
			if (iterator.hasNext()) {
				entry = iterator.next();
				sb.append("<p>" + I18n.i18n("FiscalisationStatusForm.ErrorLine",
					"Error occured while obtaining JIR for invoice {0}<br/>({1})",
					entry.getKey().getFullNumber(), entry.getValue())
					+ "</p>");
			}
		}
		sb.append("</html>");
		return sb.toString();

	}

	private void updateSubsequentFiscalisationWorkstationLabel() {
		// A fresh session per refresh, closed in the finally block even when the settings lookup
		// or the DAO throws.
		Session session = HibernateUtils.createSession();
		try {
			Workstation backgroundFiscalisationWorkstation = OrganizationUnitSettings.getInstance().getWorkstationForBackgroundTaxReferenceAcquirer();
			int numberOfCashRegisters = WorkstationDAO.getInstance(session).numberOfCashRegisters(Party.currentOrganizationUnit());
			// Shown only when the organization unit has more than one cash register; with exactly
			// 1 it stays hidden whatever the background workstation setting is.
			subsequentFiscalisationWorkstationLabel.setVisible(numberOfCashRegisters > 1);
			if (backgroundFiscalisationWorkstation != null) {
				subsequentFiscalisationWorkstationLabel.setText(I18n.i18n("FiscalisationStatusForm.SubsequentFiscalisationWorkstationLabel.Text",
					"Subsequent fiscalisation done by workstation: {0}", backgroundFiscalisationWorkstation.getName()));
			} else {
				// With no background workstation, the fixed HTML warning is set only while the
				// label is shown; a hidden label keeps its old text.
				if (subsequentFiscalisationWorkstationLabel.isVisible()) {
					subsequentFiscalisationWorkstationLabel.setText("<html><b>Blagajna za naknadno davčno potrjevanje ni nastavljena!!<br>Pokličite Acmesoft servis, ki naj to nastavi v Orodja-Nastavitve-Davčno potrjevanje.</b></html>");
				}
			}
		} finally {
			session.close();
		}
	}

	/**
	 * listenerList is the EventListenerList that every JComponent inherits, so no separate field
	 * is needed.
	 */
	public void addActionListener(ActionListener actionListener) {
		listenerList.add(ActionListener.class, actionListener);
	}

	public void removeActionListener(ActionListener actionListener) {
		listenerList.remove(ActionListener.class, actionListener);
	}

	protected void fireActionPerformed(String actionCommand) {
		ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
		// getListeners returns a new array, so a listener that adds or removes listeners while
		// being called does not disturb this loop.
		for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
			actionListener.actionPerformed(actionEvent);
		}
	}

	/**
	 * Method generated by IntelliJ IDEA GUI Designer >>> IMPORTANT!! <<< DO NOT
	 * edit this method OR call it in your code!
	 *
	 * @noinspection ALL
	 */
	private void $$$setupUI$$$() {
		mainPanel = new JPanel();
		// Ten rows in one column, top to bottom: warning (0), certificate-not-valid (1), status
		// (2), error (3), internet access (4), server status (5), background fiscalisation
		// workstation (6), explanation (7), certificate validity (8), close button (9).
		mainPanel.setLayout(new GridLayoutManager(10, 1, new Insets(0, 0, 0, 0), -1, -1));
		errorLabel = new MgLabel();
		errorLabel.setText("errorLabel");
		mainPanel.add(errorLabel, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		statusLabel = new MgLabel();
		statusLabel.setText("statusLabel");
		mainPanel.add(statusLabel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		closeButton = new JClose();
		mainPanel.add(closeButton, new GridConstraints(9, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		fiscalisationServerStatusLabel = new MgLabel();
		fiscalisationServerStatusLabel.setText("fiscalisationServerStatusLabel");
		mainPanel.add(fiscalisationServerStatusLabel, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		internetAccessLabel = new MgLabel();
		internetAccessLabel.setText("internetAccessLabel");
		mainPanel.add(internetAccessLabel, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final MgLabel mgLabel1 = new MgLabel();
		// This text says the status is renewed every 10 seconds, which holds only while
		// REFRESH_INTERVAL stays 10,000 ms.
		mgLabel1.setText("<html>Program is trying to fiscalize non fiscalized invoices all the time,<br>regardless if this window is open or not<br>The status of invoices is renewed automatically every 10 seconds.<br>According to Law you should fiscalize the invoices at latest in 48 hours after issuing.");
		mgLabel1.setZz_i18n("FiscalisationStatusForm.ExplanationOfRenew");
		mainPanel.add(mgLabel1, new GridConstraints(7, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		subsequentFiscalisationWorkstationLabel = new MgLabel();
		subsequentFiscalisationWorkstationLabel.setText("subsequentFiscalisationWorkstationLabel");
		mainPanel.add(subsequentFiscalisationWorkstationLabel, new GridConstraints(6, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		warningLabel = new MgLabel();
		warningLabel.setText("warningLabel");
		mainPanel.add(warningLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		certificateNotValidLabel = new MgLabel();
		certificateNotValidLabel.setText("certificateNotValidLabel");
		// Starts hidden; checkCertificateInitialization is the only code that shows it.
		certificateNotValidLabel.setVisible(false);
		mainPanel.add(certificateNotValidLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		certValidityLabel = new MgLabel();
		certValidityLabel.setText("Veljavnost digitalnega potrdila");
		mainPanel.add(certValidityLabel, new GridConstraints(8, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
	}

	/**
	 * @noinspection ALL
	 */
	public JComponent $$$getRootComponent$$$() {
		// Returns mainPanel, the panel the constructor adds into this form, not the form itself.
		return mainPanel;
	}
}
