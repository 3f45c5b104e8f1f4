/*
 * Opens a modal dialog for submitting a manual error report, with a screenshot of the screen taken
 * just before the dialog appears.
 */
package si.quasara.blagajna.common.exception;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.ActionGroup;
import si.quasara.blagajna.common.gui.action.MgAction;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;

public class ManualErrorReportAction extends MgAction {

    public ManualErrorReportAction() {
        super(ActionGroup.HELP, I18n.actionI18n("ManualErrorReportAction", "Submit error report", null, null));
    }

    @Override
    public void performAction(ActionEvent e) {
        // Queues the work on the AWT event thread, so the screenshot and dialog are created after
        // the current event has finished processing.
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                // Taken before the dialog is built, so the captured image shows the application
                // without the report dialog on top.
                BufferedImage screenshot = MgWidgetUtils.createScreenShot();
                final ManualErrorReportForm form = new ManualErrorReportForm(screenshot);
                final MgDialog dialog = new MgDialog(Application.getMainWindow().getContentPanel(),
                        I18n.i18n("ManualErrorReportDialog.Title", "Submit error report"), true, form);
                // The form's action closes the dialog, which ends the blocking setVisible call
                // below.
                form.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        dialog.dispose();
                    }
                });
                // The dialog is modal, so this blocks until it closes, whether through the form or
                // the window itself.
                dialog.setVisible(true);
                dialog.dispose();
            }
        });
    }
}
