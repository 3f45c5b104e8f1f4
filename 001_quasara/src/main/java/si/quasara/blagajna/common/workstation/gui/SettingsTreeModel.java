/*
 * Builds the tree of settings pages shown for the current user and the enabled modules. Each child
 * of the root holds a settings form's Class as its user object and cannot have children, so the
 * tree is one level deep. The order of the add calls below is the order of the pages. Which forms
 * appear is decided once, in the constructor, from the user's hardcoded flag, the modules enabled
 * in GlobalSettings, the organization unit settings and the external invoicing plugins. None of
 * these is checked again, so a change to them is shown only in a newly built model.
 */
package si.quasara.blagajna.common.workstation.gui;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.externalinvoicing.ExternalInvoicingPluginFactory;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.user.data.User;

public class SettingsTreeModel extends DefaultTreeModel {

    public SettingsTreeModel() {
        // The root's user object is the localized label, not a form class, and it keeps the
        // default of allowing children.
        super(new DefaultMutableTreeNode(I18n.i18n("SettingsNode.Root.Name", "All settings")));

        // getRoot returns the node passed to super, so the cast always holds.
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) getRoot();

        // The false argument makes each page node a leaf; the node stores the form's Class, not an
        // instance of it.
        root.add(new DefaultMutableTreeNode(ApplicationSettingsForm.class, false));
        // Pages wrapped in isHardcoded() appear only for the hardcoded user and are left out
        // entirely for everyone else.
        if (User.currentUser().isHardcoded()) {
            root.add(new DefaultMutableTreeNode(GeneralUserSettingsForm.class, false));
        }
        root.add(new DefaultMutableTreeNode(LoginSettingsForm.class, false));
        root.add(new DefaultMutableTreeNode(WorkLogSettingsForm.class, false));
        if (User.currentUser().isHardcoded()) {
            root.add(new DefaultMutableTreeNode(SellingGeneralSettingsForm.class, false));
        }
        // The POS module check is repeated in several separate blocks rather than grouped, because
        // each POS page keeps its own position in the list.
        if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.POS)) {
            root.add(new DefaultMutableTreeNode(SellingInCashRegisterSettingsForm.class, false));
        }
        root.add(new DefaultMutableTreeNode(SalesOrdersSettingsForm.class, false));
        root.add(new DefaultMutableTreeNode(InvoicesGeneralSettingsForm.class, false));
        if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.POS)) {
            root.add(new DefaultMutableTreeNode(POSSettingsForm.class, false));
        }
        root.add(new DefaultMutableTreeNode(A4InvoiceSettingsForm.class, false));
        if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.QUOTATIONS)) {
            root.add(new DefaultMutableTreeNode(QuotesSettingsForm.class, false));
        }
        // This page needs both the hardcoded user and the POS module; if either is missing, it is
        // left out.
        if (User.currentUser().isHardcoded()
                && GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.POS)) {
            root.add(new DefaultMutableTreeNode(SellingServicePointsSettingsForm.class, false));
        }
        root.add(new DefaultMutableTreeNode(PaymentsSettingsForm.class, false));
        if (User.currentUser().isHardcoded()) {
            root.add(new DefaultMutableTreeNode(RoundingsSettingsForm.class, false));
        }
        if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.POS)) {
            root.add(new DefaultMutableTreeNode(ZReportSettingsForm.class, false));
            root.add(new DefaultMutableTreeNode(TillReturnReportSettingsForm.class, false));
        }
        if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.ORDER_PREPARATION)) {
            root.add(new DefaultMutableTreeNode(PreparationLinesReportSettingsForm.class, false));
        }
        // The bank accounts page needs both the bank statement module and the hardcoded user.
        if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.IMPORT_EDIT_BANK_STATEMENTS)
                && User.currentUser().isHardcoded()) {
            DefaultMutableTreeNode bankAccountsNode = new DefaultMutableTreeNode(BankAccountsSettingsForm.class, false);
            root.add(bankAccountsNode);
        }
        // The pages in this block need the hardcoded user; the receipt document page inside it
        // also needs one more condition.
        if (User.currentUser().isHardcoded()) {
            root.add(new DefaultMutableTreeNode(DocumentNumberingSettingsForm.class, false));
            root.add(new DefaultMutableTreeNode(PurchaseOrdersGeneralSettingsForm.class, false));
            // The receipt document page is added when the unit is a store or the NABIS module is
            // enabled; either one is enough.
            if (OrganizationUnitSettings.getInstance().isStore() || GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.NABIS)) {
                root.add(new DefaultMutableTreeNode(PurchaseOrdersReceiptDocumentSettingsForm.class, false));
            }
        }
        root.add(new DefaultMutableTreeNode(ProductTypeSettingsForm.class, false));
        root.add(new DefaultMutableTreeNode(InventorySettingsForm.class, false));
        if (User.currentUser().isHardcoded()) {
            root.add(new DefaultMutableTreeNode(PartnersSettingsForm.class, false));
        }

        // Unlike most checks, this is an OR: the prepaid card page is also shown to ordinary users
        // once a card plugin class name is configured.
        if (User.currentUser().isHardcoded() || OrganizationUnitSettings.getInstance().getCardPluginClassName() != null) {
            root.add(new DefaultMutableTreeNode(PrepaidCardSettingsForm.class, false));
        }
        root.add(new DefaultMutableTreeNode(OrganizationSettingsForm.class, false));

        // The Orderman page needs both the module and the hardcoded user.
        if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.ORDERMAN)
                && User.currentUser().isHardcoded()) {
            root.add(new DefaultMutableTreeNode(OrdermanSettingsForm.class, false));
        }

        root.add(new DefaultMutableTreeNode(StatisticsSettingsForm.class, false));
        root.add(new DefaultMutableTreeNode(PrintersSettingsForm.class, false));
        root.add(new DefaultMutableTreeNode(ConnectedDeviceSettingsForm.class, false));
        if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.VENDING)) {
            root.add(new DefaultMutableTreeNode(VendingMachineSettingsForm.class, false));
        }
        // The external PMS page depends on the external invoicing plugins rather than on a module
        // flag, and appears when any of them is enabled.
        if (ExternalInvoicingPluginFactory.isAnyPluginEnabled()) {
            root.add(new DefaultMutableTreeNode(ExternalPMSServiceSettingsForm.class, false));
        }
    }
}
