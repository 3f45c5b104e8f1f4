/*
 * Shows the fiscalisation settings form in a modal dialog with OK and Cancel buttons. On OK the
 * form is validated, its data is saved, and the business premises are registered, in that order.
 * The dialog closes only after all three steps succeed. Any other button closes the dialog without
 * saving.
 */
package si.quasara.fiscalisation.slo.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;

import si.quasara.blagajna.common.gui.FormUtils;
import si.quasara.common.ValidationException;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.panel.OkCancelPanel;

public class FiscalisationSettingsWizardDialog extends MgDialog {
    public FiscalisationSettingsWizardDialog(JComponent owner) {
        super(owner, "Podatki za dav\u010dno potrjevanje", true);

        setDefaultCloseOperation(MgDialog.CloseOperation.DISPOSE_ON_CLOSE);
        setSizeAndPositionSaveable(true);

        final FiscalisationSettingsWizardForm form = new FiscalisationSettingsWizardForm();

        OkCancelPanel okCancelPanel = new OkCancelPanel(form);
        okCancelPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        okCancelPanel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // All other action commands, such as cancel, skip straight to dispose.
                if("OK".equals(e.getActionCommand())) {
                    try{
                        form.validateForm();
                        form.updateData();
                        form.registerBusinessPremises();
                    }
                    catch (ValidationException ex) {
                        // If any of the three steps throws a ValidationException, the error is
                        // shown on the form and the return keeps the dialog open so the user can
                        // correct it. Steps that ran before the failure are not undone.
                        FormUtils.handleFormException(form, ex);
                        return;
                    }
                }

                dispose();
            }
        });

        setContentPane(okCancelPanel);
        // Pack must come before centering, because the position relative to the owner depends on
        // the packed size.
        pack();
        setLocationRelativeTo(owner);
    }
}
