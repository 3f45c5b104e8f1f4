/*
 * Offers follow-up actions for a freshly issued document. It builds a DocumentActionButtonsPanel
 * with its buttons enabled and routes their clicks to the caller's listener. It then either shows
 * a question dialog with those buttons plus Close, or in silent mode triggers a single action
 * without showing anything.
 */
package si.quasara.blagajna.order.gui.edit;

import java.awt.event.ActionListener;

import javax.swing.JComponent;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.panel.JClose;

public class AfterDocumentIssuedDialog {

	/**
	 * Shorthand for a dialog without the eDocument button.
	 */
	static public void showDialog(JComponent owner, ActionListener actionListener) {
		showDialog(owner, actionListener, false);
	}
	/**
	 * Shorthand that is never silent and leaves the Adyen button hidden.
	 */
	static public void showDialog(JComponent owner, ActionListener actionListener, boolean eDocumentPossible) {
		showDialog(owner, actionListener, eDocumentPossible, false, false);
	}

	static public void showDialog(JComponent owner, ActionListener actionListener, boolean eDocumentPossible, boolean silent, boolean adyenFundTransfer) {
		DocumentActionButtonsPanel buttonsPanel = new DocumentActionButtonsPanel();
		// eDocumentPossible is passed as both "possible" and "enabled". So when it is true, the
		// eDocument button is visible and forwards its click instead of showing the disabled
		// message.
		buttonsPanel.updateButtons(true, eDocumentPossible, eDocumentPossible, adyenFundTransfer);
		buttonsPanel.addActionListener(actionListener);

		JClose closeButton = new JClose();
		MgButton[] buttons = new MgButton[] {
			buttonsPanel.getPrintPreviewButton(),
			buttonsPanel.getPrintButton(),
			buttonsPanel.getSendToButton(),
			buttonsPanel.getExportButton(),
			buttonsPanel.getEDocumentButton(),
			buttonsPanel.getAdyenPaymentButton(),
			closeButton
		};

		// doClick runs the button's listeners straight away. In silent mode the eDocument action
		// wins when it is possible, and otherwise the document is printed.
		if (silent) {
			if(eDocumentPossible) {
				buttonsPanel.getEDocumentButton().doClick();
			}
			else {
				buttonsPanel.getPrintButton().doClick();
			}
		} else {
			MgOptionPane optionPane = MgOptionPane.createPane(owner,
				I18n.i18n("AfterDocumentIssuedActionsDialog.Message",
					"What would you like to do with the document you have just issued?\n" +
						"If you do not want to do anything with the document, click the Close button."),
				I18n.i18n("AfterDocumentIssuedActionsDialog.Title", "Issue document"),
				null,
				MgOptionPane.MessageType.QUESTION_MESSAGE,
				null,
				closeButton,
				buttons);

			optionPane.getDialog().setVisible(true);
		}

	}



}
