/*
 * Builds the Parties menu: person and organization lists, user and role management, work logs,
 * card-plugin entries, register updates and duplicate handling. Entries appear depending on
 * global, organization-unit and module settings, the user-form mode and the default party. Each of
 * the four register-update items runs its own updater from an anonymous listener, and whether they
 * are enabled comes from isPartiesRegisterInUse.
 */
package si.quasara.blagajna.common.mainwindow.mainmenu;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JSeparator;
import javax.swing.KeyStroke;

import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.card.plugin.CardPluginFactory;
import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.gui.CustomerClassesForm;
import si.quasara.blagajna.party.gui.FindDuplicatedPartiesUtilForm;
import si.quasara.blagajna.party.gui.OrganizationsForm;
import si.quasara.blagajna.party.gui.PartyRelationshipTypesForm;
import si.quasara.blagajna.party.gui.PartyRoleTypesForm;
import si.quasara.blagajna.party.gui.PersonsForm;
import si.quasara.blagajna.party.joiner.PartiesJoinerForm;
import si.quasara.blagajna.party.register.PartiesRegisterAddressUpdater;
import si.quasara.blagajna.party.register.PartiesRegisterBankAccountUpdater;
import si.quasara.blagajna.party.register.PartiesRegisterNameUpdater;
import si.quasara.blagajna.party.register.PartiesRegisterUpdater;
import si.quasara.blagajna.party.register.PartiesRegisterVatStatusUpdater;
import si.quasara.blagajna.registration.gui.RegistrationsForm;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.gui.AuthorisationEventsForm;
import si.quasara.blagajna.user.gui.role.RolesForm;
import si.quasara.blagajna.user.gui.user.UsersForm;
import si.quasara.blagajna.user.gui.worklog.WorkLogEntriesForm;
import si.quasara.blagajna.user.gui.worklog.WorkLogReportForm;
import si.quasara.common.gui.mgwidget.MgAdaptiveMenu;
import si.quasara.common.gui.mgwidget.MgMenuItem;

class PartiesMenu extends MgAdaptiveMenu {

    public PartiesMenu() {
        super(I18n.widgetI18n("MenuBar.Parties", "Parties"));

        // The persons entry appears only with the advanced user form; the organizations entry
        // below is always present.
        if (GlobalSettings.getInstance().isUseAdvancedUserForm()) {
            // The accelerator text is read through I18n, so a translation can change the binding.
            // KeyStroke.getKeyStroke(String) returns null for text it cannot parse, which leaves
            // the item without a shortcut. Persons, organizations, users and roles all pass false
            // for isHideable.
            add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Lovs.Persons", "Persons", "Add/Edit/Remove persons (customers)", "/icons16/User Home Male.png"),
                    PersonsForm.class, Privilege.PERSONS_LOV, false, KeyStroke.getKeyStroke(I18n.i18n("MenuBar.Lovs.Persons.KeyStroke", "control alt P"))));
        }
        add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Lovs.Partners", "Organizations", "Add/Edit/Remove organizations (customers and business partners)", "/icons16/Bank 1.png"),
                OrganizationsForm.class, Privilege.PARTNERS_LOV, false, KeyStroke.getKeyStroke(I18n.i18n("MenuBar.Lovs.Partners.KeyStroke", "control alt K"))));
        // Service-only entries such as role types go through addServiceItem instead of add.
        addServiceItem(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Lovs.PartyRoleTypes", "Party role types", "Add/Edit/Remove party role types"), PartyRoleTypesForm.class));
        // Customer classes appear only when the default party reports isMNZ, and they use the same
        // privilege as the organizations list.
        if( Party.defaultParty().isMNZ() ) {
            add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Lovs.CustomerClasses", "Customer classes", "Add/Edit/Remove customer classes"), CustomerClassesForm.class, Privilege.PARTNERS_LOV));
        }


        addServiceItem(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Service.PartyRelationshipTypes", "Party relationships"), PartyRelationshipTypesForm.class));

        add(new JSeparator());

        // Registrations appear when either the organization-unit flag or the global module is on.
        // The separator is added only together with them, so there is no doubled separator when
        // they are absent.
        if (OrganizationUnitSettings.getInstance().isRegistrationModuleEnabled() || GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.REGISTRATIONS)) {
            add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Sales.Registrations", "Registrations"), RegistrationsForm.class));
            add(new JSeparator());
        }

        add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Lovs.User", "Users", "Add/Edit/Remove users", "/icons16/User Labor Male 1.png"),
                UsersForm.class, Privilege.USERS_LOV, false, KeyStroke.getKeyStroke(I18n.i18n("MenuBar.Lovs.Users.KeyStroke", "control alt U"))));
        add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Lovs.Roles", "Roles", "Add/Edit/Remove user roles", "/icons16/User Group Home.png"),
                RolesForm.class, Privilege.ROLES_LOV, false, KeyStroke.getKeyStroke(I18n.i18n("MenuBar.Lovs.Roles.KeyStroke", "control alt S"))));
        // Authorisation events are a service entry, while the work log report and work log entries
        // below each need their own privilege.
        addServiceItem(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Statistics.AuthorisationEvents", "Authorisation events"), AuthorisationEventsForm.class));
        add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Statistics.WorkLogRecord", "Work log report"), WorkLogReportForm.class, Privilege.WORK_LOG_RECORDS));
        add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Sales.WorkLog", "Work log"), WorkLogEntriesForm.class, Privilege.WORKLOG));

        add(new JSeparator());
        // The card plugin supplies two groups, the party items first and then the party reports,
        // and each is added as a group.
        addGroupedMenuItems(CardPluginFactory.getCardPlugin().createPartiesMenuItems());
        addGroupedMenuItems(CardPluginFactory.getCardPlugin().createPartiesReportsMenuItems());

        // The register-update items are left out completely when the FISCALISATION_AUT module is
        // enabled.
        if( !GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.FISCALISATION_AUT) ) {
            // The name, address and bank account items share the action command
            // UpdateOrganizationsFromRegister; the VAT status item uses its own command.
            MgMenuItem updateOrganizationNamesMenuItem = new MgMenuItem(I18n.widgetI18n("MenuBar.Partners.UpdateOrganizationNames", "Update organization names"), "UpdateOrganizationsFromRegister");
            updateOrganizationNamesMenuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // A new updater is built on every click, so nothing carries over from one
                    // update to the next.
                    PartiesRegisterUpdater updater = new PartiesRegisterNameUpdater();
                    updater.performUpdate();
                }
            });
            // Evaluated once, when the menu is built, so later changes to the register settings do
            // not change whether the item is enabled.
            updateOrganizationNamesMenuItem.setEnabled(isPartiesRegisterInUse());
            add(updateOrganizationNamesMenuItem);

            MgMenuItem updateOrganizationAddressesMenuItem = new MgMenuItem(I18n.widgetI18n("MenuBar.Partners.UpdateOrganizationAddresses", "Update organization addresses"), "UpdateOrganizationsFromRegister");
            updateOrganizationAddressesMenuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    PartiesRegisterUpdater updater = new PartiesRegisterAddressUpdater();
                    updater.performUpdate();
                }
            });
            updateOrganizationAddressesMenuItem.setEnabled(isPartiesRegisterInUse());
            add(updateOrganizationAddressesMenuItem);

            MgMenuItem updateOrganizationBankAccountsMenuItem = new MgMenuItem(I18n.widgetI18n("MenuBar.Partners.UpdateOrganizationBankAccounts", "Update organization bank accounts"), "UpdateOrganizationsFromRegister");
            updateOrganizationBankAccountsMenuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    PartiesRegisterUpdater updater = new PartiesRegisterBankAccountUpdater();
                    updater.performUpdate();
                }
            });
            updateOrganizationBankAccountsMenuItem.setEnabled(isPartiesRegisterInUse());
            add(updateOrganizationBankAccountsMenuItem);

            MgMenuItem updateOrgVatStatusMenuItem = new MgMenuItem(I18n.widgetI18n("MenuBar.Partners.UpdateVatLiableStatus", "Update organization VAT liable status"), "UpdateOrganizationsVatStatusFromRegister");
            updateOrgVatStatusMenuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Same pattern as the three items above, with the VAT status updater.
                    PartiesRegisterUpdater updater = new PartiesRegisterVatStatusUpdater();
                    updater.performUpdate();
                }
            });
            updateOrgVatStatusMenuItem.setEnabled(isPartiesRegisterInUse());
            add(updateOrgVatStatusMenuItem);
        }

        // The merge entry passes no privilege, while finding duplicates requires
        // TOOLS_FIND_DUPLICATE_PARTIES.
        add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Partners.MergeDuplicateOrganizations", "Merge duplicate organizations"),
                PartiesJoinerForm.class));
        add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Tools.FindDuplicatedParties", "Find duplicated parties"),
                FindDuplicatedPartiesUtilForm.class, Privilege.TOOLS_FIND_DUPLICATE_PARTIES));
    }

    /**
     * Returns false only when the register is not enabled and the setting to hide it after expiry
     * is on. For example, register disabled with hide off gives true, so the update items stay
     * enabled after expiry.
     */
    private boolean isPartiesRegisterInUse() {
        GlobalSettings globalSettings = GlobalSettings.getInstance();
        return Application.isPartiesRegisterEnabled() || !globalSettings.isHidePartiesRegisterAfterExpire();
    }

}
