/*
 * Asks the user what to do with a document that was just issued. It offers print preview, print,
 * send, export, e-document and Close buttons. The action buttons come from a
 * DocumentActionButtonsPanel that forwards their actions to the caller's listener. Close is the
 * pane's initial choice and also its last button.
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
     * Show dialog with buttons for after document issue actions
     */
    public static void showDialog(final JComponent owner, final ActionListener actionListener) {
        // Passes false, so both e-document flags given to the buttons panel are off.
        showDialog(owner, actionListener, false);
    }

    /**
     * Show dialog with buttons for after document issue actions
     */
    public static void showDialog(final JComponent owner, final ActionListener actionListener, final boolean eDocumentPossible) {
        DocumentActionButtonsPanel buttonsPanel = new DocumentActionButtonsPanel();
        // The same flag is used for both e-document settings, so they are always on or off
        // together.
        buttonsPanel.updateButtons(true, eDocumentPossible, eDocumentPossible);
        buttonsPanel.addActionListener(actionListener);

        JClose closeButton = new JClose();

        // The order of this array sets the order of the buttons in the dialog.
        final MgButton[] buttons = {
            buttonsPanel.getPrintPreviewButton(),
            buttonsPanel.getPrintButton(),
            buttonsPanel.getSendToButton(),
            buttonsPanel.getExportButton(),
            buttonsPanel.getEDocumentButton(),
            closeButton
        };

        MgOptionPane optionPane = MgOptionPane.createPane(
                owner,
                I18n.i18n("AfterDocumentIssuedActionsDialog.Message", "What would you like to do with the document you have just issued?\nIf you do not want to do anything with the document, click the Close button."),
                I18n.i18n("AfterDocumentIssuedActionsDialog.Title", "Issue document"),
                null,
                MgOptionPane.MessageType.QUESTION_MESSAGE,
                null,
                closeButton,
                buttons);

        optionPane.getDialog().setVisible(true);
    }
}
