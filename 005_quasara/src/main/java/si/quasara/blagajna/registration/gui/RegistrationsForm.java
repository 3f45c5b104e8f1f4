/*
 * Lists registrations in a filterable table with columns for organization unit, daily offer type,
 * party, date and catalog product. It adds two row actions: one opens a dialog holding a
 * RegisterForm, the other a dialog holding an UnregisterForm. Each form and its dialog are built
 * on the first click and kept in fields, so later clicks show the same instances again. A dialog
 * is disposed whenever its form fires an action event. The edit slot of the table form is filled
 * with a DummyForm.
 */
package si.quasara.blagajna.registration.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.ActionGroup;
import si.quasara.blagajna.common.gui.DummyForm;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.action.SuperTableAction;
import si.quasara.blagajna.registration.data.Registration;
import si.quasara.common.gui.MgDialog;

public class RegistrationsForm
        extends JTableAndEditForm<DummyForm<Registration>, Registration>
{
    /**
     * Created on the first use of the register action and reused afterwards; null until then.
     */
    private RegisterForm registerForm;
    private MgDialog registerDialog;
    private UnregisterForm unregisterForm;
    private MgDialog unregisterDialog;

    public RegistrationsForm()
    {
        super(I18n.i18n("RegistrationsForm.Title", "Registrations"),
              new JSuperTable(Registration.class, Arrays.asList("organizationUnit.name", "dailyOfferType.name", "party.name",
                                                                "date::date", "catalogProduct.name")),
              new RegistrationsFilterForm(), false, false, false, false);

        getSuperTable().addRowAction(new SuperTableAction(
                ActionGroup.EDIT, I18n.actionI18n("RegistrationsForm.RegisterAction",
                                                  "Register", "INSERT", "Adds a registration"), true, true, true)
        {
            @Override
            public void performAction(ActionEvent e)
            {
                // The null check makes construction happen once, and the form and dialog are set
                // together, so registerDialog is non-null whenever registerForm is.
                if(registerForm == null) {
                    registerForm = new RegisterForm();
                    registerDialog = new MgDialog(RegistrationsForm.this, I18n.i18n("RegisterForm.Title", "Register"),
                                                  true, registerForm);
                    // Any action the form fires closes the dialog, whatever its command; the next
                    // click calls setVisible on the same dialog again.
                    registerForm.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent e)
                        {
                            registerDialog.dispose();
                        }
                    });
                }
                registerDialog.setVisible(true);
            }
        });

        getSuperTable().addRowAction(new SuperTableAction(
                ActionGroup.EDIT, I18n.actionI18n("RegistrationsForm.DeregisterAction",
                                                  "Cancel registration", "DELETE", "Cancels a registration"),
                true, true, true) {

            @Override
            public void performAction(ActionEvent e)
            {
                // Same create-once pattern as the register action, with its own form and dialog
                // fields, so the two dialogs keep separate state.
                if(unregisterForm == null) {
                    unregisterForm = new UnregisterForm();
                    unregisterDialog = new MgDialog(RegistrationsForm.this,
                                                    I18n.i18n("RegisterForm.Deregister.Title", "Cancel registration"),
                                                    true, unregisterForm);
                    unregisterForm.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent e)
                        {
                            unregisterDialog.dispose();
                        }
                    });
                }
                unregisterDialog.setVisible(true);
            }
        });
    }

    /**
     * Supplies the edit form the base class asks for through this override; a new DummyForm is
     * returned on each call.
     */
    @Override
    protected DummyForm<Registration> createEditForm()
    {
        return new DummyForm<>();
    }
}
