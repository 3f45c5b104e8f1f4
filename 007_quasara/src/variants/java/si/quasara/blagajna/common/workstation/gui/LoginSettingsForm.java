/*
 * Builds and saves login and logout settings on three levels: one global checkbox, three
 * properties per organization unit edited through LoginOrgUnitField, and per-workstation
 * properties edited through LoginWorkstationEditor. updateForm, updateData and isModified each
 * read GlobalSettings.getInstance().isIButtonEnabled() and include iButtonRemovalAction only when
 * it is true. The three calls therefore name the same workstation properties only while that flag
 * stays unchanged between them. updateData marks global, organization unit and workstation
 * settings all as modified.
 */
package si.quasara.blagajna.common.workstation.gui;

import java.awt.BorderLayout;
import java.awt.Component;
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

/**
 * Login / logout settings form
 * 
 */
public class LoginSettingsForm extends SettingsPanel {

	public static final Logger LOG = Logger.getLogger(LoginSettingsForm.class);

	private MgCheckBox userDatePeriodValidityResctrictionEnabledCheckBox;
	private SettingsItemComponent loginOrgUnitField;
	private SettingsItemComponent loginWorkstationField;

	public LoginSettingsForm() {
		super(I18n.i18n("LoginSettingsForm.Title", "Login / logout settings"));

	}

	@Override
	protected void updateForm() {

		this.userDatePeriodValidityResctrictionEnabledCheckBox = new MgCheckBox(I18n.widgetI18n(
				"LoginSettingsForm.UserDatePeriodRestrictionEnabledLong", "Can restrict user to date period"));
		userDatePeriodValidityResctrictionEnabledCheckBox
				.setData(data.getGlobalSettings().isUserDatePeriodRestrictionEnabled());
		// Shown only to users for whom isHardcoded is true, yet always loaded, saved and compared,
		// so for other users it carries the stored value back unchanged.
		userDatePeriodValidityResctrictionEnabledCheckBox.setVisible(User.currentUser().isHardcoded());
		add(I18n.widgetI18n("LoginSettingsForm.UserDatePeriodRestrictionEnabled", " "),
				userDatePeriodValidityResctrictionEnabledCheckBox, true);

		loginOrgUnitField = new SettingsItemComponent() {
			@Override
			protected GuiField createGuiField(Entity obj) {
				return new LoginOrgUnitField();
			}
		};
		// The three property names are listed in the same order as the sub-fields in
		// LoginOrgUnitField.components; updateData and isModified repeat the same list.
		loginOrgUnitField.setData(((SettingsBundle) data).getOrganizationUnitSettings(), "quickLoginButtonGridSize",
				"clockOutDespiteOpenedOrdersAllowed", "showClockedOutUsersOnLogin");
		add(I18n.widgetI18n("LoginSettingsForm.LoginOrgUnitSettingsField", "Organizations: "), loginOrgUnitField,
				false);

		loginWorkstationField = new SettingsItemComponent() {
			@Override
			protected GuiField createGuiField(Entity obj) {
				return new LoginWorkstationEditor();
			}
		};

		// With iButton support on, the workstation editor also covers iButtonRemovalAction;
		// otherwise it edits only showLockButton.
		boolean iButtonEnabled = GlobalSettings.getInstance().isIButtonEnabled();
		if (iButtonEnabled) {
			loginWorkstationField.setData(((SettingsBundle) data).getWorkstations(), "iButtonRemovalAction",
					"showLockButton");
		} else {
			loginWorkstationField.setData(((SettingsBundle) data).getWorkstations(), "showLockButton");
		}
		add(I18n.widgetI18n("LoginSettingsForm.LoginWorkstationEditor", "Workstations: "), loginWorkstationField,
				false);

	}

	@Override
	protected void updateData() {

		// Org-unit and workstation values are written back before the global flag; the property
		// lists here must match those used in updateForm.
		loginOrgUnitField.updateData(((SettingsBundle) data).getOrganizationUnitSettings(),
				"quickLoginButtonGridSize", "clockOutDespiteOpenedOrdersAllowed", "showClockedOutUsersOnLogin");

		boolean iButtonEnabled = GlobalSettings.getInstance().isIButtonEnabled();
		if (iButtonEnabled) {
			loginWorkstationField.updateData(((SettingsBundle) data).getWorkstations(), "iButtonRemovalAction",
					"showLockButton");
		} else {
			loginWorkstationField.updateData(((SettingsBundle) data).getWorkstations(), "showLockButton");
		}

		data.getGlobalSettings()
				.setUserDatePeriodRestrictionEnabedEnabled(userDatePeriodValidityResctrictionEnabledCheckBox.isSelected());

		// All three flags are set on every save, regardless of what changed.
		data.setOrganizationUnitSettingsModified(true);
		data.setGlobalSettingsModified(true);
		data.setWorkstationsModified(true);

	}

	@Override
	public boolean isModified() {
		boolean iButtonEnabled = GlobalSettings.getInstance().isIButtonEnabled();
		boolean isModified;
		if (iButtonEnabled) {
			isModified = loginWorkstationField.isModified(((SettingsBundle) data).getWorkstations(),
					"iButtonRemovalAction", "showLockButton");
		} else {
			isModified = loginWorkstationField.isModified(((SettingsBundle) data).getWorkstations(), "showLockButton");
		}
		// A difference in any of the three parts marks the form modified; the checkbox is compared
		// with ObjectUtils.isDifferent against the stored global flag.
		return isModified
				|| ObjectUtils.isDifferent(userDatePeriodValidityResctrictionEnabledCheckBox.isSelected(),
						data.getGlobalSettings().isUserDatePeriodRestrictionEnabled())
				|| loginOrgUnitField.isModified(((SettingsBundle) data).getOrganizationUnitSettings(),
						"quickLoginButtonGridSize", "clockOutDespiteOpenedOrdersAllowed", "showClockedOutUsersOnLogin");

	}

	/**
	 * Login org unit specific form fields
	 * 
	 * with fields:
	 * 
	 * QuickLoginButtonField quickLoginButtonField
	 * MgCheckBox allowClockOutDespiteOpenedOrdersCheckBox
	 * MgCheckBox showClockedOutUsersOnLoginCheckBox
	 * 
	 *
	 */
	private static class LoginOrgUnitField extends JPartialGuiFieldsPanel implements PartialGuiField {

		/**
		 * Sub-fields in position order 0 to 2; setPartialData and getPartialData index into this
		 * list.
		 */
		private List<? extends GuiField> components;

		public LoginOrgUnitField() {

			setLayout(new BorderLayout());

			QuickLoginButtonField quickLoginButtonField = new QuickLoginButtonField();

			MgCheckBox allowClockOutDespiteOpenedOrdersCheckBox = new MgCheckBox(
					I18n.widgetI18n("LoginSettingsForm.LogoLabel", "Allow users to clock out despite opened orders"));

			MgCheckBox showClockedOutUsersOnLoginCheckBox = new MgCheckBox(I18n
					.widgetI18n("LoginSettingsForm.ShowClockedOutUsersOnLogin", "Show clocked-out users on login form"));

			// The positions 0, 1 and 2 given to the listeners match each sub-field's index in
			// components below.
			quickLoginButtonField.addStateChangedListener(new ForwardingPartialGuiFieldListener(this, 0));
			allowClockOutDespiteOpenedOrdersCheckBox.addStateChangedListener(new ForwardingPartialGuiFieldListener(this, 1));
			showClockedOutUsersOnLoginCheckBox.addStateChangedListener(new ForwardingPartialGuiFieldListener(this, 2));

			// Left alignment applies to the two checkboxes; the grid-size field lays out its parts
			// with a left FlowLayout.
			allowClockOutDespiteOpenedOrdersCheckBox.setAlignmentX(Component.LEFT_ALIGNMENT);
			showClockedOutUsersOnLoginCheckBox.setAlignmentX(Component.LEFT_ALIGNMENT);

			add(quickLoginButtonField, BorderLayout.PAGE_START);
			add(allowClockOutDespiteOpenedOrdersCheckBox, BorderLayout.CENTER);
			add(showClockedOutUsersOnLoginCheckBox, BorderLayout.PAGE_END);

			components = Arrays.asList(quickLoginButtonField, allowClockOutDespiteOpenedOrdersCheckBox,
					showClockedOutUsersOnLoginCheckBox);

		}

		@Override
		public void setData(Object data) {
			// Loading is delegated to PartialGuiFieldHelper with the sub-field count, which is 3
			// here and follows the size of components.
			PartialGuiFieldHelper.setData(this, data, components.size());
		}

		@Override
		public void setPartialData(Object data, int position) {
			// Position must be 0 to 2; any other index throws IndexOutOfBoundsException from the
			// list.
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

	/**
	 * Rows x columns grid size of the quick login buttons, edited as a Dimension.
	 */
	private static class QuickLoginButtonField extends JPanel implements GuiField {

		private MgIntegerField quickLoginButtonRowsField;
		private MgIntegerField quickLoginButtonColsField;

		public QuickLoginButtonField() {
			// Label, rows field, rows label, columns field and columns label are laid out left to
			// right.
			super(new FlowLayout(FlowLayout.LEFT));
			MgLabel label = new MgLabel(
					I18n.widgetI18n("LoginSettingsForm.NumberQuickLoginButtons", "Number of quick login buttons: "));
			MgLabel lableX = new MgLabel(I18n.widgetI18n("LoginSettingsForm.Lines x", "rows"));
			MgLabel lableY = new MgLabel(I18n.widgetI18n("LoginSettingsForm.Lines y", "columns"));
			quickLoginButtonRowsField = new MgIntegerField();
			quickLoginButtonColsField = new MgIntegerField();
			add(label);
			add(quickLoginButtonRowsField);
			add(lableX);
			add(quickLoginButtonColsField);
			add(lableY);
			// One listener instance is registered on both integer fields, so edits to rows or
			// columns reach the same handler.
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
			// UNDEFINED passes straight to both integer fields; otherwise rows come from height
			// and columns from width, e.g. Dimension(4, 3) shows 3 rows and 4 columns. Any other
			// non-Dimension value throws ClassCastException.
			quickLoginButtonRowsField.setData(data == UNDEFINED ? UNDEFINED : ((Dimension) data).height);
			quickLoginButtonColsField.setData(data == UNDEFINED ? UNDEFINED : ((Dimension) data).width);
		}

		@Override
		public Object getData() {
			// Rebuilt as Dimension(width = columns, height = rows), with an empty field read as 0;
			// e.g. rows 3 and columns empty give Dimension(0, 3).
			return new Dimension(
					quickLoginButtonColsField.getData() == null ? 0 : (Integer) quickLoginButtonColsField.getData(),
					quickLoginButtonRowsField.getData() == null ? 0 : (Integer) quickLoginButtonRowsField.getData());
		}

		@Override
		public void addStateChangedListener(GuiFieldListener listener) {
			// Listeners are kept in the listenerList that JComponent provides, keyed by
			// GuiFieldListener.class; getGuiFieldListeners returns that same list.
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

}
