/*
 * Builds the Money menu, an adaptive menu of finance settings, plugin items and payment reports.
 * Payment methods come first, then banks, whose form of entry depends on the default party and
 * current user. Tax types follow, then a separator, then grouped finance and finance-report items
 * supplied by the card plugin. Bank statement entries appear only with the bank statements module.
 * Two payment report items close the menu.
 */
package si.quasara.blagajna.common.mainwindow.mainmenu;

import javax.swing.JSeparator;

import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.card.plugin.CardPluginFactory;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.document.gui.BankStatementsForm;
import si.quasara.blagajna.finance.gui.BanksForm;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.gui.TaxTypesForm;
import si.quasara.blagajna.sale.gui.PaymentsForm;
import si.quasara.blagajna.sale.gui.PaymentsReportForm;
import si.quasara.blagajna.sale.gui.payment.PaymentMethodsForm;
import si.quasara.blagajna.till.gui.BankAccountsForm;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.gui.mgwidget.MgAdaptiveMenu;

class FinanceMenu extends MgAdaptiveMenu {

    public FinanceMenu() {
        super(I18n.widgetI18n("MenuBar.Money", "Money"));
        add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Lovs.Sales.PaymentMethod",
            "Payment methods", "Add/Edit/Remove accepted payment methods", "/icons16/Payment.png"),
            PaymentMethodsForm.class, Privilege.PAYMENT_METHODS_LOV));
        // For a Quasara default party with a TajnicaQuasara user, Banks is a plain item with
        // no privilege; for everyone else it is a service item that needs PARTNERS_LOV.
        if(Party.defaultParty().isQuasara() && User.currentUser().isTajnicaQuasara()) {
            // In this branch the banks form opens with no privilege check from the menu item.
            add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Finance.Banks", "Banks",
                "Add/Edit/Remove banks"), BanksForm.class));
        } else {
            addServiceItem(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Finance.Banks",
                "Banks", "Add/Edit/Remove banks"), BanksForm.class, Privilege.PARTNERS_LOV));
        }
        // Tax types is a service item with no privilege argument.
        addServiceItem(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Settings.TaxTypes", "&Tax types"),
            TaxTypesForm.class));
        // Separates the settings-style lists above from the plugin-supplied groups below.
        add(new JSeparator());
        // The contents of both groups depend on whichever card plugin the factory returns. The
        // finance group is added before the reports group.
        addGroupedMenuItems(CardPluginFactory.getCardPlugin().createFinancesMenuItems());
        addGroupedMenuItems(CardPluginFactory.getCardPlugin().createFinancesReportsMenuItems());
        if(GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.IMPORT_EDIT_BANK_STATEMENTS)) {
            // Both bank statement items require BANK_STATEMENTS, so a user without it loses both
            // together.
            add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Sales.MassPayments", "Payments"), BankStatementsForm.class, Privilege.BANK_STATEMENTS));
            add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Finance.BankAccounts", "Bank accounts"), BankAccountsForm.class, Privilege.BANK_STATEMENTS));
        }
        // Both report items share VIEW_PAYMENTS_REPORT. This "Payments" item opens PaymentsForm,
        // unlike the BankStatementsForm item above with the same default label.
        add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Statistics.PaymentsReport",
            "Payments report"), PaymentsReportForm.class, Privilege.VIEW_PAYMENTS_REPORT));
        add(new OpenInternalFrameMenuItem(I18n.widgetI18n(
            "MenuBar.Statistics.Payments", "Payments"),
            PaymentsForm.class, Privilege.VIEW_PAYMENTS_REPORT));
    }

}
