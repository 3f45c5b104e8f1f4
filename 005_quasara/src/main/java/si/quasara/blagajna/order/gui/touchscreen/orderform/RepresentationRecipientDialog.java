/*
 * Shows a dialog for choosing who receives a representation order, then sets that party as the
 * form's purchaser. The choices are the current user (offered only when that user's customer
 * record allows representation), the authorizer of the passed authorization (offered only when one
 * is given), a party picked from a list, and a party found by a scanned RFID tag. The options that
 * exist share one ButtonGroup, and "Select a party" starts selected. `show` waits while the dialog
 * is visible, then reads a flag that its listeners set. It returns false on cancel, and throws
 * UserException when the RFID input is empty or matches no party.
 */
package si.quasara.blagajna.order.gui.touchscreen.orderform;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;

import si.quasara.blagajna.Mediator;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.JOkCancel;
import si.quasara.blagajna.party.dao.PartyDAO;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.user.data.AuthorizationEvent;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.UserException;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.RightAlignedPanel;
import si.quasara.common.gui.mgwidget.MgRadioButton;
import si.quasara.common.hibernate.HibernateUtils;

public class RepresentationRecipientDialog {

	/**
	 * Returns true once a purchaser has been chosen. It reads the current user's party without a
	 * null check, so a logged-in user with a party is assumed.
	 */
	public static boolean show(TouchScreenSalesOrderForm tssof, AuthorizationEvent authorization) {
		ButtonGroup buttonGroup = new ButtonGroup();

		Party userParty = User.currentUser().getParty();
		MgRadioButton userOption = null;
		// Both checks are needed: a party with no customer record cannot receive representation
		// either.
		if (userParty.getCustomer() != null && userParty.getCustomer().isCanBeIssuedRepresentation()) {
			userOption = new MgRadioButton(I18n.i18n("TouchScreenSalesOrderForm.RepresentationPurchaserOption.User",
					"User ({0})", new Object[] { userParty.getName() }));
		}

		MgRadioButton authorizerOption = null;
		if (authorization != null) {
			authorizerOption = new MgRadioButton(I18n.i18n(
					"TouchScreenSalesOrderForm.RepresentationPurchaserOption.Authorizer", "Authorizer ({0})",
					new Object[] { authorization.getAuthorizer().getParty().getName() }));
		}

		MgRadioButton selectPartyOption = new MgRadioButton(I18n.i18n(
				"TouchScreenSalesOrderForm.RepresentationPurchaserOption.SelectParty", "Select a party"));

		MgRadioButton rfidOption = new MgRadioButton(I18n.i18n(
				"TouchScreenSalesOrderForm.RepresentationPurchaserOption.Rfid", "RFID"));

		// Zero rows and one column lets the grid take any number of options, so the two to four
		// buttons stack vertically.
		JPanel optionsPanel = new JPanel(new GridLayout(0, 1, 5, 5));
		addOption(optionsPanel, buttonGroup, userOption);
		addOption(optionsPanel, buttonGroup, authorizerOption);
		addOption(optionsPanel, buttonGroup, selectPartyOption);
		addOption(optionsPanel, buttonGroup, rfidOption);

		// Preselecting this option guarantees that one button is always selected, so the final
		// else branch handles it without testing it.
		selectPartyOption.setSelected(true);

		JOkCancel okCancel = new JOkCancel();
		JPanel panel = new JPanel(new BorderLayout(20, 20));
		panel.add(optionsPanel);
		panel.add(new RightAlignedPanel(okCancel), BorderLayout.SOUTH);

		MgDialog dialog = new MgDialog(tssof,
				Mediator.getInstance().isFerlinc() ? I18n.i18n(
						"TouchScreenSalesOrderForm.FerlincSelectRepresentationPurchaser.Title",
						"Kdo naj bo prejemnik interne prenosnice?") : I18n.i18n(
						"TouchScreenSalesOrderForm.SelectRepresentationPurchaser.Title",
						"Select representation recipient"), true, panel);

		// A one-element array lets the anonymous listeners set a result that `show` reads after
		// the dialog closes, since captured locals must be effectively final.
		final boolean[] okClicked = new boolean[1];
		okCancel.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Any button closes the dialog, but only the "OK" action command counts as
				// acceptance.
				dialog.dispose();

				if ("OK".equals(e.getActionCommand())) {
					okClicked[0] = true;
				}
			}
		});

		// Collects the characters typed while the RFID option has keyboard focus; that text is the
		// card code looked up later.
		final StringBuilder sbuf = new StringBuilder();
		rfidOption.addKeyListener(new KeyAdapter() {

			@Override
			public void keyTyped(KeyEvent e) {
				// Enter accepts the dialog directly, without pressing OK, and is not added to the
				// code.
				if (e.getKeyChar() == '\n') { // enter
					okClicked[0] = true;
					dialog.dispose();
				} else {
					sbuf.append(e.getKeyChar());
				}
			}
		});

		// Reading okClicked right after this call relies on setVisible blocking until a listener
		// disposes the dialog.
		dialog.setVisible(true);
		if (!okClicked[0]) {
			return false;
		}

		// Options that were never created are null, so each check tests for null before
		// isSelected.
		if (userOption != null && userOption.isSelected()) {
			tssof.setPurchaser(PartySummary.create(User.currentUser().getParty()), false);
		} else if (authorizerOption != null && authorizerOption.isSelected()) {
			// The authorizer's party is loaded into the form's own session before being wrapped,
			// so the purchaser belongs to the session that saves the order.
			tssof.setPurchaser(PartySummary.create(HibernateUtils.loadInSession(tssof.getSession(), authorization
					.getAuthorizer().getParty())), false);
		} else if (rfidOption.isSelected()) {
			if (sbuf.length() == 0) {
				throw new UserException(I18n.i18n("TouchScreenSalesOrderForm.RepresentationPurchaserOption.NoRfidScanned",
						"You have not scanned any RFID tag."));
			}

			// Surrounding whitespace is trimmed before the lookup, so typing " 4711 " and then
			// Enter searches for "4711".
			Party party = PartyDAO.getInstance(tssof.getSession()).findByCardCode(sbuf.toString().trim());
			if (party == null) {
				throw new UserException(
						I18n.i18n(
								"TouchScreenSalesOrderForm.RepresentationPurchaserOption.NoPartyWithSuchRfid",
								"The scanned RFID tag does not belong to any person or organization."));
			}

			tssof.setPurchaser(PartySummary.create(party), false);
		} else {
			// Only the picker's return value decides the result: null, meaning nothing was chosen,
			// gives false.
			PartySummary purchaser = tssof.showRepresentationPurchaserDialog();
			return (purchaser != null);
		}

		return true;
	}

	/**
	 * Null options are skipped, so options that were not offered neither appear in the panel nor
	 * join the group.
	 */
	private static void addOption(JPanel panel, ButtonGroup buttonGroup, MgRadioButton radioButton) {
		if (radioButton != null) {
			buttonGroup.add(radioButton);
			panel.add(radioButton);
		}
	}
}
