/*
 * Builds the Parties menu of the main window once, in its constructor, from the current global
 * settings, organization-unit settings, the default party and the card plugin. Items are added in
 * a fixed order through add or addServiceItem, with separators splitting the party lists, the user
 * and work-log forms, and the plugin items and tools. Most entries open a form class under a
 * privilege, while the register update items and the import item run an action on click. The flags
 * are read only during construction, so a settings change has no effect on a menu that already
 * exists.
 */
package si.quasara.blagajna.common.mainwindow.mainmenu;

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
 * Holds no state besides the logger; everything the menu shows is decided by the constructor
 * below.
 */
class PartiesMenu extends MgAdaptiveMenu {

    /**
     * Used only by the import action, to record a failure before it is turned into a user-facing
     * exception.
     */
    private static final Logger LOG = Logger.getLogger(PartiesMenu.class);

    public PartiesMenu() {
        super(I18n.widgetI18n("MenuBar.Parties", "Parties"));
        // The persons entry exists only when persons are enabled globally, while the organizations
        // entry below is added in every configuration.
        if (GlobalSettings.getInstance().isUsePersons()) {
            add(new OpenInternalFrameMenuItem(
                    I18n.widgetI18n("MenuBar.Lovs.Persons", "Persons", "Add/Edit/Remove persons (customers)", "/icons16/User Home Male.png"),
                    PersonsForm.class, Privilege.PERSONS_LOV, false, KeyStroke.getKeyStroke(I18n.i18n("MenuBar.Lovs.Persons.KeyStroke", "control alt P"))
                            ));
        }

        add(new OpenInternalFrameMenuItem(
                I18n.widgetI18n("MenuBar.Lovs.Partners", "Organizations", "Add/Edit/Remove organizations (customers and business partners)",
                        "/icons16/Bank 1.png"),
                OrganizationsForm.class, Privilege.PARTNERS_LOV, false, KeyStroke.getKeyStroke(I18n.i18n("MenuBar.Lovs.Partners.KeyStroke", "control alt K"))
                        ));

        // The same ERP-in-use check appears again before the register updaters. When it is true
        // the import item is added and the five register items are left out, so the two groups
        // never appear together.
        if (OrganizationUnitSettings.getInstance().isOpalERPServiceInUse()) {
            addImportPartiesFromOpalItem();
        }

        // Role types and relationship types go through addServiceItem rather than add; the
        // customer classes entry below reuses the organizations privilege.
        addServiceItem(new OpenInternalFrameMenuItem(
                I18n.widgetI18n("MenuBar.Lovs.PartyRoleTypes", "Party role types", "Add/Edit/Remove party role types"),
                PartyRoleTypesForm.class)
                );
        // Decided by the default party rather than a settings flag, so whether customer classes
        // appear depends on the party the installation belongs to.
        if (Party.defaultParty().isMNZ()) {
            add(new OpenInternalFrameMenuItem(
                    I18n.widgetI18n("MenuBar.Lovs.CustomerClasses", "Customer classes", "Add/Edit/Remove customer classes"),
                    CustomerClassesForm.class, Privilege.PARTNERS_LOV)
                    );
        }

        if (GlobalSettings.getInstance().isEnableCustomerSupplierConnections()) {
            addServiceItem(new OpenInternalFrameMenuItem(
                    I18n.widgetI18n("MenuBar.Service.PartyRelationshipTypes", "Party relationships"),
                    PartyRelationshipTypesForm.class)
                    );
        }

        add(new JSeparator());
        add(new OpenInternalFrameMenuItem(
                I18n.widgetI18n("MenuBar.Lovs.User", "Users", "Add/Edit/Remove users", "/icons16/User Labor Male 1.png"),
                UsersForm.class, Privilege.USERS_LOV, false, KeyStroke.getKeyStroke(I18n.i18n("MenuBar.Lovs.Users.KeyStroke", "control alt U"))
                        ));
        add(new OpenInternalFrameMenuItem(
                I18n.widgetI18n("MenuBar.Lovs.Roles", "Roles", "Add/Edit/Remove user roles", "/icons16/User Group Home.png"),
                RolesForm.class, Privilege.ROLES_LOV, false, KeyStroke.getKeyStroke(I18n.i18n("MenuBar.Lovs.Roles.KeyStroke", "control alt S"))
                        ));

        addServiceItem(new OpenInternalFrameMenuItem(
                I18n.widgetI18n("MenuBar.Statistics.AuthorisationEvents", "Authorisation events"),
                AuthorisationEventsForm.class)
                );

        // Work log report and work log entries are always added, each with its own privilege; the
        // clock-in/out and accounting overview forms below need extra conditions.
        add(
                new OpenInternalFrameMenuItem(
                        I18n.widgetI18n("MenuBar.Statistics.WorkLogRecord", "Work log report"),
                        WorkLogReportForm.class, Privilege.WORK_LOG_RECORDS
                        )
                );
        add(
                new OpenInternalFrameMenuItem(
                        I18n.widgetI18n("MenuBar.Sales.WorkLog", "Work log"),
                        WorkLogEntriesForm.class, Privilege.WORKLOG
                        )
                );
        // Either condition is enough: the clock-in/out form appears for an isVivo default party
        // even when the extra-features flag is off. It uses the same WORKLOG privilege as the
        // plain work log.
        if (Party.defaultParty().isVivo()
                || GlobalSettings.getInstance().isShowAdvantik40Features()) {
            add(
                    new OpenInternalFrameMenuItem(
                            I18n.widgetI18n("MenuBar.Sales.WorkLogClockInOut", "Work log ClockIn/ClockOut"),
                            WorkLogClockInOutEntriesForm.class, Privilege.WORKLOG
                            )
                    );
        }
        if (OrganizationUnitSettings.getInstance().isUseWorkLogZEPDSVA()) {
            add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Sales.WorkLogAccountingOverview",
                    "Work log accounting overview"), WorkLogAccountingOverviewForm.class,
                    Privilege.WORK_LOG_RECORDS));
        }

        add(new JSeparator());

        // The card plugin is fetched twice, once for its party items and once for its party report
        // items, and each returned group is appended in that order.
        addGroupedMenuItems(CardPluginFactory.getCardPlugin().createPartiesMenuItems());
        addGroupedMenuItems(CardPluginFactory.getCardPlugin().createPartiesReportsMenuItems());

        // Register maintenance items are added only when the AUT fiscalisation module is off and
        // the ERP service is not in use. For example, with AUT fiscalisation enabled none of the
        // five items appear.
        if (!GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.FISCALISATION_AUT)
                && !OrganizationUnitSettings.getInstance().isOpalERPServiceInUse()) {

            // The names, addresses and bank-accounts items pass the same second argument to
            // MgMenuItem, while the VAT and removal items each pass their own.
            MgMenuItem updateOrganizationNamesMenuItem = new MgMenuItem(
                    I18n.widgetI18n("MenuBar.Partners.UpdateOrganizationNames", "Update organization names"), "UpdateOrganizationsFromRegister"
                    );
            // Each click builds a new updater and calls performUpdate directly in the Swing
            // listener, so the update runs on the event dispatch thread and nothing is kept
            // between clicks.
            updateOrganizationNamesMenuItem.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    PartiesRegisterUpdater updater = new PartiesRegisterNameUpdater();
                    updater.performUpdate();
                }
            });
            // When the register is not in use the item is still added but disabled;
            // isPartiesRegisterInUse is evaluated separately for each of the five items.
            updateOrganizationNamesMenuItem.setEnabled(isPartiesRegisterInUse());
            add(updateOrganizationNamesMenuItem);

            MgMenuItem updateOrganizationAddressesMenuItem = new MgMenuItem(
                    I18n.widgetI18n("MenuBar.Partners.UpdateOrganizationAddresses", "Update organization addresses"), "UpdateOrganizationsFromRegister"
                    );
            updateOrganizationAddressesMenuItem.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    PartiesRegisterUpdater updater = new PartiesRegisterAddressUpdater();
                    updater.performUpdate();
                }
            });
            updateOrganizationAddressesMenuItem.setEnabled(isPartiesRegisterInUse());
            add(updateOrganizationAddressesMenuItem);

            MgMenuItem updateOrganizationBankAccountsMenuItem = new MgMenuItem(
                    I18n.widgetI18n("MenuBar.Partners.UpdateOrganizationBankAccounts", "Update organization bank accounts"), "UpdateOrganizationsFromRegister"
                    );
            updateOrganizationBankAccountsMenuItem.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    PartiesRegisterUpdater updater = new PartiesRegisterBankAccountUpdater();
                    updater.performUpdate();
                }
            });
            updateOrganizationBankAccountsMenuItem.setEnabled(isPartiesRegisterInUse());
            add(updateOrganizationBankAccountsMenuItem);

            MgMenuItem updateOrgVatStatusMenuItem = new MgMenuItem(
                    I18n.widgetI18n("MenuBar.Partners.UpdateVatLiableStatus", "Update organization VAT liable status"),
                    "UpdateOrganizationsVatStatusFromRegister"
                    );
            updateOrgVatStatusMenuItem.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    PartiesRegisterUpdater updater = new PartiesRegisterVatStatusUpdater();
                    updater.performUpdate();
                }
            });
            updateOrgVatStatusMenuItem.setEnabled(isPartiesRegisterInUse());
            add(updateOrgVatStatusMenuItem);

            MgMenuItem partiesRemovalMenuItem = new MgMenuItem(
                    I18n.widgetI18n("MenuBar.Partners.PartiesRegisterRemoval", "Update parties operating status"),
                    "RemovePartyFromRegister"
                    );
            partiesRemovalMenuItem.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    // Unlike the other four, this updater is held in its concrete type rather than
                    // as a PartiesRegisterUpdater.
                    PartiesRemovalRegisterUpdater removal = new PartiesRemovalRegisterUpdater();
                    removal.performUpdate();
                }
            });
            partiesRemovalMenuItem.setEnabled(isPartiesRegisterInUse());
            add(partiesRemovalMenuItem);

        }

        // Merge and find-duplicates stay at the end whatever the register condition is; the merge
        // entry is created without a privilege argument.
        add(
                new OpenInternalFrameMenuItem(
                        I18n.widgetI18n("MenuBar.Partners.MergeDuplicateOrganizations", "Merge duplicate organizations"),
                        PartiesJoinerForm.class
                        )
                );
        add(
                new OpenInternalFrameMenuItem(
                        I18n.widgetI18n("MenuBar.Tools.FindDuplicatedParties", "Find duplicated parties"),
                        FindDuplicatedPartiesUtilForm.class, Privilege.TOOLS_FIND_DUPLICATE_PARTIES
                        )
                );

    }

    /**
     * Creates the import item and appends it at the current position, which is why the constructor
     * calls it right after the organizations entry.
     */
    private void addImportPartiesFromOpalItem() {
        MgMenuItem importPartiesFromOpal = new MgMenuItem(
                I18n.widgetI18n("MenuBar.Import.Opal.Parties", "Import parties from Opal"),
                "ImportPartiesFromOpal"
                );
        importPartiesFromOpal.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                try {
                    // The menu itself is handed to the importer as its argument.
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
     * True when the application reports the register enabled, or when the setting to hide it after
     * expiry is off. For example, a disabled register with the hide flag true gives false, so the
     * items are greyed out; with the hide flag false they stay enabled even though the register is
     * disabled.
     */
    private boolean isPartiesRegisterInUse() {
        GlobalSettings globalSettings = GlobalSettings.getInstance();
        return Application.isPartiesRegisterEnabled() || !globalSettings.isHidePartiesRegisterAfterExpire();
    }

}
