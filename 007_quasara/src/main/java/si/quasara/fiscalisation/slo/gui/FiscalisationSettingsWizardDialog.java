/*
 * Modal dialog around the fiscalisation settings form, with two ways to finish. The extra button
 * saves the entered data and records the business premises as already registered, while OK saves
 * the data and registers the premises. Both paths call validateForm, updateData and then the final
 * step on the same form, in that order, so the certificate and org-unit settings are stored before
 * registration runs. A ValidationException is shown on the form and keeps the dialog open;
 * otherwise the dialog is disposed.
 */
package si.quasara.fiscalisation.slo.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;

import si.quasara.blagajna.common.gui.FormUtils;
import si.quasara.common.ValidationException;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.panel.EnhancedOkCancelPanel;
import si.quasara.common.i18n.I18n;

public class FiscalisationSettingsWizardDialog extends MgDialog {

    public FiscalisationSettingsWizardDialog(JComponent owner) {

        super(owner, "Podatki za davčno potrjevanje", true);
        setDefaultCloseOperation(CloseOperation.DISPOSE_ON_CLOSE);
        setSizeAndPositionSaveable(true);

        // One instance is shared by both listeners and the panel, so both buttons act on the same
        // entered values.
        final FiscalisationSettingsWizardForm form = new FiscalisationSettingsWizardForm();

        MgButton saveWithoutRegistrationButton = new MgButton(I18n.widgetI18n("FiscalisationSettingsWizardDialog.SaveWithoutRegistrationButton",
                "Business premises already registered"));
        saveWithoutRegistrationButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    form.validateForm();
                    form.updateData();
                    form.saveAlreadyRegisterBusinessPremises();
                } catch (ValidationException ex) {
                    FormUtils.handleFormException(form, ex);
                    return;
                }
                dispose();
            }
        });
        EnhancedOkCancelPanel okCancelPanel = new EnhancedOkCancelPanel(form, saveWithoutRegistrationButton);
        okCancelPanel.getOkCancel().getOkButton().setCustomText(
                I18n.widgetI18n("FiscalisationSettingsWizardDialog.ConfirmButton", "Register to FURS"));
        okCancelPanel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));

        okCancelPanel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Any other action command skips validation and saving and only closes the dialog.
                if ("OK".equals(e.getActionCommand())){
                    try {
                        form.validateForm();
                        form.updateData();
                        form.registerBusinessPremises();
                    } catch (ValidationException ex) {
                        FormUtils.handleFormException(form, ex);
                        return;
                    }
                }
                dispose();
            }
        });

        setContentPane(okCancelPanel);
        pack();
        setLocationRelativeTo(owner);
    }
}
