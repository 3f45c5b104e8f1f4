/*
 * Settings page for A4 invoice printing, covering a global bank transfer reference generator
 * chosen by class name and a per-organization-unit editor over the listed invoice properties.
 * updateForm builds the widgets from the shared settings data, isModified compares them with that
 * data, and updateData writes them back and flags both settings groups as modified. The widget
 * fields are created only in updateForm, so the other two methods depend on it having run first.
 */
package si.quasara.blagajna.common.workstation.gui;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.gui.settingseditors.GuiField;
import si.quasara.blagajna.common.workstation.gui.settingseditors.InvoiceA4OnOrgUnitEditor;
import si.quasara.blagajna.common.workstation.gui.settingseditors.SettingsItemComponent;
import si.quasara.blagajna.order.invoice.BankTransferReferenceGeneratorFactory;
import si.quasara.common.data.Entity;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.util.ObjectUtils;

public class A4InvoiceSettingsForm extends SettingsPanel {
    public static final Logger LOG = Logger.getLogger(A4InvoiceSettingsForm.class);

    private MgComboBox bankTransferReferenceGeneratorClassField;
    private SettingsItemComponent invoiceA4OnOrgUnitEditor;

    /**
     * These are the property names bound by the organization-unit editor, and the same array is
     * passed to setData, updateData and isModified so that loading, saving and change detection
     * cover exactly the same properties.
     */
    private String[] propertyNames = new String[]{"a4ReceiptHeader", "a4ReceiptFooter", "pfdReceiptHeader",
            "pdfReceiptFooter", "a4DocumentSummaryTextsMap", "logoUsedOnA4Receipt", "a4LogoFileName",
            "a4LogoHorizontalAlignment", "salesAgentShownOnA4Receipt", "printOrderLinesOnGroupInvoice", "pageHeight",
            "printDispatchDatesAndDocumentNumbersOnGroupInvoice", "printBarcodesAndCodesOnA4Receipt",
            "showPaymentDueDateOnA4Receipt", "showMetricsOnA4Receipt", "a4InvoicePaymentsPrintOption",
            "a4ReceiptTopMargin", "showInternalDocumentNumberOnA4Receipt"
    };


    public A4InvoiceSettingsForm() {
        super(I18n.i18n("A4InvoiceSettingsForm.Title", "A4 invoice"));
    }

    @Override
    protected void updateForm() {

        bankTransferReferenceGeneratorClassField = new MgComboBox();
        // A null first entry lets the generator stay unset, and choosing it stores null as the
        // global generator class.
        bankTransferReferenceGeneratorClassField.addItem(null);
        bankTransferReferenceGeneratorClassField.addItems(BankTransferReferenceGeneratorFactory.getClassNames());
        bankTransferReferenceGeneratorClassField
                .setSelectedItem(data.getGlobalSettings().getBankTransferReferenceGeneratorClass());
        add(I18n.widgetI18n("ApplicationSettingsForm.BankTransferReferenceGeneratorClassLabel",
                "Bank transfer reference generator: "), bankTransferReferenceGeneratorClassField, true);

        // The editor asks for one GuiField per entity, and each entity gets its own new
        // InvoiceA4OnOrgUnitEditor.
        invoiceA4OnOrgUnitEditor = new SettingsItemComponent() {
            @Override
            protected GuiField createGuiField(Entity entity) {
                return new InvoiceA4OnOrgUnitEditor();
            }
        };
        invoiceA4OnOrgUnitEditor.setData(data.getOrganizationUnitSettings(), propertyNames);
        add(I18n.widgetI18n("A4InvoiceSettingsForm.InvoiceA4OnOrgUnitEditor", "Organizations: "),
                invoiceA4OnOrgUnitEditor, false);
    }

    @Override
    protected void updateData() {
        data.getGlobalSettings()
                .setBankTransferReferenceGeneratorClass((String) bankTransferReferenceGeneratorClassField
                        .getSelectedItem());
        invoiceA4OnOrgUnitEditor.updateData(data.getOrganizationUnitSettings(), propertyNames);
        // Both flags are set on every save, whether or not any value actually changed.
        data.setGlobalSettingsModified(true);
        data.setOrganizationUnitSettingsModified(true);
    }

    @Override
    public boolean isModified() {
        // Reports a change when either the organization-unit properties or the selected generator
        // class differ from the stored settings.
        return invoiceA4OnOrgUnitEditor.isModified(data.getOrganizationUnitSettings(), propertyNames) ||
                ObjectUtils.isDifferent(bankTransferReferenceGeneratorClassField.getSelectedItem(),
                        data.getGlobalSettings().getBankTransferReferenceGeneratorClass());
    }
}
