/*
 * Asks which party receives a representation and sets that party as the order's purchaser. show
 * builds a radio list with optional user and authorizer entries, always adds a select-party and an
 * RFID entry, waits for the dialog, then acts on the chosen option. It returns false when the
 * dialog is cancelled or the party dialog returns nothing, and true once a purchaser is set.
 * Choosing RFID with no scan, or with an unknown card, raises a UserException.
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
    public static boolean show(TouchScreenSalesOrderForm parent, AuthorizationEvent authorization) {
        ButtonGroup buttonGroup = new ButtonGroup();
        Party userParty = User.currentUser().getParty();
        MgRadioButton userOption = null;
        // The current user is offered only when their party has a customer that can be issued
        // representation.
        if (userParty.getCustomer() != null && userParty.getCustomer().isCanBeIssuedRepresentation()) {
            userOption = new MgRadioButton(I18n.i18n(
                    "TouchScreenSalesOrderForm.RepresentationPurchaserOption.User",
                    "User ({0})",
                    userParty.getName()
            ));
        }
        MgRadioButton authorizerOption = null;
        // The authorizer entry appears only when an authorization is passed in.
        if (authorization != null) {
            authorizerOption = new MgRadioButton(I18n.i18n(
                    "TouchScreenSalesOrderForm.RepresentationPurchaserOption.Authorizer",
                    "Authorizer ({0})",
                    authorization.getAuthorizer().getParty().getName()
            ));
        }
        MgRadioButton selectPartyOption = new MgRadioButton(I18n.i18n(
                "TouchScreenSalesOrderForm.RepresentationPurchaserOption.SelectParty",
                "Select a party"));
        MgRadioButton rfidOption = new MgRadioButton(I18n.i18n(
                "TouchScreenSalesOrderForm.RepresentationPurchaserOption.Rfid",
                "RFID"));
        // A single column of rows. addOption skips entries left null, so the list shows two to
        // four options.
        JPanel optionsPanel = new JPanel(new GridLayout(0, 1, 5, 5));
        addOption(optionsPanel, buttonGroup, userOption);
        addOption(optionsPanel, buttonGroup, authorizerOption);
        addOption(optionsPanel, buttonGroup, selectPartyOption);
        addOption(optionsPanel, buttonGroup, rfidOption);
        // Select a party is preselected, so it is the default answer.
        selectPartyOption.setSelected(true);
        
        JOkCancel okCancel = new JOkCancel();
        JPanel panel = new JPanel(new BorderLayout(20, 20));
        panel.add(optionsPanel);
        panel.add(new RightAlignedPanel(okCancel), BorderLayout.SOUTH);
        final MgDialog dialog = new MgDialog(parent,
                I18n.i18n(
                "TouchScreenSalesOrderForm.SelectRepresentationPurchaser.Title", 
                "Select representation recipient"),
                true,
                panel);
        // A one-element array lets the anonymous listeners record the answer, since they can
        // capture only effectively final locals. It is read after setVisible returns.
        final boolean[] okClicked = new boolean[1];
        okCancel.addActionListener(new ActionListener() {
            
            @Override
            public void actionPerformed(ActionEvent e) {
                dialog.dispose();
                if ("OK".equals(e.getActionCommand())) {
                    okClicked[0] = true;
                }
            }
        });
        
        final StringBuilder sbuf = new StringBuilder();
        // Keys typed while the RFID radio button has focus are collected. Enter ends collection
        // and confirms the dialog as OK does.
        rfidOption.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                if (e.getKeyChar() == '\n') {
                    okClicked[0] = true;
                    dialog.dispose();
                }
                else {
                    sbuf.append(e.getKeyChar());
                }
            }
        });
        dialog.setVisible(true);
        if (!okClicked[0]) {
            return false;
        }
        // Branches follow the option order. The final else covers select-party, the only choice
        // left.
        if (userOption != null && userOption.isSelected()) {
            parent.setPurchaser(PartySummary.create(User.currentUser().getParty()), false);
        }
        else if (authorizerOption != null && authorizerOption.isSelected()) {
            // The authorizer's party is loaded into the form's session before it is set.
            parent.setPurchaser(PartySummary.create(
                    HibernateUtils.loadInSession(parent.getSession(), authorization.getAuthorizer().getParty())), 
                        false);
        }
        else if (rfidOption.isSelected()) {
            if (sbuf.length() == 0) {
                throw new UserException(I18n.i18n(
                        "TouchScreenSalesOrderForm.RepresentationPurchaserOption.NoRfidScanned",
                        "You have not scanned any RFID tag."));
            }
            // Surrounding whitespace is trimmed from the collected characters before the card code
            // lookup.
            Party party = PartyDAO.getInstance(parent.getSession()).findByCardCode(sbuf.toString().trim());
            if (party == null) {
                throw new UserException(I18n.i18n(
                        "TouchScreenSalesOrderForm.RepresentationPurchaserOption.NoPartyWithSuchRfid",
                        "The scanned RFID tag does not belong to any person or organization."));
            }
            parent.setPurchaser(PartySummary.create(party), false);
        }
        else {
            // The return value depends on the result of the form's own purchaser dialog, and a
            // null result counts as cancelled.
            PartySummary purchaser = parent.showRepresentationPurchaserDialog();
            return purchaser != null;
        }
        return true;
    }

    /**
     * Null entries are skipped, so the call sites need no checks for the optional options.
     */
    private static void addOption(JPanel panel, ButtonGroup buttonGroup, MgRadioButton radioButton) {
        if (radioButton != null) {
            buttonGroup.add(radioButton);
            panel.add(radioButton);
        }
    }
}
