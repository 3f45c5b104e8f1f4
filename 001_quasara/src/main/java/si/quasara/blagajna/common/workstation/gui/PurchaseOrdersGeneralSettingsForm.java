/*
 * Edits purchase-order settings. It covers two global values, the default goods reception time and
 * the show-VAT-deductible flag, and two organization-unit properties edited through a
 * SettingsItemComponent. updateForm fills the widgets, updateData writes them back, and isModified
 * compares the widgets with the stored values. updateForm must run first, because the other two
 * methods read the widgets it creates.
 */
package si.quasara.blagajna.common.workstation.gui;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.gui.settingseditors.GuiField;
import si.quasara.blagajna.common.workstation.gui.settingseditors.PurchaseOnOrgUnitEditor;
import si.quasara.blagajna.common.workstation.gui.settingseditors.SettingsItemComponent;
import si.quasara.common.data.Entity;
import si.quasara.common.gui.date.JTimeChooser;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.util.ObjectUtils;

public class PurchaseOrdersGeneralSettingsForm extends SettingsPanel {
	
	private SettingsItemComponent purchaseOnOrgUnitEditor;
	private JTimeChooser defaultReceptionTime;
	private MgCheckBox vatDeductibleCheckBox;

	/**
	 * Shared by setData, updateData and isModified so that all three use the same
	 * organization-unit properties.
	 */
	private static final String [] ORG_UNIT_PROPERTY_NAMES = {
		    "usePurchaseAgentOnPurchaseOrders",
		    "enterReceivedInvoices"
	};

	public PurchaseOrdersGeneralSettingsForm () {
		super(I18n.i18n ("PurchaseOrdersGeneralSettingsForm.Title", "Purchase orders"));
	}
	
	@Override
	protected void updateForm() {
        defaultReceptionTime = new JTimeChooser();
        // The chooser starts at the stored default reception time, and isModified compares against
        // that same value.
        defaultReceptionTime.setTime(data.getGlobalSettings().getDefaultGoodsReceptionTime());
        add(I18n.widgetI18n("ApplicationSettingsForm.DefaultGoodsReceptionTime", "Default goods reception time: "), defaultReceptionTime, true);

        vatDeductibleCheckBox = new MgCheckBox(I18n.widgetI18n("SellingGeneralSettingsForm.VatDeductibleCheckBox", "Show vat deductible"));
        vatDeductibleCheckBox.setData(GlobalSettings.getInstance().isShowVatDeductible());
        add(I18n.widgetI18n("SellingGeneralSettingsForm.VatDeductibleLabel"), vatDeductibleCheckBox, true);

		// The anonymous subclass ignores the entity and gives every organization unit a fresh
		// editor.
		purchaseOnOrgUnitEditor =  new SettingsItemComponent() {
			@Override
			protected GuiField createGuiField(Entity forEdit) {
				return new PurchaseOnOrgUnitEditor();
			}
		};
		purchaseOnOrgUnitEditor.setData(data.getOrganizationUnitSettings(), ORG_UNIT_PROPERTY_NAMES);
        add(I18n.widgetI18n("PurchaseOrdersGeneralSettingsForm.PurchaseOnOrgUnitEditor", "Organizations: "), purchaseOnOrgUnitEditor, false);
	}

	@Override
	protected void updateData() {
		// The organization-unit editor writes into the bundle first; the two global values are
		// then copied from their widgets.
		purchaseOnOrgUnitEditor.updateData(data.getOrganizationUnitSettings(), ORG_UNIT_PROPERTY_NAMES);
		data.getGlobalSettings().setDefaultGoodsReceptionTime(defaultReceptionTime.getTime());
		data.getGlobalSettings().setShowVatDeductible(vatDeductibleCheckBox.isSelected());
		data.setOrganizationUnitSettingsModified(true);
	}

	@Override
	public boolean isModified() {
		// Short-circuit check: organization-unit properties first, then the reception time, then
		// the VAT-deductible flag.
		return purchaseOnOrgUnitEditor.isModified(data.getOrganizationUnitSettings(), ORG_UNIT_PROPERTY_NAMES)
			|| ObjectUtils.isDifferent(defaultReceptionTime.getTime(), data.getGlobalSettings().getDefaultGoodsReceptionTime())
			|| vatDeductibleCheckBox.isModified(data.getGlobalSettings().isShowVatDeductible());
	}

}
