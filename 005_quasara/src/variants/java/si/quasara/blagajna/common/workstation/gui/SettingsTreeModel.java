/*
 * Builds the settings tree once, in the constructor. Group nodes carry localized names, and leaf
 * nodes carry the form class to show and allow no children. Nodes appear in the order they are
 * added. Several are included only when a module is enabled, the current user is hardcoded, or
 * both. These checks run only at construction, so a new model is needed to reflect later changes
 * in modules or user.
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
		super(new DefaultMutableTreeNode(I18n.i18n("SettingsNode.Root.Name", "Settings")));		
		DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode) getRoot();
		rootNode.add(createGeneralNode());
		rootNode.add(createUsersNode());
		rootNode.add(createBusinessNode());
		// After the General, Users and Business groups, the standalone pages follow in this order.
		rootNode.add(new DefaultMutableTreeNode(ProductTypeSettingsForm.class, false));
		rootNode.add(new DefaultMutableTreeNode(OrganizationSettingsForm.class, false));
		// Orderman settings need both the module and a hardcoded user.
		if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.ORDERMAN)
				&& User.currentUser().isHardcoded()) {
			rootNode.add(new DefaultMutableTreeNode(OrdermanSettingsForm.class, false));
		}
		rootNode.add(new DefaultMutableTreeNode(StatisticsSettingsForm.class, false));
		rootNode.add(new DefaultMutableTreeNode(PrintersSettingsForm.class, false));
		// Guest presence and vending pages depend only on their modules, not on the user.
		if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.GUEST_PRESENCES)) {
			rootNode.add(new DefaultMutableTreeNode(GuestPresenceSettingsForm.class, false));
		}
		if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.VENDING)) {
			rootNode.add(new DefaultMutableTreeNode(DrinkomaticSettingsForm.class, false));
		}
	}

	
	/**
	 * Business holds the Selling subtree, then the optional Purchase orders group and the document
	 * numbering and bank accounts leaves. The source indentation mirrors this nesting.
	 */
	private MutableTreeNode createBusinessNode() {
		DefaultMutableTreeNode businessNode = new DefaultMutableTreeNode(
				I18n.i18n("SettingsNode.Business.Name", "Business"));
			DefaultMutableTreeNode sellingNode = new DefaultMutableTreeNode(
					I18n.i18n("SettingsNode.Selling.Name", "Selling"));
				businessNode.add(sellingNode);
				// Hardcoded-only pages are mixed in among the general ones, so other users see the
				// same list with those entries left out.
				if (User.currentUser().isHardcoded()) {
					sellingNode.add(new DefaultMutableTreeNode(SellingGeneralSettingsForm.class, false));
				} 
				sellingNode.add(new DefaultMutableTreeNode(SellingInCashRegisterSettingsForm.class, false));
				sellingNode.add(new DefaultMutableTreeNode(SalesOrdersSettingsForm.class, false));
				// Invoices / Quotes is a nested group inside Selling; its Quotes page appears only
				// with the QUOTATIONS module.
				DefaultMutableTreeNode invoicesNode = new DefaultMutableTreeNode(
						I18n.i18n("SettingsNode.Invoices.Name", "Invoices / Quotes"));
					sellingNode.add(invoicesNode);
					invoicesNode.add(new DefaultMutableTreeNode(InvoicesGeneralSettingsForm.class, false));
					invoicesNode.add(new DefaultMutableTreeNode(POSSettingsForm.class, false));
					invoicesNode.add(new DefaultMutableTreeNode(A4InvoiceSettingsForm.class, false));
					if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.QUOTATIONS)) {
						invoicesNode.add(new DefaultMutableTreeNode(QuotesSettingsForm.class, false));
					}
				if (User.currentUser().isHardcoded()) {
					sellingNode.add(new DefaultMutableTreeNode(SellingServicePointsSettingsForm.class, false));
				}
				sellingNode.add(new DefaultMutableTreeNode(PaymentsSettingsForm.class, false));
				if (User.currentUser().isHardcoded()) {
					sellingNode.add(new DefaultMutableTreeNode(RoundingsSettingsForm.class, false));
				}
				sellingNode.add(new DefaultMutableTreeNode(InventorySettingsForm.class, false));
				if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.RESERVATIONS)) {
					sellingNode.add(new DefaultMutableTreeNode(ReservationsSettingsForm.class, false));
				}
				sellingNode.add(new DefaultMutableTreeNode(ZReportSettingsForm.class, false));
				sellingNode.add(new DefaultMutableTreeNode(TillReturnReportSettingsForm.class, false));
				// Prepaid cards appear for hardcoded users, or for anyone once a card plugin class
				// name is set.
				if (User.currentUser().isHardcoded()
						|| OrganizationUnitSettings.getInstance().getCardPluginClassName() != null) {
					sellingNode.add(new DefaultMutableTreeNode(PrepaidCardSettingsForm.class, false));
				}
				if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.ORDER_PREPARATION)) {
					sellingNode.add(new DefaultMutableTreeNode(PreparationLinesReportSettingsForm.class, false));
				}
			// The whole Purchase orders group exists only for hardcoded users. Its
			// receipt-document page also needs a store unit or the NABIS module.
			if (User.currentUser().isHardcoded()) {
				DefaultMutableTreeNode purchaseOrdersNode = new DefaultMutableTreeNode(
						I18n.i18n("SettingsNode.PurchaseOrders.Name", "Purchase orders"));
				businessNode.add(purchaseOrdersNode);
				purchaseOrdersNode.add(new DefaultMutableTreeNode(PurchaseOrdersGeneralSettingsForm.class, false));
				if (OrganizationUnitSettings.getInstance().isStore()
						|| GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.NABIS)) {
					purchaseOrdersNode.add(new DefaultMutableTreeNode(
							PurchaseOrdersReceiptDocumentSettingsForm.class, false));
				}	
			}
			// Document numbering is a leaf directly under Business. It is shown only to hardcoded
			// users and only while FISCALISATION_CRO is disabled.
			if (!GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.FISCALISATION_CRO)
					&& User.currentUser().isHardcoded()) {
				DefaultMutableTreeNode numberingNode = new DefaultMutableTreeNode(
						DocumentNumberingSettingsForm.class, false);
				businessNode.add(numberingNode);
			}
			// Bank accounts need both the module and a hardcoded user.
			if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.IMPORT_EDIT_BANK_STATEMENTS)
					&& User.currentUser().isHardcoded()) {
				DefaultMutableTreeNode bankAccountsNode = new DefaultMutableTreeNode(BankAccountsSettingsForm.class, false);
				businessNode.add(bankAccountsNode);
			}
		return businessNode;
	}

	
	/**
	 * The Users group always contains the same three pages, with no conditions.
	 */
	private MutableTreeNode createUsersNode() {
		DefaultMutableTreeNode usersNode = new DefaultMutableTreeNode(I18n.i18n("SettingsNode.Users.Name", "Users"));
		usersNode.add(new DefaultMutableTreeNode(GeneralUserSettingsForm.class, false));
		usersNode.add(new DefaultMutableTreeNode(LoginSettingsForm.class, false));
		usersNode.add(new DefaultMutableTreeNode(WorkLogSettingsForm.class, false));
		return usersNode;
	}


	/**
	 * The General group always holds just the application settings page.
	 */
	private DefaultMutableTreeNode createGeneralNode() {
		DefaultMutableTreeNode generalNode = new DefaultMutableTreeNode(
				I18n.i18n("SettingsNode.General.Name", "General"));
		generalNode.add(new DefaultMutableTreeNode(ApplicationSettingsForm.class, false));
		return generalNode;
	}
	
}
