/*
 * Builds the Money menu of payment-method, bank, till, tax, card-plugin and payment-report
 * entries, most of which open a form and many of which carry a privilege. Which entries appear
 * depends on the default party and current user, whether the organisation unit uses tills, an
 * enabled module, and what the card plugin returns. Entries appear in the order of the calls.
 * Card-plugin items come after a separator, as two grouped blocks.
 */
package si.quasara.blagajna.common.mainwindow.mainmenu;

import javax.swing.JSeparator;

import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.card.plugin.CardPluginFactory;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.document.gui.BankStatementsForm;
import si.quasara.blagajna.finance.gui.BanksForm;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.gui.TaxTypesForm;
import si.quasara.blagajna.sale.gui.PaymentsForm;
import si.quasara.blagajna.sale.gui.PaymentsReportForm;
import si.quasara.blagajna.sale.gui.payment.PaymentMethodsForm;
import si.quasara.blagajna.till.gui.BankAccountsForm;
import si.quasara.blagajna.till.gui.TillEventsByUserForm;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.gui.mgwidget.MgAdaptiveMenu;

class FinanceMenu extends MgAdaptiveMenu {

    public FinanceMenu() {
        super(I18n.widgetI18n("MenuBar.Money", "Money"));
        add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Lovs.Sales.PaymentMethod", "Payment methods",
                "Add/Edit/Remove accepted payment methods",
                "/icons16/Payment.png"),
                PaymentMethodsForm.class, Privilege.PAYMENT_METHODS_LOV));

        // Banks is present in both branches. It is added with plain add for one specific
        // default-party and current-user combination, and through addServiceItem for everyone
        // else.
        if (Party.defaultParty().isQuasara() && User.currentUser().isDanica()) {
            add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Finance.Banks", "Banks", "Add/Edit/Remove banks"),
                    BanksForm.class));

        } else {
            addServiceItem(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Finance.Banks", "Banks", "Add/Edit/Remove banks"),
                    BanksForm.class));
        }

        // Till events by user appear only when the organisation unit uses tills, guarded by
        // VIEW_TILL_EVENTS_BY_USERS.
        if (OrganizationUnitSettings.getInstance().isUseTills()) {
            add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Statistics.TillEventsByUsers", "Till Events by Users"), TillEventsByUserForm.class,
                    Privilege.VIEW_TILL_EVENTS_BY_USERS));
        }
        // Tax types take no privilege argument and always go through addServiceItem.
        addServiceItem(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Settings.TaxTypes", "&Tax types"),
                TaxTypesForm.class));

        add(new JSeparator());

        // The plugin from CardPluginFactory supplies two lists, finance items first and finance
        // report items second. Each list is passed to addGroupedMenuItems as one group.
        addGroupedMenuItems(CardPluginFactory.getCardPlugin().createFinancesMenuItems());
        addGroupedMenuItems(CardPluginFactory.getCardPlugin().createFinancesReportsMenuItems());

        // The IMPORT_EDIT_BANK_STATEMENTS module gates both entries, and both share the
        // BANK_STATEMENTS privilege.
        if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.IMPORT_EDIT_BANK_STATEMENTS)) {
            add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Sales.MassPayments", "Payments"), BankStatementsForm.class,
                    Privilege.BANK_STATEMENTS));

            add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Finance.BankAccounts", "Bank accounts"), BankAccountsForm.class,
                    Privilege.BANK_STATEMENTS));
        }

        // Both payment reports are always added and share VIEW_PAYMENTS_REPORT, so a user either
        // sees both or neither of them enabled by privilege.
        add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Statistics.PaymentsReport", "Payments report"), PaymentsReportForm.class,
                Privilege.VIEW_PAYMENTS_REPORT));

        add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Statistics.Payments", "Payments"), PaymentsForm.class,
                Privilege.VIEW_PAYMENTS_REPORT));
    }
}
