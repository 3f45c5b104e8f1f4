/*
 * Builds the sales-orders settings panel from two global settings sources and, for some users, an
 * organization-unit editor. updateForm creates and loads the widgets from data. updateData copies
 * widget state back into the global and organization-unit settings. isModified compares the same
 * values without writing them. The points checkbox drives the enabled state of the calculator
 * combo box through a listener. The organization-unit editor may be null, and both later methods
 * check for that.
 */
package si.quasara.blagajna.common.workstation.gui;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.SettingsBundle;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.gui.settingseditors.GuiField;
import si.quasara.blagajna.common.workstation.gui.settingseditors.SalesOrdersOnOrgUnitEditor;
import si.quasara.blagajna.common.workstation.gui.settingseditors.SettingsItemComponent;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.catalog.points.PointsCalculatorFactory;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.data.Entity;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.util.ObjectUtils;

public class SalesOrdersSettingsForm extends SettingsPanel {

    public static final Logger LOG = Logger.getLogger(SalesOrdersSettingsForm.class);

    private MgCheckBox usePointsCheckbox;
    private MgComboBox pointsCalculatorClassComboBox;
    private MgCheckBox recordOrderHistoryCheckbox;
    private SettingsItemComponent salesOrdersOnOrgUnitEditor;

    /**
     * Field names handed to the organization-unit editor. The same array is used for loading,
     * saving and comparing, so these three calls always see one list in one order.
     */
    private final String[] fieldNamesOnOrgUnitSettings = new String[] {"useDeliveryReceiverOnSalesOrderLine", "useDeliveryInstructionsOnSalesOrderLine", "usePaymentReceiverOnSalesOrders", "useOrderInitiatorOnSalesOrders", "customerEntryInPosOption"};


    public SalesOrdersSettingsForm() {
        super(I18n.i18n("SalesOrdersSettingsForm.Title", "Sales orders"));
    }


    @Override
    protected void updateForm() {                       
        recordOrderHistoryCheckbox = new MgCheckBox(I18n.widgetI18n("SalesOrdersSettingsForm.RecordOrderHistoryCheckboxLong", "Record order history"));
        recordOrderHistoryCheckbox.setData(data.getGlobalSettings().isRecordOrderHistory());
        // The history checkbox is always created and loaded, but it is only added to the panel
        // when the default party check is false or the current user's name matches a fixed first
        // and last name. updateData and isModified still read it when it is hidden, so a hidden
        // box writes back the value it was loaded with.
        if (!Party.defaultParty().isFerlinc() || (User.currentUser().getParty().getFirstName().equalsIgnoreCase("Erika") && User.currentUser().getParty().getLastName().equalsIgnoreCase("Sample"))) {
            add(I18n.widgetI18n("SalesOrdersSettingsForm.RecordOrderHistoryCheckbox", "Order history: "), recordOrderHistoryCheckbox, false);
        }
        
        usePointsCheckbox = new MgCheckBox(I18n.widgetI18n("SalesOrdersSettingsForm.UsePointsCheckboxLong", "Use points"));
        usePointsCheckbox.setData(data.getGlobalSettings().isUsePoints());
        add(I18n.widgetI18n("SalesOrdersSettingsForm.UsePointsCheckbox", "Points: "), usePointsCheckbox, true);
        
        pointsCalculatorClassComboBox = new MgComboBox(); 
        pointsCalculatorClassComboBox.addItems(PointsCalculatorFactory.getAllCalculatorClassNames());
        pointsCalculatorClassComboBox.setData(data.getGlobalSettings().getPointsCalculatorClass());
        // The initial enabled state mirrors the stored points flag. After that, the listener below
        // follows the checkbox. The selected class is saved even while the combo box is disabled.
        pointsCalculatorClassComboBox.setEnabled(data.getGlobalSettings().isUsePoints());
        add(I18n.widgetI18n("SalesOrdersSettingsForm.PointsCalculatorClass", "Points calculator method: "), pointsCalculatorClassComboBox, true);
        
        usePointsCheckbox.addStateChangedListener(new GuiFieldListener() {
                @Override
                public void stateChanged(GuiField guiField) {
                    // The checkbox data is cast to Boolean. Unticking "Use points" greys out the
                    // calculator choice right away.
                    pointsCalculatorClassComboBox.setEnabled((Boolean) guiField.getData());
                }
            });        
        
        // Only hardcoded users get the organization-unit editor. For all other users the field
        // stays null, and updateData and isModified skip it.
        if (User.currentUser().isHardcoded()) {
            salesOrdersOnOrgUnitEditor = new SettingsItemComponent() {
                @Override
                protected GuiField createGuiField(Entity data) {
                    return new SalesOrdersOnOrgUnitEditor();
                }
            };
            salesOrdersOnOrgUnitEditor.setData(((SettingsBundle) data).getOrganizationUnitSettings(), fieldNamesOnOrgUnitSettings);
            add(I18n.widgetI18n("SalesOrdersSettingsForm.SalesOrdersOnOrgUnitEditor", "Organizations: "), salesOrdersOnOrgUnitEditor, true);
        }
              
    }
    
    
    @Override
    protected void updateData() {
        GlobalSettings globalSettings = data.getGlobalSettings();
        globalSettings.setUsePoints(usePointsCheckbox.isSelected());
        globalSettings.setPointsCalculatorClass((String) pointsCalculatorClassComboBox.getSelectedItem());
        // Values are saved on every call, whether or not they changed.
        globalSettings.setRecordOrderHistory(recordOrderHistoryCheckbox.isSelected());
        
        if (salesOrdersOnOrgUnitEditor != null) {
            salesOrdersOnOrgUnitEditor.updateData(((SettingsBundle) data).getOrganizationUnitSettings(), fieldNamesOnOrgUnitSettings);
        }
        
        // Both flags are set on every save, including the organization-unit flag when no editor
        // exists.
        data.setOrganizationUnitSettingsModified(true);
        data.setGlobalSettingsModified(true);
    }


    @Override
    public boolean isModified() {
        // Because && binds tighter than ||, the last term counts only when the editor exists and
        // reports a change. For example, with a null editor and unchanged checkboxes and combo
        // box, the result is false.
        return ObjectUtils.isDifferent(usePointsCheckbox.isSelected(), data.getGlobalSettings().isUsePoints())
                || ObjectUtils.isDifferent(pointsCalculatorClassComboBox.getSelectedItem(), data.getGlobalSettings().getPointsCalculatorClass())
                || ObjectUtils.isDifferent(recordOrderHistoryCheckbox.isSelected(), data.getGlobalSettings().isRecordOrderHistory())
                || salesOrdersOnOrgUnitEditor != null && salesOrdersOnOrgUnitEditor.isModified(((SettingsBundle) data).getOrganizationUnitSettings(), fieldNamesOnOrgUnitSettings);
    }

    
}
