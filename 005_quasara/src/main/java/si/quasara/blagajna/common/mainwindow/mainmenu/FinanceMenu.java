/*
 * Builds the Money menu of the main window. Item presence depends on settings read once in the
 * constructor, so a later change to tills or enabled modules does not alter an existing menu.
 * Fixed items cover payment methods, banks and tax types. Till events appear only when tills are
 * in use, and the bank statement items appear only when the IMPORT_EDIT_BANK_STATEMENTS module is
 * on. The card plugin returned by CardPluginFactory contributes its own finance and finance-report
 * items in the middle. Two payment report items always close the menu.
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
import si.quasara.blagajna.product.gui.TaxTypesForm;
import si.quasara.blagajna.sale.gui.PaymentsForm;
import si.quasara.blagajna.sale.gui.PaymentsReportForm;
import si.quasara.blagajna.sale.gui.payment.PaymentMethodsForm;
import si.quasara.blagajna.till.gui.BankAccountsForm;
import si.quasara.blagajna.till.gui.TillEventsByUserForm;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.common.gui.mgwidget.MgAdaptiveMenu;

class FinanceMenu extends MgAdaptiveMenu {

    public FinanceMenu() {
        super(I18n.widgetI18n("MenuBar.Money", "Money"));

        // Unlike most labels, this widgetI18n call also passes a description text and an icon
        // resource path after the default label.
        add(new OpenInternalFrameMenuItem(
                I18n.widgetI18n("MenuBar.Lovs.Sales.PaymentMethod", "Payment methods", "Add/Edit/Remove accepted payment methods", "/icons16/Payment.png"),
                PaymentMethodsForm.class,
                Privilege.PAYMENT_METHODS_LOV
        ));

        // Banks and tax types go through addServiceItem and carry no privilege, whereas the other
        // entries use add with a privilege.
        addServiceItem(new OpenInternalFrameMenuItem(
                I18n.widgetI18n("MenuBar.Finance.Banks", "Banks", "Add/Edit/Remove banks"),
                BanksForm.class
        ));

        // Evaluated only at construction, so the till events item exists only if tills were in use
        // when the menu was built.
        if (OrganizationUnitSettings.getInstance().isUseTills()) {

            add(new OpenInternalFrameMenuItem(
                    I18n.widgetI18n("MenuBar.Statistics.TillEventsByUsers", "Till Events by Users"),
                    TillEventsByUserForm.class,
                    Privilege.VIEW_TILL_EVENTS_BY_USERS
            ) );
        }

        addServiceItem(new OpenInternalFrameMenuItem(
                I18n.widgetI18n("MenuBar.Settings.TaxTypes", "&Tax types"),
                TaxTypesForm.class)
        );

        add(new JSeparator());

        // The factory is called again for each group. The finance items are added before the
        // finance report items, after the separator.
        addGroupedMenuItems(CardPluginFactory.getCardPlugin().createFinancesMenuItems());
        addGroupedMenuItems(CardPluginFactory.getCardPlugin().createFinancesReportsMenuItems());

        // Both bank statement entries share the BANK_STATEMENTS privilege and appear together or
        // not at all.
        if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.IMPORT_EDIT_BANK_STATEMENTS)) {
            add(new OpenInternalFrameMenuItem(
                    I18n.widgetI18n("MenuBar.Sales.MassPayments", "Payments"),
                    BankStatementsForm.class,
                    Privilege.BANK_STATEMENTS
            ));

            add(new OpenInternalFrameMenuItem(
                    I18n.widgetI18n("MenuBar.Finance.BankAccounts", "Bank accounts"),
                    BankAccountsForm.class,
                    Privilege.BANK_STATEMENTS
            ));
        }

        // Both payment entries require VIEW_PAYMENTS_REPORT. They are added after everything else,
        // so they always end the menu.
        add(new OpenInternalFrameMenuItem(
                I18n.widgetI18n("MenuBar.Statistics.PaymentsReport", "Payments report"),
                PaymentsReportForm.class,
                Privilege.VIEW_PAYMENTS_REPORT
        ));

        add(new OpenInternalFrameMenuItem(
                I18n.widgetI18n("MenuBar.Statistics.Payments", "Payments"),
                PaymentsForm.class,
                Privilege.VIEW_PAYMENTS_REPORT)
        );
    }
}
