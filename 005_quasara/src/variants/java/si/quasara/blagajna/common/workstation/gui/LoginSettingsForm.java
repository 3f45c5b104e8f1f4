/*
 * Builds the login and logout settings page. It has a global date-period restriction checkbox,
 * per-organization-unit quick-login grid and clock-out settings, and per-workstation lock
 * settings. updateForm, updateData and isModified each check GlobalSettings' iButton flag to
 * decide whether iButtonRemovalAction is part of the workstation properties, so all three stay in
 * step only while that flag is unchanged. Two nested panels supply the organization-unit editor:
 * QuickLoginButtonField turns rows and columns into a Dimension, and LoginOrgUnitField combines it
 * with a checkbox as positional partial fields.
 */
package si.quasara.blagajna.common.workstation.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.EventListenerList;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.SettingsBundle;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.gui.settingseditors.GuiField;
import si.quasara.blagajna.common.workstation.gui.settingseditors.JPartialGuiFieldsPanel;
import si.quasara.blagajna.common.workstation.gui.settingseditors.LoginWorkstationEditor;
import si.quasara.blagajna.common.workstation.gui.settingseditors.PartialGuiField;
import si.quasara.blagajna.common.workstation.gui.settingseditors.PartialGuiFieldHelper;
import si.quasara.blagajna.common.workstation.gui.settingseditors.SettingsItemComponent;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.data.Entity;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgIntegerField;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.util.ObjectUtils;

public class LoginSettingsForm extends SettingsPanel {
    
    public static final Logger LOG = Logger.getLogger(LoginSettingsForm.class);
    
    /**
     * Always loaded and saved, but only shown to hardcoded users when the advanced user form is in
     * use.
     */
    private MgCheckBox userDatePeriodValidityResctrictionEnabledCheckBox;
    
    private SettingsItemComponent loginOrgUnitField;
    
    private SettingsItemComponent loginWorkstationField;

    public LoginSettingsForm() {
        super(I18n.i18n("LoginSettingsForm.Title", "Login / logout settings"));
    }

    @Override
    protected void updateForm() {

        userDatePeriodValidityResctrictionEnabledCheckBox = new MgCheckBox(
                I18n.widgetI18n("LoginSettingsForm.UserDatePeriodRestrictionEnabledLong", "Can restrict user to date period"));
        userDatePeriodValidityResctrictionEnabledCheckBox.setData(data.getGlobalSettings().isUserDatePeriodRestrictionEnabled());
        userDatePeriodValidityResctrictionEnabledCheckBox.setVisible(User.currentUser().isHardcoded() &&
                GlobalSettings.getInstance().isUseAdvancedUserForm());
        add(I18n.widgetI18n("LoginSettingsForm.UserDatePeriodRestrictionEnabled", " "), userDatePeriodValidityResctrictionEnabledCheckBox, true);

        // The two property names come in the same order as LoginOrgUnitField's components: the
        // grid size at position 0 and the clock-out checkbox at position 1.
        loginOrgUnitField = new SettingsItemComponent() {
            @Override
            protected GuiField createGuiField(Entity entity) {
                return new LoginOrgUnitField();
            }
        };
        loginOrgUnitField.setData(
                ((SettingsBundle)data).getOrganizationUnitSettings(), "quickLoginButtonGridSize", "clockOutDespiteOpenedOrdersAllowed");
        add(I18n.widgetI18n("LoginSettingsForm.LoginOrgUnitSettingsField","Organizations: "), 
                loginOrgUnitField, false);
        
        loginWorkstationField = new SettingsItemComponent() {
            @Override
            protected GuiField createGuiField(Entity entity) {
                return new LoginWorkstationEditor();
            }
        };
        // Read from the GlobalSettings singleton rather than from data. When it is false, the
        // editor only loads and saves showLockButton.
        boolean iButtonEnabled = GlobalSettings.getInstance().isIButtonEnabled();
        if (iButtonEnabled) {
            loginWorkstationField.setData(((SettingsBundle) data).getWorkstations(), "iButtonRemovalAction", "showLockButton");
        } else {
            loginWorkstationField.setData(((SettingsBundle) data).getWorkstations(), "showLockButton");
        }
        add(I18n.widgetI18n("LoginSettingsForm.LoginWorkstationEditor","Workstations: "), 
                loginWorkstationField, false);
    }

    @Override
    protected void updateData() {
        loginOrgUnitField.updateData(
                ((SettingsBundle)data).getOrganizationUnitSettings(), "quickLoginButtonGridSize", "clockOutDespiteOpenedOrdersAllowed");
        boolean iButtonEnabled = GlobalSettings.getInstance().isIButtonEnabled();
        if (iButtonEnabled) {
            loginWorkstationField.updateData(((SettingsBundle) data).getWorkstations(), "iButtonRemovalAction", "showLockButton");
        } else {
            loginWorkstationField.updateData(((SettingsBundle) data).getWorkstations(), "showLockButton");
        }
        // All three modified flags below are set on each save, whatever isModified reports.
        data.getGlobalSettings().setUserDatePeriodRestrictionEnabedEnabled(
                userDatePeriodValidityResctrictionEnabledCheckBox.isSelected());
        data.setOrganizationUnitSettingsModified(true);
        data.setGlobalSettingsModified(true);
        data.setWorkstationsModified(true);
    }

    @Override
    public boolean isModified() {
        boolean iButtonEnabled = GlobalSettings.getInstance().isIButtonEnabled();
        // The workstation property list follows the same iButton rule as updateForm, so the
        // comparison covers exactly the properties that were loaded.
        final boolean isModified = iButtonEnabled?
                loginWorkstationField.isModified(((SettingsBundle)data).getWorkstations(), "iButtonRemovalAction", "showLockButton"):
                loginWorkstationField.isModified(((SettingsBundle)data).getWorkstations(), "showLockButton");
        return isModified || 
                ObjectUtils.isDifferent(userDatePeriodValidityResctrictionEnabledCheckBox.isSelected(), data.getGlobalSettings().isUserDatePeriodRestrictionEnabled())
                || loginOrgUnitField.isModified(((SettingsBundle)data).getOrganizationUnitSettings(), "quickLoginButtonGridSize", "clockOutDespiteOpenedOrdersAllowed");
    }
    
    /**
     * Holds the quick-login grid as two integer fields, rows and columns. Example: Dimension(width
     * 4, height 3) shows 3 rows and 4 columns. getData turns an empty field into 0, so empty rows
     * with 5 columns gives Dimension(5, 0).
     */
    private static class QuickLoginButtonField extends JPanel implements GuiField {
        private MgIntegerField quickLoginButtonRowsField;
        private MgIntegerField quickLoginButtonColsField;
        
        public QuickLoginButtonField() {
            super(new FlowLayout(FlowLayout.LEFT));
            MgLabel label = new MgLabel(I18n.widgetI18n("LoginSettingsForm.NumberQuickLoginButtons", "Number of quick login buttons: "));
            MgLabel labelX = new MgLabel(I18n.widgetI18n("LoginSettingsForm.Lines x", "rows"));
            MgLabel labelY = new MgLabel(I18n.widgetI18n("LoginSettingsForm.Lines y", "columns"));
            quickLoginButtonRowsField = new MgIntegerField();
            quickLoginButtonColsField = new MgIntegerField();
            add(label);
            add(quickLoginButtonRowsField);
            add(labelX);
            add(quickLoginButtonColsField);
            add(labelY);
            
            // One listener built around this panel is attached to both integer fields, so an edit
            // in either field goes through the same listener.
            ForwardingGuiFieldListener listener = new ForwardingGuiFieldListener(this);
            quickLoginButtonRowsField.addStateChangedListener(listener);
            quickLoginButtonColsField.addStateChangedListener(listener);
        }
        
        @Override
        public JComponent getFieldComponent() {
            return this;
        }
        
        @Override
        public void setData(Object data) {
            // UNDEFINED is passed to both fields unchanged. Any other value must be a Dimension,
            // otherwise the cast throws.
            quickLoginButtonRowsField.setData(data == UNDEFINED ? UNDEFINED : ((Dimension)data).height);
            quickLoginButtonColsField.setData(data == UNDEFINED ? UNDEFINED : ((Dimension)data).width);
        }
        
        @Override
        public Object getData() {
            return new Dimension((quickLoginButtonColsField.getData() == null ? 0 : (Integer) quickLoginButtonColsField.getData()), (quickLoginButtonRowsField.getData() == null ? 0 : (Integer) quickLoginButtonRowsField.getData()));
        }

        @Override
        public void addStateChangedListener(GuiFieldListener listener) {
            // listenerList is the EventListenerList inherited from JComponent. GuiFieldListeners
            // are stored under their own class key, next to Swing's listeners.
            listenerList.add(GuiFieldListener.class, listener);
        }

        @Override
        public void removeStateChangedListener(GuiFieldListener listener) {
            listenerList.remove(GuiFieldListener.class, listener);
        }

        @Override
        public EventListenerList getGuiFieldListeners() {
            return listenerList;
        }
    }
    
    /**
     * Combines the grid field and the clock-out checkbox into one editor. Whole values are split
     * across the two components by position through PartialGuiFieldHelper.
     */
    private static class LoginOrgUnitField extends JPartialGuiFieldsPanel implements PartialGuiField {
        private List<? extends GuiField> components;
        
        public LoginOrgUnitField() {
            setLayout(new BorderLayout());
            QuickLoginButtonField quickLoginButtonField = new QuickLoginButtonField();
            MgCheckBox allowClockOutDespiteOpenedOrdersCheckBox = new MgCheckBox(I18n.widgetI18n("LoginSettingsForm.LogoLabel", "Allow users to clock out despite opened orders"));
            // The positions 0 and 1 given to the listeners must match the order of the components
            // list built below, because the partial get and set methods index into that list.
            quickLoginButtonField.addStateChangedListener(new ForwardingPartialGuiFieldListener(this, 0));
            allowClockOutDespiteOpenedOrdersCheckBox.addStateChangedListener(new ForwardingPartialGuiFieldListener(this, 1));
            allowClockOutDespiteOpenedOrdersCheckBox.setAlignmentX(JComponent.LEFT_ALIGNMENT);
            add(quickLoginButtonField, BorderLayout.PAGE_START);
            add(allowClockOutDespiteOpenedOrdersCheckBox, BorderLayout.PAGE_END);
            components = Arrays.asList(quickLoginButtonField, allowClockOutDespiteOpenedOrdersCheckBox);
        }

        @Override
        public void setData(Object data) {
            // Splits the value across components.size() positions, which is two.
            PartialGuiFieldHelper.setData(this, data, components.size());
        }

        @Override
        public void setPartialData(Object data, int position) {
            // A position outside 0 or 1 throws IndexOutOfBoundsException from List.get.
            components.get(position).setData(data);
        }

        @Override
        public Object getPartialData(int i) {
            return components.get(i).getData();
        }

        @Override
        public Object getData() {
            return PartialGuiFieldHelper.getData(this, components.size());
        }
    }
}
