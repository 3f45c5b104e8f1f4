/*
 * Edits POS receipt and dispatch-document options for each organization unit through one
 * SettingsItemComponent that creates an InvoicePOSOnOrgUnitEditor per entity. PROPERTY_NAMES is
 * the single list of properties that setData loads, updateData writes back and isModified
 * compares, so the three calls always cover the same fields. Only the organization-unit settings
 * are flagged modified, and no global or workstation settings are touched.
 */
package si.quasara.blagajna.common.workstation.gui;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.SettingsBundle;
import si.quasara.blagajna.common.workstation.gui.settingseditors.GuiField;
import si.quasara.blagajna.common.workstation.gui.settingseditors.InvoicePOSOnOrgUnitEditor;
import si.quasara.blagajna.common.workstation.gui.settingseditors.SettingsItemComponent;
import si.quasara.common.data.Entity;

public class POSSettingsForm extends SettingsPanel {
	
	public static final Logger LOG = Logger.getLogger(POSSettingsForm.class);

	// Components -------------------------------------------------------------

	private SettingsItemComponent invoicePOSOnOrgUnitEditor;
    
	// Init -------------------------------------------------------------------

	public POSSettingsForm() {
		super(I18n.i18n("POSSettingsForm.Title", "POS invoice / dispatch documents"));
	}
	
	// GUI initialization -----------------------------------------------------

	@Override
	protected void updateForm() {
		// INVOICE POS ON ORG UNIT
		invoicePOSOnOrgUnitEditor = new SettingsItemComponent() {
			@Override
			protected GuiField createGuiField(Entity entity) {
				// Unlike some sibling forms, this editor receives the entity it edits.
				return new InvoicePOSOnOrgUnitEditor(entity);
			}
		};
		invoicePOSOnOrgUnitEditor.setData(((SettingsBundle) data).getOrganizationUnitSettings(), PROPERTY_NAMES);
		add(I18n.widgetI18n("POSSettingsForm.InvoicePOSOnOrgUnitEditor", "Organizations: "), invoicePOSOnOrgUnitEditor, false);
	}
	
	// Data ------------------------------------------------------------------------------------------------------------

	private static final String[] PROPERTY_NAMES = new String[] { "salesAgentShownOnReceipt", "numberOfDispatchDocumentCopies", "printPaymentMethodOnPos", "alwaysShowCustomerInfoOnPosReceipt", "logoUsedOnReceipt", 
																	"posLogoFileName", "receiptHeader", "receiptFooter", "showServicePointOnPosReceipt", "numberOfPartialDispatchDocumentCopies",
																	"numberOfBillInvoiceCopies", "numberOfRepresentationCopies", "mayPrintOnlySingleCopyOfDocument" };
	 
	@Override
	protected void updateData() {
		invoicePOSOnOrgUnitEditor.updateData(((SettingsBundle) data).getOrganizationUnitSettings(), PROPERTY_NAMES); 
		// The flag is set on every save, even when isModified would return false.
		data.setOrganizationUnitSettingsModified(true); 
	}
	
	@Override
	public boolean isModified() {
		return invoicePOSOnOrgUnitEditor.isModified(((SettingsBundle)data).getOrganizationUnitSettings(), PROPERTY_NAMES);
	}

}
