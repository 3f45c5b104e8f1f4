/*
 * Edits sales-order settings at two levels. Three global settings (use points, points calculator
 * class, record order history) are held in GlobalSettings, and four per-organization-unit flags
 * are edited through one SettingsItemComponent. updateForm creates the widgets from the current
 * values, updateData copies every widget back and marks both the global and the organization unit
 * settings as modified, and isModified reports whether any widget differs from the stored data.
 * The calculator combo box is enabled only while the points checkbox is selected.
 */
package si.quasara.blagajna.common.workstation.gui;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.SettingsBundle;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.gui.settingseditors.GuiField;
import si.quasara.blagajna.common.workstation.gui.settingseditors.SalesOrdersOnOrgUnitEditor;
import si.quasara.blagajna.common.workstation.gui.settingseditors.SettingsItemComponent;
import si.quasara.blagajna.product.catalog.points.PointsCalculatorFactory;
import si.quasara.common.data.Entity;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.util.ObjectUtils;

/**
 * This control is used to set the different global and organization unit parameters on sales order level like:
 * - which fields to use on sales orders and sales order lines,
 * - whether to use points 
 */   
public class SalesOrdersSettingsForm extends SettingsPanel {

  public static final Logger LOG = Logger.getLogger(SalesOrdersSettingsForm.class);
  
  private MgCheckBox usePointsCheckbox;
  private MgComboBox pointsCalculatorClassComboBox;
  private MgCheckBox recordOrderHistoryCheckbox;
  
  private SettingsItemComponent salesOrdersOnOrgUnitEditor;

  /**
   * Names of the organization unit settings fields the org unit editor binds to. updateForm,
   * updateData and isModified all use this one array, so all three always work on the same four
   * fields.
   */
  private final String[] fieldNamesOnOrgUnitSettings = new String[] {
      "useDeliveryReceiverOnSalesOrderLine",
      "useDeliveryInstructionsOnSalesOrderLine",
      "usePaymentReceiverOnSalesOrders",
      "useOrderInitiatorOnSalesOrders"
  };
  
  public SalesOrdersSettingsForm() {
    super(I18n.i18n("SalesOrdersSettingsForm.Title", "Sales orders"));
  }

  @Override 
  protected void updateForm() {
    usePointsCheckbox = new MgCheckBox(I18n.widgetI18n("SalesOrdersSettingsForm.UsePointsCheckboxLong", "Use points"));
    usePointsCheckbox.setData(data.getGlobalSettings().isUsePoints());
    this.add(I18n.widgetI18n("SalesOrdersSettingsForm.UsePointsCheckbox", "Points: "), usePointsCheckbox, true);
    
    pointsCalculatorClassComboBox = new MgComboBox();
    // The choices come from PointsCalculatorFactory, and the stored class name is then selected
    // among them.
    pointsCalculatorClassComboBox.addItems(PointsCalculatorFactory.getAllCalculatorClassNames());
    pointsCalculatorClassComboBox.setData(data.getGlobalSettings().getPointsCalculatorClass());
    // Sets the initial enabled state from the checkbox, and the listener added below keeps it in
    // step with later clicks.
    pointsCalculatorClassComboBox.setEnabled(usePointsCheckbox.isSelected());
    this.add(I18n.widgetI18n("SalesOrdersSettingsForm.PointsCalculatorClass", "Points calculator method: "),
        pointsCalculatorClassComboBox, true);
    
    usePointsCheckbox.addStateChangedListener(new GuiFieldListener() {
      @Override
      public void stateChanged(GuiField source) {
        // The source here is the points checkbox, whose data is read as a Boolean to enable or
        // disable the combo box.
        pointsCalculatorClassComboBox.setEnabled((Boolean) source.getData());
      }
    });
    
    recordOrderHistoryCheckbox = new MgCheckBox(I18n.widgetI18n("SalesOrdersSettingsForm.RecordOrderHistoryCheckboxLong", "Record order history"));
    recordOrderHistoryCheckbox.setData(data.getGlobalSettings().isRecordOrderHistory());
    this.add(I18n.widgetI18n("SalesOrdersSettingsForm.RecordOrderHistoryCheckbox", "Order history: "), recordOrderHistoryCheckbox, false);
    
    // createGuiField ignores its Entity argument and returns a new SalesOrdersOnOrgUnitEditor each
    // time it is called.
    salesOrdersOnOrgUnitEditor = new SettingsItemComponent() {
      @Override 
      protected GuiField createGuiField(Entity data) {
        return new SalesOrdersOnOrgUnitEditor();
      }
    };
    salesOrdersOnOrgUnitEditor.setData(((SettingsBundle) this.data).getOrganizationUnitSettings(), fieldNamesOnOrgUnitSettings);
    add(I18n.widgetI18n("SalesOrdersSettingsForm.SalesOrdersOnOrgUnitEditor", "Organizations: "),
        salesOrdersOnOrgUnitEditor, false);

  }
  
  @Override
  protected void updateData() {
    GlobalSettings gs = data.getGlobalSettings();
    gs.setUsePoints(usePointsCheckbox.isSelected());
    // The selected calculator class is saved even when the combo box is disabled because points
    // are turned off.
    gs.setPointsCalculatorClass((String) pointsCalculatorClassComboBox.getSelectedItem());
    gs.setRecordOrderHistory(recordOrderHistoryCheckbox.isSelected());
    salesOrdersOnOrgUnitEditor.updateData(((SettingsBundle) this.data).getOrganizationUnitSettings(), fieldNamesOnOrgUnitSettings);
    // Both flags are raised on every call, whether or not anything changed.
    data.setOrganizationUnitSettingsModified(true);
    data.setGlobalSettingsModified(true);
  }
  
  @Override 
  public boolean isModified() {
    // The comparisons short-circuit, so the first differing global value returns true without
    // checking the organization unit editor.
    return   ObjectUtils.isDifferent(usePointsCheckbox.isSelected(), data.getGlobalSettings().isUsePoints())
          || ObjectUtils.isDifferent(pointsCalculatorClassComboBox.getSelectedItem(), data.getGlobalSettings().getPointsCalculatorClass())
          || ObjectUtils.isDifferent(recordOrderHistoryCheckbox.isSelected(), data.getGlobalSettings().isRecordOrderHistory())
          || salesOrdersOnOrgUnitEditor.isModified(((SettingsBundle) this.data).getOrganizationUnitSettings(), fieldNamesOnOrgUnitSettings);
  }
}
