/*
 * Shows registrations in a filterable table and adds actions to dispatch registrations and to open
 * the register and cancel dialogs. The table lists org unit, offer type, person, date, product and
 * the consumed flag, and RegistrationsFilterForm filters it. Both dispatch actions pass the list
 * session to a MealRegistrationsDispatcher for the current organization unit and then signal the
 * table model that its elements changed. The register and cancel forms and their dialogs are built
 * on first use and kept in fields for reuse.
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
import si.quasara.blagajna.mealregistration.MealRegistrationsDispatcher;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.registration.data.Registration;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.MgDialog;

public class RegistrationsForm extends JTableAndEditForm<DummyForm<Registration>, Registration> {
    private RegisterForm registerForm;
    private MgDialog registerDialog;
    private UnregisterForm unregisterForm;
    private MgDialog unregisterDialog;

    public RegistrationsForm() {
        super(I18n.i18n("RegistrationsForm.Title", "Registrations"),
                new JSuperTable(Registration.class,
                        Arrays.asList("organizationUnit.name", "dailyOfferType.name", "party.name", "date::date", "catalogProduct.name", "consumed")),
                new RegistrationsFilterForm(),
                false, false, false, false);

        // Dispatches by the filter's date interval rather than by the selected rows, then
        // refreshes the table.
        getSuperTable().addTableAction(new SuperTableAction(ActionGroup.EDIT, I18n.actionI18n("RegistrationsForm.DispatchUnconsumedRegistrations", "Dispatch unconsumed registrations"),
                true, true, true) {
            @Override
            public void performAction(ActionEvent e) {
                handleDispatchUnconsumedRegistrations();
                refresh();
            }
        });

        // Dispatches only the rows currently selected in the table, then refreshes the table.
        getSuperTable().addTableAction(new SuperTableAction(ActionGroup.EDIT, I18n.actionI18n("RegistrationsForm.DispatchSelectedRegistrations", "Dispatch selected registrations"),
                true, false, true) {
            @Override
            public void performAction(ActionEvent e) {
                handleDispatchSelectedRegistrations();
                refresh();
            }
        });

        getSuperTable().addRowAction(new SuperTableAction(ActionGroup.EDIT, I18n.actionI18n("RegistrationsForm.RegisterAction", "Register", "INSERT", "Adds a registration"), true,
                true, true) {
            @Override
            public void performAction(ActionEvent e) {
                // The form and dialog are created on the first click only. The listener disposes
                // the dialog whenever the form fires an action, and later clicks show the same
                // dialog again.
                if (registerForm == null) {
                    registerForm = new RegisterForm();
                    registerDialog = new MgDialog(RegistrationsForm.this, I18n.i18n("RegisterForm.Title", "Register"), true, registerForm);
                    registerForm.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            registerDialog.dispose();
                        }
                    });
                }

                registerDialog.setVisible(true);
            }
        });

        getSuperTable().addRowAction(new SuperTableAction(ActionGroup.EDIT, I18n.actionI18n("RegistrationsForm.DeregisterAction", "Cancel registration", "DELETE", "Cancels a registration"), true,
                true, true) {
            @Override
            public void performAction(ActionEvent e) {
                // Built on first use in the same way as the register dialog, and disposed when the
                // cancel form fires an action.
                if (unregisterForm == null) {
                    unregisterForm = new UnregisterForm();
                    unregisterDialog = new MgDialog(RegistrationsForm.this, I18n.i18n("RegisterForm.Deregister.Title", "Cancel registration"), true, unregisterForm);
                    unregisterForm.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            unregisterDialog.dispose();
                        }
                    });
                }

                unregisterDialog.setVisible(true);
            }
        });
    }

    /**
     * Signals the table model that its elements changed, so a dispatch shows up in the table.
     */
    private void refresh() {
        getSuperTable().getSuperTableModel().elementsUpdated();
    }

    @Override
    protected DummyForm<Registration> createEditForm() {
        return new DummyForm<>();
    }

    private void handleDispatchUnconsumedRegistrations() {
        // The cast holds because the constructor passes a RegistrationsFilterForm as the filter.
        // The interval is read without the open-interval check that getList applies. The
        // organization unit comes from Party.currentOrganizationUnit, not from the filter's
        // org-unit box.
        RegistrationsFilterForm filterForm = (RegistrationsFilterForm) getFilter();
        DateTimeInterval dateTimeInterval = filterForm.getDateTimeInterval();

        MealRegistrationsDispatcher dispatcher = new MealRegistrationsDispatcher(Party.currentOrganizationUnit());
        dispatcher.dispatch(getListSession(), dateTimeInterval);
    }

    private void handleDispatchSelectedRegistrations() {
        MealRegistrationsDispatcher dispatcher = new MealRegistrationsDispatcher(Party.currentOrganizationUnit());
        // getSelectedDataObjects supplies the registrations selected in the table.
        dispatcher.dispatch(getListSession(), getSelectedDataObjects());
    }
}
