/*
 * Settings page for general invoice options kept on each organization unit, such as A4 printing in
 * POS mode, automatic printing of voided invoices, line merging, dispatch and internal consumption
 * document options, and default payment due days. updateForm builds a SettingsItemComponent whose
 * rows use InvoiceGeneralOnOrgUnitEditor and loads it from data.getOrganizationUnitSettings().
 * updateData writes it back and isModified compares it, all three through the same PROPERTIES
 * array. updateForm has to run first, because it creates the component.
 */
package si.quasara.blagajna.common.workstation.gui;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.gui.settingseditors.GuiField;
import si.quasara.blagajna.common.workstation.gui.settingseditors.InvoiceGeneralOnOrgUnitEditor;
import si.quasara.blagajna.common.workstation.gui.settingseditors.SettingsItemComponent;
import si.quasara.common.data.Entity;

public class InvoicesGeneralSettingsForm extends SettingsPanel {

  public static final Logger LOG = Logger.getLogger(InvoicesGeneralSettingsForm.class);

  private SettingsItemComponent invoiceGeneralOnOrgUnitEditor;
  
  /**
   * The array is public and is passed unchanged to setData, updateData and isModified, so the
   * three calls always cover the same settings.
   */
  public static final String[] PROPERTIES = new String[] {"printA4InPosMode", "voidedInvoicePrintedAutomatically",
      "printAdvantikLogoText", "receiptLineMergingEnabled", "invoiceDispatchDocumentsEnabled",
      "showVehicleLabelOnDispatchDocument", "defaultPaymentDueDays", "showDelivererAndReceiverOnDispatchDocument",
      "issueTipInvoiceForTipOnPosTerminal", 
      "showDelivererAndReceiverOnInternalConsumptionDocument",
      "allowOnlyOrganizationsOnInternalConsumptionDocument"};

  public InvoicesGeneralSettingsForm() {
    super(I18n.i18n("SettingsNode.Invoices.Name", "Invoices general"));
  }
  
  @Override
  protected void updateForm() {
    invoiceGeneralOnOrgUnitEditor = new SettingsItemComponent() {
      
      @Override
      protected GuiField createGuiField(Entity e) {
        return new InvoiceGeneralOnOrgUnitEditor();
      }
    };
    invoiceGeneralOnOrgUnitEditor.setData(data.getOrganizationUnitSettings(), PROPERTIES);
    add(I18n.widgetI18n("InvoicesGeneralSettingsForm.SalesOrdersOnOrgUnitEditor", "Organizations: "), invoiceGeneralOnOrgUnitEditor, false);    
  }
  
  @Override
  protected void updateData() {
    invoiceGeneralOnOrgUnitEditor.updateData(data.getOrganizationUnitSettings(), PROPERTIES);
    // The organization unit settings are flagged as modified after every write-back, even when
    // isModified would return false.
    data.setOrganizationUnitSettingsModified(true);
  }

  @Override
  public boolean isModified() {
    return invoiceGeneralOnOrgUnitEditor.isModified(data.getOrganizationUnitSettings(), PROPERTIES);
  }
}
