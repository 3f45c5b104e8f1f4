/*
 * Builds the Parties main menu, adding every entry inside its constructor in a fixed order and
 * choosing entries from GlobalSettings, OrganizationUnitSettings, the default Party and the card
 * plugin as they are at that moment. Entries form groups split by JSeparators: party lookup lists,
 * then user, role and work log forms, then card plugin items, register update actions and
 * duplicate tools. Most entries are OpenInternalFrameMenuItems, each tied to a form class and
 * often a Privilege. The Opal import and register update entries are MgMenuItems whose listeners
 * build an importer or updater on each click. Settings are read only during construction, so a
 * later change shows only in a newly built menu.
 */
package si.quasara.blagajna.common.mainwindow.mainmenu;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JSeparator;
import javax.swing.KeyStroke;

import org.apache.log4j.Logger;

import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.card.plugin.CardPluginFactory;
import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.externalservices.opal.OpalPartyImporter;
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
import si.quasara.blagajna.party.register.PartiesRemovalRegisterUpdater;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.gui.AuthorisationEventsForm;
import si.quasara.blagajna.user.gui.role.RolesForm;
import si.quasara.blagajna.user.gui.user.UsersForm;
import si.quasara.blagajna.user.gui.worklog.WorkLogAccountingOverviewForm;
import si.quasara.blagajna.user.gui.worklog.WorkLogClockInOutEntriesForm;
import si.quasara.blagajna.user.gui.worklog.WorkLogEntriesForm;
import si.quasara.blagajna.user.gui.worklog.WorkLogReportForm;
import si.quasara.common.UserException;
import si.quasara.common.gui.mgwidget.MgAdaptiveMenu;
import si.quasara.common.gui.mgwidget.MgMenuItem;

/**
 * Package-private, so only code in the mainmenu package can create it.
 */
class PartiesMenu extends MgAdaptiveMenu {

    /**
     * Used only by the Opal import listener to record why an import failed.
     */
    private static final Logger LOG = Logger.getLogger(PartiesMenu.class);

    /**
     * The order of add and addServiceItem calls below is the order items appear, so inserting an
     * item means choosing its place between the separators.
     */
    public PartiesMenu() {
        super(I18n.widgetI18n("MenuBar.Parties", "Parties"));
        // Persons appears only when persons are enabled globally, while Organizations below is
        // always added; each uses a configurable shortcut read through I18n.
        if (GlobalSettings.getInstance().isUsePersons()) {
            add(new OpenInternalFrameMenuItem(
                    I18n.widgetI18n("MenuBar.Lovs.Persons", "Persons", "Add/Edit/Remove persons (customers)", "/icons16/User Home Male.png"),
                    PersonsForm.class, Privilege.PERSONS_LOV,
                    false, KeyStroke.getKeyStroke(I18n.i18n("MenuBar.Lovs.Persons.KeyStroke", "control alt P"))));
        }
        add(new OpenInternalFrameMenuItem(
                I18n.widgetI18n("MenuBar.Lovs.Partners", "Organizations", "Add/Edit/Remove organizations (customers and business partners)", "/icons16/Bank 1.png"),
                OrganizationsForm.class, Privilege.PARTNERS_LOV,
                false, KeyStroke.getKeyStroke(I18n.i18n("MenuBar.Lovs.Partners.KeyStroke", "control alt K"))));
        // The same Opal flag is tested again in the register block below, so with Opal in use the
        // Opal import item is added and the register update items are not.
        if (OrganizationUnitSettings.getInstance().isOpalERPServiceInUse()) {
            addImportPartiesFromOpalItem();
        }
        // Party role types go through addServiceItem instead of add and pass no Privilege, unlike
        // the lookup lists around them.
        addServiceItem(new OpenInternalFrameMenuItem(
                I18n.widgetI18n("MenuBar.Lovs.PartyRoleTypes", "Party role types", "Add/Edit/Remove party role types"),
                PartyRoleTypesForm.class));
        // Customer classes depend on the default party's isMNZ flag and reuse the PARTNERS_LOV
        // privilege of Organizations.
        if (Party.defaultParty().isMNZ()) {
            add(new OpenInternalFrameMenuItem(
                    I18n.widgetI18n("MenuBar.Lovs.CustomerClasses", "Customer classes", "Add/Edit/Remove customer classes"),
                    CustomerClassesForm.class, Privilege.PARTNERS_LOV));
        }
        // Relationship types are added through addServiceItem, only when customer-supplier
        // connections are enabled.
        if (GlobalSettings.getInstance().isEnableCustomerSupplierConnections()) {
            addServiceItem(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Service.PartyRelationshipTypes",
                            "Party relationships"), PartyRelationshipTypesForm.class));
        }
        // Ends the party group; users, roles and work log forms follow.
        add(new JSeparator());
        add(new OpenInternalFrameMenuItem(
                    I18n.widgetI18n("MenuBar.Lovs.User", "Users", "Add/Edit/Remove users", "/icons16/User Labor Male 1.png"),
                    UsersForm.class, Privilege.USERS_LOV, false,
                    KeyStroke.getKeyStroke(I18n.i18n("MenuBar.Lovs.Users.KeyStroke", "control alt U"))));
            add(new OpenInternalFrameMenuItem(
                    I18n.widgetI18n("MenuBar.Lovs.Roles", "Roles", "Add/Edit/Remove user roles", "/icons16/User Group Home.png"),
                    RolesForm.class, Privilege.ROLES_LOV, false,
                    KeyStroke.getKeyStroke(I18n.i18n("MenuBar.Lovs.Roles.KeyStroke", "control alt S"))));
        // Authorisation events are a service item with no Privilege, placed between the role and
        // work log entries.
        addServiceItem(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Statistics.AuthorisationEvents",
                "Authorisation events"), AuthorisationEventsForm.class));
        // Work log report and clock-in/clock-out share WORK_LOG_RECORDS, while the plain Work log
        // entry further down uses WORKLOG.
        add(new OpenInternalFrameMenuItem(
                I18n.widgetI18n("MenuBar.Statistics.WorkLogRecord", "Work log report"),
                    WorkLogReportForm.class, Privilege.WORK_LOG_RECORDS));
        add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Sales.WorkLogClockInOut",
                    "Work log ClockIn/ClockOut"), WorkLogClockInOutEntriesForm.class,
                        Privilege.WORK_LOG_RECORDS));
        // The accounting overview is offered only when isUseWorkLogZEPDSVA is set for the
        // organization unit.
        if (OrganizationUnitSettings.getInstance().isUseWorkLogZEPDSVA()) {
            add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Sales.WorkLogAccountingOverview",
                    "Work log accounting overview"), WorkLogAccountingOverviewForm.class,
                    Privilege.WORK_LOG_RECORDS));
        }
        add(new OpenInternalFrameMenuItem(
                I18n.widgetI18n("MenuBar.Sales.WorkLog", "Work log"),
                    WorkLogEntriesForm.class, Privilege.WORKLOG));
        add(new JSeparator());
        // The card plugin supplies two groups, party items first and then report items, and the
        // factory is asked for the plugin separately for each group.
        addGroupedMenuItems(CardPluginFactory.getCardPlugin().createPartiesMenuItems());
        addGroupedMenuItems(CardPluginFactory.getCardPlugin().createPartiesReportsMenuItems());
        // Both conditions must hold: with the FISCALISATION_AUT module enabled, or with Opal in
        // use, none of the five register items below are added, whatever isPartiesRegisterInUse
        // would return.
        if ((!GlobalSettings.getInstance().
                isModuleEnabled(AdvantikModule.FISCALISATION_AUT)) &&
                !OrganizationUnitSettings.getInstance().isOpalERPServiceInUse()) {
            MgMenuItem updateOrganizationNamesMenuItem = new MgMenuItem(
                    I18n.widgetI18n("MenuBar.Partners.UpdateOrganizationNames", "Update organization names"),
                            "UpdateOrganizationsFromRegister", Privilege.EDIT_PARTY);
            // A new updater is built on every click, so nothing carries over from one run to the
            // next; it is called through the PartiesRegisterUpdater type.
            updateOrganizationNamesMenuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    PartiesRegisterUpdater updater = new PartiesRegisterNameUpdater();
                    updater.performUpdate();
                }
            });
            // The item is added even when disabled, so without the register it stays visible but
            // greyed out; the four items after it follow the same rule.
            updateOrganizationNamesMenuItem.setEnabled(isPartiesRegisterInUse());
            add(updateOrganizationNamesMenuItem);
            // Names, addresses and bank accounts pass the same second string argument, while VAT
            // status and removal below each pass their own.
            MgMenuItem updateOrganizationAddressesMenuItem = new MgMenuItem(
                    I18n.widgetI18n("MenuBar.Partners.UpdateOrganizationAddresses", "Update organization addresses"),
                            "UpdateOrganizationsFromRegister", Privilege.EDIT_PARTY);
            updateOrganizationAddressesMenuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    PartiesRegisterUpdater updater = new PartiesRegisterAddressUpdater();
                    updater.performUpdate();
                }
            });
            updateOrganizationAddressesMenuItem.setEnabled(isPartiesRegisterInUse());
            add(updateOrganizationAddressesMenuItem);
            MgMenuItem updateOrganizationBankAccountsMenuItem = new MgMenuItem(
                    I18n.widgetI18n("MenuBar.Partners.UpdateOrganizationBankAccounts", "Update organization bank accounts"),
                            "UpdateOrganizationsFromRegister", Privilege.EDIT_PARTY);
            updateOrganizationBankAccountsMenuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    PartiesRegisterUpdater updater = new PartiesRegisterBankAccountUpdater();
                    updater.performUpdate();
                }
            });
            updateOrganizationBankAccountsMenuItem.setEnabled(isPartiesRegisterInUse());
            add(updateOrganizationBankAccountsMenuItem);
            // VAT liable status uses its own updater subtype and its own second argument, with the
            // same EDIT_PARTY privilege.
            MgMenuItem updateOrgVatStatusMenuItem = new MgMenuItem(
                    I18n.widgetI18n("MenuBar.Partners.UpdateVatLiableStatus", "Update organization VAT liable status"),
                            "UpdateOrganizationsVatStatusFromRegister", Privilege.EDIT_PARTY);
            updateOrgVatStatusMenuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    PartiesRegisterUpdater updater = new PartiesRegisterVatStatusUpdater();
                    updater.performUpdate();
                }
            });
            updateOrgVatStatusMenuItem.setEnabled(isPartiesRegisterInUse());
            add(updateOrgVatStatusMenuItem);
            // The operating-status item uses PartiesRemovalRegisterUpdater directly rather than
            // through PartiesRegisterUpdater.
            MgMenuItem partiesRemovalMenuItem = new MgMenuItem(
                    I18n.widgetI18n("MenuBar.Partners.PartiesRegisterRemoval", "Update parties operating status"),
                            "RemovePartyFromRegister", Privilege.EDIT_PARTY);
            partiesRemovalMenuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    PartiesRemovalRegisterUpdater removal = new PartiesRemovalRegisterUpdater();
                    removal.performUpdate();
                }
            });
            partiesRemovalMenuItem.setEnabled(isPartiesRegisterInUse());
            add(partiesRemovalMenuItem);
        }
        // Merging and finding duplicate parties are added under every setting and close the menu.
        add(new OpenInternalFrameMenuItem(
                 I18n.widgetI18n("MenuBar.Partners.MergeDuplicateOrganizations", "Merge duplicate organizations"),
                 PartiesJoinerForm.class, Privilege.EDIT_PARTY));
        add(new OpenInternalFrameMenuItem(
                 I18n.widgetI18n("MenuBar.Tools.FindDuplicatedParties", "Find duplicated parties"),
                 FindDuplicatedPartiesUtilForm.class, Privilege.TOOLS_FIND_DUPLICATE_PARTIES));
    }

    /**
     * Adds the Opal import item; no Privilege is passed, unlike the register items.
     */
    private void addImportPartiesFromOpalItem() {
        MgMenuItem importPartiesFromOpal = new MgMenuItem(
                I18n.widgetI18n("MenuBar.Import.Opal.Parties",
                        "Import parties from Opal"), "ImportPartiesFromOpal");
        importPartiesFromOpal.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    // The menu itself is handed to the importer.
                    new OpalPartyImporter().doImport(PartiesMenu.this);
                } catch (Exception ex) {
                    LOG.warn("Cannot import parties from Opal", ex);
                    throw new UserException("Napaka pri uvozu partnerjev: " + ex);
                }
            }
        });
        add(importPartiesFromOpal);
    }

    /**
     * Returns false only when Application reports the register disabled and settings say to hide
     * it after expiry; for example, disabled with hiding off still gives true, so the register
     * items stay enabled.
     */
    private boolean isPartiesRegisterInUse() {
        GlobalSettings globalSettings = GlobalSettings.getInstance();
        return Application.isPartiesRegisterEnabled()
                    || !globalSettings.isHidePartiesRegisterAfterExpire();
    }

}
