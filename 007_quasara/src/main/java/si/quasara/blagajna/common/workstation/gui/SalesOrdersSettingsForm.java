/*
 * Builds the sales-orders settings panel over the inherited data. updateForm creates the widgets
 * and fills them from the global and organization-unit settings. updateData writes the widget
 * values back and flags both settings groups as modified, and isModified compares the widgets with
 * the stored values. The widget fields are assigned only in updateForm, so it must run before
 * either of the other two. The per-organization editor is created only for a hardcoded user, and
 * both later methods check it for null so they work either way.
 */
package si.quasara.blagajna.common.workstation.gui;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.gui.settingseditors.GuiField;
import si.quasara.blagajna.common.workstation.gui.settingseditors.SalesOrdersOnOrgUnitEditor;
import si.quasara.blagajna.common.workstation.gui.settingseditors.SettingsItemComponent;
import si.quasara.blagajna.product.catalog.points.PointsCalculatorFactory;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.data.Entity;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.util.ObjectUtils;

public class SalesOrdersSettingsForm extends SettingsPanel
{
	public static final Logger LOG = Logger.getLogger(SalesOrdersSettingsForm.class);
	
	private MgCheckBox usePointsCheckbox;
	private MgComboBox pointsCalculatorClassComboBox;
	private MgCheckBox recordOrderHistoryCheckbox;
	private SettingsItemComponent salesOrdersOnOrgUnitEditor;
	
	/**
	 * Organization-unit property names that the org-unit editor loads in updateForm, writes in
	 * updateData and compares in isModified; passing this one array to all three keeps them in
	 * step.
	 */
	private final String[] fieldNamesOnOrgUnitSettings =
	{
		"useDeliveryReceiverOnSalesOrderLine",
		"useDeliveryInstructionsOnSalesOrderLine",
		"usePaymentReceiverOnSalesOrders",
		"useOrderInitiatorOnSalesOrders",
		"customerEntryInPosOption",
	};
	
	
	public SalesOrdersSettingsForm()
	{
		super(I18n.i18n("SalesOrdersSettingsForm.Title", "Sales orders"));
	}
	

	@Override
	protected void updateForm()
	{
		recordOrderHistoryCheckbox = new MgCheckBox(I18n.widgetI18n("SalesOrdersSettingsForm.RecordOrderHistoryCheckboxLong", "Record order history"));
		recordOrderHistoryCheckbox.setData(data.getGlobalSettings().isRecordOrderHistory());
		add(I18n.widgetI18n("SalesOrdersSettingsForm.RecordOrderHistoryCheckbox", "Order history: "), recordOrderHistoryCheckbox, false);
		
		usePointsCheckbox = new MgCheckBox(I18n.widgetI18n("SalesOrdersSettingsForm.UsePointsCheckboxLong", "Use points"));
		usePointsCheckbox.setData(data.getGlobalSettings().isUsePoints());
		add(I18n.widgetI18n("SalesOrdersSettingsForm.UsePointsCheckbox", "Points: "), usePointsCheckbox, true);
		
		pointsCalculatorClassComboBox = new MgComboBox();
		pointsCalculatorClassComboBox.addItems(PointsCalculatorFactory.getAllCalculatorClassNames());
		pointsCalculatorClassComboBox.setData(data.getGlobalSettings().getPointsCalculatorClass());
		// The starting enabled state mirrors the stored points flag, and the listener below keeps
		// it matched to the checkbox after the user toggles it.
		pointsCalculatorClassComboBox.setEnabled(data.getGlobalSettings().isUsePoints());
		add(I18n.widgetI18n("SalesOrdersSettingsForm.PointsCalculatorClass", "Points calculator method: "), pointsCalculatorClassComboBox, true);
		usePointsCheckbox.addStateChangedListener(new GuiFieldListener()
		{
			@Override
			public void stateChanged(GuiField guiField)
			{
				// The checkbox data is cast to Boolean, so unchecking points disables the
				// calculator choice and checking it enables the choice again.
				pointsCalculatorClassComboBox.setEnabled((Boolean) guiField.getData());
			}
		});
		
		// Only a hardcoded user gets the per-organization editor; for anyone else
		// salesOrdersOnOrgUnitEditor stays null.
		if(User.currentUser().isHardcoded())
		{
			salesOrdersOnOrgUnitEditor = new SettingsItemComponent()
			{
				@Override
				protected GuiField createGuiField(Entity entity)
				{
					// Each call returns a fresh editor, and the entity argument is not used.
					return new SalesOrdersOnOrgUnitEditor();
				}
			};
			salesOrdersOnOrgUnitEditor.setData(data.getOrganizationUnitSettings(), this.fieldNamesOnOrgUnitSettings);
			add(I18n.widgetI18n("SalesOrdersSettingsForm.SalesOrdersOnOrgUnitEditor", "Organizations: "), salesOrdersOnOrgUnitEditor, true);
		}
	}

	
	@Override
	protected void updateData()
	{
		GlobalSettings globalSettings = data.getGlobalSettings();
		globalSettings.setUsePoints(usePointsCheckbox.isSelected());
		// The calculator class is stored whatever the state of the points checkbox.
		globalSettings.setPointsCalculatorClass((String) pointsCalculatorClassComboBox.getSelectedItem());
		globalSettings.setRecordOrderHistory(recordOrderHistoryCheckbox.isSelected());
		if(salesOrdersOnOrgUnitEditor != null)
		{
			salesOrdersOnOrgUnitEditor.updateData(data.getOrganizationUnitSettings(), this.fieldNamesOnOrgUnitSettings);
		}
		// Both modified flags are set on every save, even when nothing changed or the org-unit
		// editor is absent.
		data.setOrganizationUnitSettingsModified(true);
		data.setGlobalSettingsModified(true);
	}
	

	@Override
	public boolean isModified()
	{
		// Because && binds tighter than ||, the last term is (editor != null &&
		// editor.isModified(...)), so a missing editor counts as unmodified. Example: stored
		// points true with the checkbox cleared makes the first term true, and the rest is not
		// evaluated.
		return ObjectUtils.isDifferent(usePointsCheckbox.isSelected(), data.getGlobalSettings().isUsePoints()) ||
			ObjectUtils.isDifferent(pointsCalculatorClassComboBox.getSelectedItem(), data.getGlobalSettings().getPointsCalculatorClass()) || 
			ObjectUtils.isDifferent(recordOrderHistoryCheckbox.isSelected(), data.getGlobalSettings().isRecordOrderHistory()) ||
			salesOrdersOnOrgUnitEditor != null
						&& salesOrdersOnOrgUnitEditor.isModified(data.getOrganizationUnitSettings(), this.fieldNamesOnOrgUnitSettings);
	}
}
