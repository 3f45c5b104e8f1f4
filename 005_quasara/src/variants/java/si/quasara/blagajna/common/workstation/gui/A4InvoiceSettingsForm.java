/*
 * Builds a settings panel that edits A4 and PDF receipt printing options stored per organization
 * unit. updateForm wraps an InvoiceA4OnOrgUnitEditor in a SettingsItemComponent and loads the
 * listed properties from the bundle's organization unit settings. updateData writes them back and
 * flags those settings as modified, and isModified compares the editor with the same settings.
 * updateForm must run first, because it creates the component that the other two methods use.
 */
package si.quasara.blagajna.common.workstation.gui;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.SettingsBundle;
import si.quasara.blagajna.common.workstation.gui.settingseditors.GuiField;
import si.quasara.blagajna.common.workstation.gui.settingseditors.InvoiceA4OnOrgUnitEditor;
import si.quasara.blagajna.common.workstation.gui.settingseditors.SettingsItemComponent;
import si.quasara.common.data.Entity;

public class A4InvoiceSettingsForm extends SettingsPanel {

	public static final Logger LOG = Logger.getLogger(A4InvoiceSettingsForm.class);

	private SettingsItemComponent invoiceA4OnOrgUnitEditor;

	/**
	 * The same array is passed to setData, updateData and isModified, so a property added here is
	 * loaded, saved and compared together.
	 */
	private String[] propertyNames = new String[] {
			"a4ReceiptHeader", "a4ReceiptFooter", "pfdReceiptHeader", "pdfReceiptFooter", "a4DocumentSummaryTextsMap",
			"logoUsedOnA4Receipt", "a4LogoFileName", "a4LogoHorizontalAlignment",
			"salesAgentShownOnA4Receipt", "printOrderLinesOnGroupInvoice", "pageHeight",
			"printDispatchDatesAndDocumentNumbersOnGroupInvoice", "printBarcodesAndCodesOnA4Receipt",
			"showPaymentDueDateOnA4Receipt", "showMetricsOnA4Receipt", "a4InvoicePaymentsPrintOption",
			"a4ReceiptTopMargin", "showInternalDocumentNumberOnA4Receipt"
	};

	public A4InvoiceSettingsForm() {
		super(I18n.i18n("A4InvoiceSettingsForm.Title", "A4 invoice"));
	}

	@Override
	protected void updateForm() {
		invoiceA4OnOrgUnitEditor = new SettingsItemComponent() {
			@Override
			protected GuiField createGuiField(Entity data) {
				return new InvoiceA4OnOrgUnitEditor();
			}
		};
		invoiceA4OnOrgUnitEditor.setData(((SettingsBundle) data).getOrganizationUnitSettings(), propertyNames);
		add(I18n.widgetI18n("A4InvoiceSettingsForm.InvoiceA4OnOrgUnitEditor", "Organizations: "),
				invoiceA4OnOrgUnitEditor, false);
	}

	@Override
	protected void updateData() {
		invoiceA4OnOrgUnitEditor.updateData(((SettingsBundle) data).getOrganizationUnitSettings(), propertyNames);
		((SettingsBundle) data).setOrganizationUnitSettingsModified(true);
	}

	@Override
	public boolean isModified() {
		return invoiceA4OnOrgUnitEditor.isModified(((SettingsBundle) data).getOrganizationUnitSettings(), propertyNames);
	}
}
