/*
 * Builds the settings page for login and logout behaviour, and moves its values between the
 * widgets and the shared data object inherited from SettingsPanel. updateForm creates every widget
 * and loads it from data. updateData writes the widgets back and flags the settings groups it
 * touches as modified, and isModified compares the widgets with data. Both of these read the
 * fields set by updateForm, so it must run first. Per-organization-unit values go through a
 * SettingsItemComponent whose editor is LoginOrgUnitField, a composite of four sub-fields
 * addressed by position, and per-workstation values go through LoginWorkstationEditor.
 */
package si.quasara.blagajna.common.workstation.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.Arrays;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.EventListenerList;

import org.apache.log4j.Logger;

import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.common.I18n;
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

    private MgCheckBox useForeignOperators;
    private MgCheckBox userDatePeriodValidityResctrictionEnabledCheckBox;
    /**
     * Editors for the organization unit and workstation collections, each bound to the property
     * names passed with every setData, updateData and isModified call.
     */
    private SettingsItemComponent loginOrgUnitField;
    private SettingsItemComponent loginWorkstationField;

    public LoginSettingsForm() {
        super(I18n.i18n("LoginSettingsForm.Title", "Users, login, logout"));
    }

    /**
     * Creates fresh widgets on each call and fills them from data; the field references are
     * replaced, so updateData and isModified always see the widgets from the latest call.
     */
    @Override
    protected void updateForm() {
        useForeignOperators = new MgCheckBox(I18n.widgetI18n("LoginSettingsForm.UseUsersWithoutSlovenianTaxNumberForm", "It is possible to input non Slovenian Tax number for user"));
        useForeignOperators.setData(data.getGlobalSettings().isUseForeignOperators());
        add(I18n.widgetI18n("LoginSettingsForm.UseUsersWithoutSlovenianTaxNumberFormLabel", "Employees are foreigners:"), useForeignOperators, true);

        userDatePeriodValidityResctrictionEnabledCheckBox = new MgCheckBox(I18n.widgetI18n("LoginSettingsForm.UserDatePeriodRestrictionEnabledLong", "Can restrict user to date period"));
        userDatePeriodValidityResctrictionEnabledCheckBox.setData(data.getGlobalSettings().isUserDatePeriodRestrictionEnabled());
        // Shown only when the current user is hardcoded, but its value is still saved in
        // updateData and compared in isModified whatever its visibility.
        userDatePeriodValidityResctrictionEnabledCheckBox.setVisible(User.currentUser().isHardcoded());
        add(I18n.widgetI18n("LoginSettingsForm.UserDatePeriodRestrictionEnabled", " "), userDatePeriodValidityResctrictionEnabledCheckBox, true);

        loginOrgUnitField = new SettingsItemComponent() {
            @Override
            protected GuiField createGuiField(Entity i) {
                return new LoginOrgUnitField();
            }
        };
        // Property order matches the sub-field positions in LoginOrgUnitField: grid size 0,
        // clock-out 1, clocked-out users 2, tips calculator 3. The same four names are repeated in
        // updateData and isModified and must stay identical in all three places.
        loginOrgUnitField.setData(data.getOrganizationUnitSettings(), "quickLoginButtonGridSize", "clockOutDespiteOpenedOrdersAllowed", "showClockedOutUsersOnLogin", "simpleTipsCalculatorInUse");
        add(I18n.widgetI18n("LoginSettingsForm.LoginOrgUnitSettingsField", "Organizations: "), loginOrgUnitField, false);

        loginWorkstationField = new SettingsItemComponent() {
            @Override
            protected GuiField createGuiField(Entity i) {
                return new LoginWorkstationEditor();
            }
        };
        // The iButton switch is read from the GlobalSettings singleton, not from data, and picks
        // the property list. updateData and isModified repeat the same test, so all three calls
        // bind the same properties. With iButton off, iButtonRemovalAction is neither shown nor
        // written.
        boolean iButtonEnabled = GlobalSettings.getInstance().isIButtonEnabled();
        if (iButtonEnabled) {
            loginWorkstationField.setData(data.getWorkstations(), "iButtonRemovalAction", "showLockButton");
        } else {
            loginWorkstationField.setData(data.getWorkstations(), "showLockButton");
        }
        add(I18n.widgetI18n("LoginSettingsForm.LoginWorkstationEditor", "Workstations: "), loginWorkstationField, false);
    }

    /**
     * Writes every widget back to data. The three modified flags are set unconditionally, so
     * saving marks global, organization unit and workstation settings as changed even when
     * isModified would return false.
     */
    @Override
    protected void updateData() {
        data.getGlobalSettings().setUseForeignOperators(useForeignOperators.isSelected());

        loginOrgUnitField.updateData(data.getOrganizationUnitSettings(), "quickLoginButtonGridSize", "clockOutDespiteOpenedOrdersAllowed", "showClockedOutUsersOnLogin", "simpleTipsCalculatorInUse");

        boolean iButtonEnabled = GlobalSettings.getInstance().isIButtonEnabled();
        if (iButtonEnabled) {
            loginWorkstationField.updateData(data.getWorkstations(), "iButtonRemovalAction", "showLockButton");
        } else {
            loginWorkstationField.updateData(data.getWorkstations(), "showLockButton");
        }

        data.setGlobalSettingsModified(true);
        data.getGlobalSettings().setUserDatePeriodRestrictionEnabedEnabled(userDatePeriodValidityResctrictionEnabledCheckBox.isSelected());
        data.setOrganizationUnitSettingsModified(true);
        data.setGlobalSettingsModified(true);
        data.setWorkstationsModified(true);
    }

    /**
     * True if any widget differs from data. The workstation check runs first and the remaining
     * checks short-circuit from left to right.
     */
    @Override
    public boolean isModified() {
        boolean iButtonEnabled = GlobalSettings.getInstance().isIButtonEnabled();
        boolean isModified;
        if (iButtonEnabled) {
            isModified = loginWorkstationField.isModified(data.getWorkstations(), "iButtonRemovalAction", "showLockButton");
        } else {
            isModified = loginWorkstationField.isModified(data.getWorkstations(), "showLockButton");
        }
        return isModified || ObjectUtils.isDifferent(useForeignOperators.isSelected(), data.getGlobalSettings().isUseForeignOperators())
                || ObjectUtils.isDifferent(userDatePeriodValidityResctrictionEnabledCheckBox.isSelected(), data.getGlobalSettings().isUserDatePeriodRestrictionEnabled())
                || loginOrgUnitField.isModified(data.getOrganizationUnitSettings(), "quickLoginButtonGridSize", "clockOutDespiteOpenedOrdersAllowed", "showClockedOutUsersOnLogin", "simpleTipsCalculatorInUse");
    }

    /**
     * Edits the quick-login button grid as a Dimension, where the rows field maps to height and
     * the columns field to width.
     */
    private static class QuickLoginButtonField extends JPanel implements GuiField {

        private MgIntegerField quickLoginButtonRowsField;
        private MgIntegerField quickLoginButtonColsField;

        public QuickLoginButtonField() {
            super(new FlowLayout(FlowLayout.LEFT));

            MgLabel label = new MgLabel(I18n.widgetI18n("LoginSettingsForm.NumberQuickLoginButtons", "Number of quick login buttons: "));
            MgLabel labelX = new MgLabel(I18n.widgetI18n("LoginSettingsForm.Lines x", "rows"));
            MgLabel labelY = new MgLabel(I18n.widgetI18n("LoginSettingsForm.Lines y", "columns"));

            this.quickLoginButtonRowsField = new MgIntegerField();
            this.quickLoginButtonColsField = new MgIntegerField();

            add(label);
            add(this.quickLoginButtonRowsField);
            add(labelX);
            add(this.quickLoginButtonColsField);
            add(labelY);

            // One listener created for this panel is shared by both integer fields.
            ForwardingGuiFieldListener listener = new ForwardingGuiFieldListener(this);
            this.quickLoginButtonRowsField.addStateChangedListener(listener);
            this.quickLoginButtonColsField.addStateChangedListener(listener);
        }

        @Override
        public JComponent getFieldComponent() {
            return this;
        }

        /**
         * The UNDEFINED marker is passed through to both fields unchanged; any other value must be
         * a Dimension, or the cast fails.
         */
        @Override
        public void setData(Object data) {
            quickLoginButtonRowsField.setData(data == UNDEFINED ? UNDEFINED : ((Dimension) data).height);
            quickLoginButtonColsField.setData(data == UNDEFINED ? UNDEFINED : ((Dimension) data).width);
        }

        /**
         * Builds the Dimension as (columns, rows) and reads an empty field as 0. For example, 3
         * rows and 5 columns give width 5 and height 3, and an empty rows field gives height 0.
         */
        @Override
        public Object getData() {
            return new Dimension(
                    quickLoginButtonColsField.getData() == null ? 0 : (int) quickLoginButtonColsField.getData(),
                    quickLoginButtonRowsField.getData() == null ? 0 : (int) quickLoginButtonRowsField.getData()
            );
        }

        /**
         * Listeners are kept in the listenerList inherited from JComponent, which
         * getGuiFieldListeners exposes.
         */
        @Override
        public void addStateChangedListener(GuiFieldListener listener) {
            this.listenerList.add(GuiFieldListener.class, listener);
        }

        @Override
        public void removeStateChangedListener(GuiFieldListener listener) {
            this.listenerList.remove(GuiFieldListener.class, listener);
        }

        @Override
        public EventListenerList getGuiFieldListeners() {
            return this.listenerList;
        }
    }

    /**
     * Composite editor for the four per-organization-unit login values. setData and getData
     * delegate to PartialGuiFieldHelper with the component count, while setPartialData and
     * getPartialData reach a single sub-field by its index in components.
     */
    private static class LoginOrgUnitField extends JPartialGuiFieldsPanel implements PartialGuiField {

        private List<? extends GuiField> components;

        public LoginOrgUnitField() {
            this.setLayout(new BorderLayout());

            QuickLoginButtonField quickLoginButtonField = new QuickLoginButtonField();
            MgCheckBox allowClockOutDespiteOpenedOrdersCheckBox = new MgCheckBox(I18n.widgetI18n("LoginSettingsForm.LogoLabel", "Allow users to clock out despite opened orders"));
            MgCheckBox showClockedOutUsersOnLoginCheckBox = new MgCheckBox(I18n.widgetI18n("LoginSettingsForm.ShowClockedOutUsersOnLogin", "Show clocked-out users on login form"));
            MgCheckBox useSimpleTipsCalculatorCheckBox = new MgCheckBox(I18n.widgetI18n("LoginSettingsForm.UseSimpleTipsCalculatorCheckbox", "Use simple tips calculator"));

            // Each forwarding listener carries its sub-field's index, which must equal that
            // sub-field's position in components.
            quickLoginButtonField.addStateChangedListener(new ForwardingPartialGuiFieldListener(this, 0));
            allowClockOutDespiteOpenedOrdersCheckBox.addStateChangedListener(new ForwardingPartialGuiFieldListener(this, 1));
            showClockedOutUsersOnLoginCheckBox.addStateChangedListener(new ForwardingPartialGuiFieldListener(this, 2));
            useSimpleTipsCalculatorCheckBox.addStateChangedListener(new ForwardingPartialGuiFieldListener(this, 3));

            JPanel mainPanel = new JPanel();
            mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
            mainPanel.add(quickLoginButtonField);
            quickLoginButtonField.setAlignmentX(Component.LEFT_ALIGNMENT);
            mainPanel.add(allowClockOutDespiteOpenedOrdersCheckBox);
            allowClockOutDespiteOpenedOrdersCheckBox.setAlignmentX(Component.LEFT_ALIGNMENT);
            mainPanel.add(showClockedOutUsersOnLoginCheckBox);
            showClockedOutUsersOnLoginCheckBox.setAlignmentX(Component.LEFT_ALIGNMENT);
            // The tips checkbox is placed on screen only when the tips calculator module is
            // enabled. It still stays in components, so positions 0 to 3 and the count of four
            // hold either way.
            if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.TIPS_CALCULATOR)) {
                mainPanel.add(useSimpleTipsCalculatorCheckBox);
                useSimpleTipsCalculatorCheckBox.setAlignmentX(Component.LEFT_ALIGNMENT);
            }
            this.add(mainPanel, BorderLayout.PAGE_START);

            // This order defines the partial positions and matches the property names passed by
            // the enclosing form.
            components = Arrays.asList(quickLoginButtonField, allowClockOutDespiteOpenedOrdersCheckBox, showClockedOutUsersOnLoginCheckBox, useSimpleTipsCalculatorCheckBox);
        }

        @Override
        public void setData(Object data) {
            PartialGuiFieldHelper.setData(this, data, components.size());
        }

        /**
         * position must be 0 to 3; the list throws IndexOutOfBoundsException otherwise.
         */
        @Override
        public void setPartialData(Object data, int position) {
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
