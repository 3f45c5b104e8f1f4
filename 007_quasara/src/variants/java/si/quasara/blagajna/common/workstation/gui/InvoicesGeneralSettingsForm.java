/*
 * Edits a fixed list of invoice-related properties for each organization unit through one
 * SettingsItemComponent, passing the same PROPERTIES array to load, save and compare. updateData
 * writes the edited values back and always flags the organization unit settings as modified.
 */
package si.quasara.blagajna.common.workstation.gui;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.SettingsBundle;
import si.quasara.blagajna.common.workstation.gui.settingseditors.GuiField;
import si.quasara.blagajna.common.workstation.gui.settingseditors.InvoiceGeneralOnOrgUnitEditor;
import si.quasara.blagajna.common.workstation.gui.settingseditors.SettingsItemComponent;
import si.quasara.common.data.Entity;

public class InvoicesGeneralSettingsForm extends SettingsPanel {

	public static final Logger LOG = Logger.getLogger(InvoicesGeneralSettingsForm.class);

	private SettingsItemComponent invoiceGeneralOnOrgUnitEditor;

	/**
	 * OrganizationUnitSettings property names edited per organization unit; the array is shared by
	 * setData, updateData and isModified.
	 */
	public final static String[] PROPERTIES = { "locale", "printA4InPosMode", "voidedInvoicePrintedAutomatically",
			"printAdvantikLogoText", "receiptLineMergingEnabled", "invoiceDispatchDocumentsEnabled",
			"showVehicleLabelOnDispatchDocument", "defaultPaymentDueDays", "useR2InsteadR1",
			"showDelivererAndReceiverOnDispatchDocument" };

	public InvoicesGeneralSettingsForm() {
		super(I18n.i18n("SettingsNode.Invoices.Name", "Invoices general"));
	}

	@Override
	protected void updateForm() {

		// Each organization unit gets a new InvoiceGeneralOnOrgUnitEditor; the entity argument is
		// not passed to it.
		invoiceGeneralOnOrgUnitEditor = new SettingsItemComponent() {
			@Override
			protected GuiField createGuiField(Entity obj) {
				return new InvoiceGeneralOnOrgUnitEditor();
			}
		};
		invoiceGeneralOnOrgUnitEditor.setData(((SettingsBundle) data).getOrganizationUnitSettings(), PROPERTIES);
		add(I18n.widgetI18n("InvoicesGeneralSettingsForm.SalesOrdersOnOrgUnitEditor", "Organizations: "),
				invoiceGeneralOnOrgUnitEditor, false);

	}

	@Override
	protected void updateData() {
		invoiceGeneralOnOrgUnitEditor.updateData(((SettingsBundle) data).getOrganizationUnitSettings(), PROPERTIES);
		// Set on every save, whether or not isModified reported a change.
		data.setOrganizationUnitSettingsModified(true);
	}

	@Override
	public boolean isModified() {
		return invoiceGeneralOnOrgUnitEditor.isModified(((SettingsBundle) data).getOrganizationUnitSettings(),
				PROPERTIES);
	}

}
