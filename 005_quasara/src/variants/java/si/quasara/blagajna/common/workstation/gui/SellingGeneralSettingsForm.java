/*
 * Edits general selling settings at three levels: the global use-workstation-groups flag,
 * per-workstation order variant options, and per-organization-unit catalog, languages and
 * currencies. Each non-global group is handled by a SettingsItemComponent bound to a list of field
 * names. For any one component, updateForm, updateData and isModified must pass the same names.
 * updateData writes every widget back and marks both the global and the organization unit settings
 * as modified, while isModified returns true as soon as any widget differs from the stored data.
 */
package si.quasara.blagajna.common.workstation.gui;

import org.apache.log4j.Logger;

import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.SettingsBundle;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.gui.settingseditors.CurrencySettingsEditor;
import si.quasara.blagajna.common.workstation.gui.settingseditors.GuiField;
import si.quasara.blagajna.common.workstation.gui.settingseditors.SellingGeneralSettingsOnWorkstationsEditor;
import si.quasara.blagajna.common.workstation.gui.settingseditors.SettingsItemComponent;
import si.quasara.blagajna.product.catalog.gui.CatalogComboBox;
import si.quasara.common.data.Entity;
import si.quasara.common.gui.mgwidget.MgCheckBox;

/**
 * This form holds global selling settings as well as various selling settings on organization units and workstations
 */
public class SellingGeneralSettingsForm extends SettingsPanel {

  public static final Logger LOG = Logger.getLogger(SellingGeneralSettingsForm.class);
  private MgCheckBox useWorkstationGroupsCheckBox;
  private SettingsItemComponent catalogComboBox;
  private SettingsItemComponent currencyField;
  private SettingsItemComponent sellingGeneralSettingsOnWorkstationsEditor;
    
  public SellingGeneralSettingsForm() {
    super(I18n.i18n("SellingGeneralSettingsForm.Title", "General"));
  }

  @Override
  protected void updateForm() {
    useWorkstationGroupsCheckBox = new MgCheckBox(I18n.widgetI18n("SellingGeneralSettingsForm.UseWorkstationGroupsCheckBox", "Use workstation groups"));
    // The initial value is read from the GlobalSettings singleton, while updateData and isModified
    // use data.getGlobalSettings().
    useWorkstationGroupsCheckBox.setData(GlobalSettings.getInstance().isUseWorkstationGroups());
    add(I18n.widgetI18n("SellingGeneralSettingsForm.UseWorkstationGroupsCheckBox"), useWorkstationGroupsCheckBox, true);
    
    sellingGeneralSettingsOnWorkstationsEditor = new SettingsItemComponent() {
      @Override 
      protected GuiField createGuiField(Entity data) {
        // Unlike the other editors here, this one receives the Entity passed to createGuiField.
        return new SellingGeneralSettingsOnWorkstationsEditor(data);
      }
    };
    // This component is bound to the workstations list rather than to the organization unit
    // settings.
    sellingGeneralSettingsOnWorkstationsEditor.setData(((SettingsBundle) this.data).getWorkstations(), 
        "orderVariantSelectionOption", "orderVariant");
    // The workstation editor is always created and bound, but it is placed on the form only when
    // the ORDER_VARIANTS module is enabled. updateData and isModified still read it either way.
    if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.ORDER_VARIANTS)) {
      add(I18n.widgetI18n("SellingInCashRegisterSettingsForm.SellingInCashRegisterOnWorkstationsEditor", "Workstations: "),
          sellingGeneralSettingsOnWorkstationsEditor, false);
    }
    
    catalogComboBox = new SettingsItemComponent() {
      @Override 
      protected GuiField createGuiField(Entity data) {
        return new CatalogComboBox();
      }
    };
    catalogComboBox.setData(((SettingsBundle) this.data).getOrganizationUnitSettings(), "catalog");
    add(I18n.widgetI18n("SellingGeneralSettingsForm.CatalogComboBox", "Catalog: "),
        catalogComboBox, false);
    
    currencyField = new SettingsItemComponent() {
      @Override 
      protected GuiField createGuiField(Entity data) {
        return new CurrencySettingsEditor();
      }
    };
    currencyField.setData(((SettingsBundle) this.data).getOrganizationUnitSettings(), 
        "defaultLanguage", "languages", "currency", "visibleCurrencies");
    add(I18n.widgetI18n("SellingGeneralSettingsForm.LanguagesAndCurrenciesField", "Languages and currencies: "),
        currencyField, true);
  }
  
  @Override
  protected void updateData() {
    data.getGlobalSettings().setUseWorkstationGroups(useWorkstationGroupsCheckBox.isSelected());
    catalogComboBox.updateData(((SettingsBundle) this.data).getOrganizationUnitSettings(), "catalog");
    currencyField.updateData(((SettingsBundle) this.data).getOrganizationUnitSettings(), 
        "defaultLanguage", "languages", "currency", "visibleCurrencies");
    // Workstation values are written back even when the module is disabled and the editor is not
    // on the form.
    sellingGeneralSettingsOnWorkstationsEditor.updateData(((SettingsBundle) this.data).getWorkstations(), 
        "orderVariantSelectionOption", "orderVariant");
    // Only the organization unit and global flags are raised, and this happens on every call
    // whether or not anything changed.
    this.data.setOrganizationUnitSettingsModified(true);
    this.data.setGlobalSettingsModified(true);
  }
  
  @Override 
  public boolean isModified() {
    // The checkbox compares itself with the stored global flag. The order of checks only decides
    // which comparisons run, since the first true result stops the rest.
    return    useWorkstationGroupsCheckBox.isModified(data.getGlobalSettings().isUseWorkstationGroups())
           || currencyField.isModified(((SettingsBundle) this.data).getOrganizationUnitSettings(), 
               "defaultLanguage", "languages", "currency", "visibleCurrencies") 
           || catalogComboBox.isModified(((SettingsBundle) this.data).getOrganizationUnitSettings(), "catalog")
           || sellingGeneralSettingsOnWorkstationsEditor.isModified(((SettingsBundle) this.data).getWorkstations(), 
               "orderVariantSelectionOption", "orderVariant");
  }
}
