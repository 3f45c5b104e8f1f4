/*
 * Builds the settings tree once, at construction: a root label with form nodes and group nodes, in
 * the order they appear on screen and in search. Each form node holds a form Class and allows no
 * children, while group nodes hold a translated String label. Which forms appear depends on
 * whether the current user isHardcoded, which modules GlobalSettings reports as enabled, and
 * OrganizationUnitSettings. These are read only here, so later changes show only in a newly built
 * model.
 */
package si.quasara.blagajna.common.workstation.gui;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;

import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.user.data.User;

public class SettingsTreeModel extends DefaultTreeModel {
    public SettingsTreeModel() {
        // The root holds a String, so the renderer shows it as is and the search hook matches it
        // by its label.
        super(new DefaultMutableTreeNode(I18n.i18n("SettingsNode.Root.Name", "All settings")));
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) getRoot();
        // With allowsChildren false the node is a leaf, and SettingsForm checks for a leaf before
        // prompting to save. The Class is instantiated by reflection and cast to AbstractEditForm,
        // so it needs an accessible no-arg constructor.
        root.add(new DefaultMutableTreeNode(ApplicationSettingsForm.class, false));
        // The Users group always contains its login and work log forms, so it is never empty.
        root.add(createUsersNode());
        root.add(createSellingNode());
        // Document numbering and the purchase group are added only when isHardcoded is true for
        // the current user.
        if (User.currentUser().isHardcoded()) {
            root.add(new DefaultMutableTreeNode(DocumentNumberingSettingsForm.class, false));
            root.add(createPurchaseNode());
        }
        root.add(new DefaultMutableTreeNode(ProductTypeSettingsForm.class, false));
        root.add(new DefaultMutableTreeNode(InventorySettingsForm.class, false));
        if (User.currentUser().isHardcoded()) {
            root.add(new DefaultMutableTreeNode(PartnersSettingsForm.class, false));
        }
        // Prepaid card settings appear for such users or whenever a card plugin class name is
        // configured.
        if (User.currentUser().isHardcoded() || OrganizationUnitSettings.getInstance().getCardPluginClassName() != null) {
            root.add(new DefaultMutableTreeNode(PrepaidCardSettingsForm.class, false));
        }
        root.add(new DefaultMutableTreeNode(OrganizationSettingsForm.class, false));
        // Needs both the ORDERMAN module and a user for whom isHardcoded is true.
        if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.ORDERMAN) && User.currentUser().isHardcoded()) {
            root.add(new DefaultMutableTreeNode(OrdermanSettingsForm.class, false));
        }
        root.add(new DefaultMutableTreeNode(StatisticsSettingsForm.class, false));
        root.add(new DefaultMutableTreeNode(PrintersSettingsForm.class, false));
        if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.VENDING)) {
            root.add(new DefaultMutableTreeNode(DrinkomaticSettingsForm.class, false));
        }
    }

    /**
     * Sales orders, general invoices, A4 invoice and payments are always added. The other forms
     * depend on the POS, QUOTATIONS, RESERVATIONS, ORDER_PREPARATION and
     * IMPORT_EDIT_BANK_STATEMENTS modules and on the user.
     */
    private MutableTreeNode createSellingNode() {
        DefaultMutableTreeNode node = new DefaultMutableTreeNode(I18n.i18n("SettingsNode.Selling.Name", "Selling"));
        if (User.currentUser().isHardcoded()) {
            node.add(new DefaultMutableTreeNode(SellingGeneralSettingsForm.class, false));
        }
        if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.POS)) {
            node.add(new DefaultMutableTreeNode(SellingInCashRegisterSettingsForm.class, false));
        }
        node.add(new DefaultMutableTreeNode(SalesOrdersSettingsForm.class, false));
        node.add(new DefaultMutableTreeNode(InvoicesGeneralSettingsForm.class, false));
        if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.POS)) {
            node.add(new DefaultMutableTreeNode(POSSettingsForm.class, false));
        }
        node.add(new DefaultMutableTreeNode(A4InvoiceSettingsForm.class, false));
        if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.QUOTATIONS)) {
            node.add(new DefaultMutableTreeNode(QuotesSettingsForm.class, false));
        }
        if (User.currentUser().isHardcoded() && GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.POS)) {
            node.add(new DefaultMutableTreeNode(SellingServicePointsSettingsForm.class, false));
        }
        node.add(new DefaultMutableTreeNode(PaymentsSettingsForm.class, false));
        if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.RESERVATIONS)) {
            node.add(new DefaultMutableTreeNode(ReservationsSettingsForm.class, false));
        }
        // The Z report and till return forms share the POS condition, so they appear or vanish
        // together.
        if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.POS)) {
            node.add(new DefaultMutableTreeNode(ZReportSettingsForm.class, false));
            node.add(new DefaultMutableTreeNode(TillReturnReportSettingsForm.class, false));
        }
        if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.ORDER_PREPARATION)) {
            node.add(new DefaultMutableTreeNode(PreparationLinesReportSettingsForm.class, false));
        }

        if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.IMPORT_EDIT_BANK_STATEMENTS) && User.currentUser().isHardcoded()) {
            DefaultMutableTreeNode bankAccountsNode = new DefaultMutableTreeNode(BankAccountsSettingsForm.class, false);
            node.add(bankAccountsNode);
        }

        return node;
    }

    private MutableTreeNode createUsersNode() {
        DefaultMutableTreeNode node = new DefaultMutableTreeNode(I18n.i18n("SettingsNode.Users.Name", "Users"));
        if (User.currentUser().isHardcoded()) {
            node.add(new DefaultMutableTreeNode(GeneralUserSettingsForm.class, false));
        }
        node.add(new DefaultMutableTreeNode(LoginSettingsForm.class, false));
        node.add(new DefaultMutableTreeNode(WorkLogSettingsForm.class, false));
        return node;
    }

    private MutableTreeNode createPurchaseNode() {
        // The group always has its general form. The receipt document form is added for a store
        // unit or when the NABIS module is enabled.
        DefaultMutableTreeNode node = new DefaultMutableTreeNode(I18n.i18n("SettingsNode.PurchaseOrders.Name", "Purchase orders"));
        node.add(new DefaultMutableTreeNode(PurchaseOrdersGeneralSettingsForm.class, false));
        if (OrganizationUnitSettings.getInstance().isStore() || GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.NABIS)) {
            node.add(new DefaultMutableTreeNode(PurchaseOrdersReceiptDocumentSettingsForm.class, false));
        }
        return node;
    }
}
