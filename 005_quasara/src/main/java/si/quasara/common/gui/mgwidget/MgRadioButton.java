/*
 * A radio button that can serve as a settings-editor GuiField, a bound form component, a
 * resettable control and a saveable per-user setting. Every selection change passes through the
 * item listener, which clears the undefined state and notifies GuiFieldListeners. Action events
 * reach listeners only after PrivilegeUtils.obtainPrivilege succeeds. The selected state is stored
 * in InternalUserProperties under the component name or, if there is none, under its i18n string.
 * Reset and isEntered both measure against selectedDefault.
 */
package si.quasara.common.gui.mgwidget;

import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComponent;
import javax.swing.JRadioButton;
import javax.swing.event.EventListenerList;

import si.quasara.blagajna.common.SaveableComponent;
import si.quasara.blagajna.common.workstation.gui.GuiFieldListener;
import si.quasara.blagajna.common.workstation.gui.settingseditors.GuiField;
import si.quasara.blagajna.user.data.InternalUserProperties;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.gui.PrivilegeUtils;
import si.quasara.common.gui.ActionCommandLog;
import si.quasara.common.gui.widget.MgInputFieldSupport;
import si.quasara.common.i18n.WidgetI18n;
import si.quasara.common.util.ObjectUtils;

public class MgRadioButton extends JRadioButton implements Resettable, BoundComponent, GuiField, SaveableComponent {
    private MgInputFieldSupport inputFieldSupport = new MgInputFieldSupport(this);
    private Privilege privilege;
    /**
     * This is true after setData received UNDEFINED and until the next selection change. While it
     * is true, getData reports UNDEFINED instead of the selection.
     */
    private boolean undefined;
    /**
     * The baseline used by reset and isEntered. It is set through setSelectedDefault, which also
     * selects accordingly.
     */
    private boolean selectedDefault;
    private String boundProperty;


    public MgRadioButton() {
        this((String) null);
    }

    public MgRadioButton(WidgetI18n widgetI18n) {
        this(widgetI18n == null ? null : widgetI18n.getTextDefaultValue());
        setWidgetI18n(widgetI18n);
    }

    public MgRadioButton(String text) {
        // Null text falls back to the label "MgRadioButton", which also happens for a null
        // WidgetI18n.
        super(text == null ? "MgRadioButton" : text);
        addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                // The listener also runs for programmatic changes from setData, reset and
                // loadState, so those notify GuiFieldListeners too.
                undefined = false;
                fireGuiFieldStateChange();
            }

        });
        addActionListener(ActionCommandLog.ACTION_LISTENER);
    }

    public void setSelectedDefault(boolean selectedDefault) {
        this.selectedDefault = selectedDefault;
        setSelected(selectedDefault);
    }

    public boolean isSelectedDefault() {
        return selectedDefault;
    }

    public boolean isEntered() {
        // For example, with a default of false and the button selected, this returns true.
        return isSelected() != selectedDefault;
    }

    public void reset() {
        setSelected(selectedDefault);
    }


    /**
     * @return the i18n
     */
    public String getZz_i18n() {
        WidgetI18n widgetI18n = getWidgetI18n();
        return widgetI18n == null ? null : widgetI18n.toZZI18n();
    }


    public void setZz_i18n(String zz_i18n) {
        setWidgetI18n(MgWidgetUtils.getWidgetI18n(zz_i18n));
    }

    public void setWidgetI18n(WidgetI18n widgetI18n) {
        MgWidgetUtils.setWidgetI18n(this, widgetI18n);
        MgWidgetUtils.i18nComponent(this);
    }

    public WidgetI18n getWidgetI18n() {
        return MgWidgetUtils.getWidgetI18n(this);
    }


    public Privilege getPrivilege() {
        return privilege;
    }


    public void setPrivilege(Privilege privilege) {
        this.privilege = privilege;
        MgWidgetUtils.updatePrivilegedComponent(this, privilege);
    }

    @Override
    protected void fireActionPerformed(ActionEvent event) {
        if (PrivilegeUtils.obtainPrivilege(this, privilege)) {
            super.fireActionPerformed(event); // poskrbi tudi za staro log-iranjeakcije
        }
    }

    @Override
    public void addNotify() {
        super.addNotify();
        MgWidgetUtils.i18nComponent(this);
    }


    public String getBoundProperty() {
        return boundProperty;
    }

    public void setBoundProperty(String boundProperty) {
        this.boundProperty = boundProperty;
    }

    public boolean isRequired() {
        return inputFieldSupport.isRequired();
    }

    public void setRequired(boolean required) {
        inputFieldSupport.setRequired(required);
    }

    public boolean isShowingError() {
        return inputFieldSupport.isShowingError();
    }

    public void setShowingError(boolean showingError) {
        inputFieldSupport.setShowingError(showingError);
    }


    public JComponent getFieldComponent() {
        return this;
    }


    public void setData(Object data) {
        // The flag is set first. If the button is already selected and setData(TRUE) causes no
        // item event, undefined is still cleared here. While undefined, getData returns UNDEFINED,
        // which differs from any Boolean, so setSelected is called. Non-UNDEFINED data must be a
        // Boolean.
        undefined = data == UNDEFINED;
        if (data != UNDEFINED && ObjectUtils.isDifferent(getData(), data)) {
            setSelected((Boolean) data);
        }
    }


    public Object getData() {
        return undefined ? UNDEFINED : isSelected();
    }


    public void addStateChangedListener(GuiFieldListener listener) {
        listenerList.add(GuiFieldListener.class, listener);
    }


    public void removeStateChangedListener(GuiFieldListener listener) {
        listenerList.remove(GuiFieldListener.class, listener);
    }


    public EventListenerList getGuiFieldListeners() {
        return listenerList;
    }

    public void fireGuiFieldStateChange() {
        // Guaranteed to return a non-null array
        Object[] listeners = listenerList.getListenerList();
        // Process the listeners last to first, notifying
        // those that are interested in this event
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == GuiFieldListener.class) {
                GuiFieldListener guiFieldListener = (GuiFieldListener) listeners[i + 1];
                guiFieldListener.stateChanged(this);
            }
        }
    }


    @Override
    public void setVisible(boolean visible) {
        boolean oldValue = isVisible();
        super.setVisible(visible);
        // firePropertyChange with booleans sends nothing when the old and new values are equal.
        firePropertyChange("visible", oldValue, visible);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // This runs after the superclass call so the labels see the new enabled state.
        MgWidgetUtils.enableOrDisableLabels(this);
    }


    public void saveState(InternalUserProperties properties) {
        // Without a storage key, nothing is saved or loaded.
        if (getStorageKey() != null) {
            properties.setProperty(getStorageKey(), isSelected());
        }
    }


    public void loadState(InternalUserProperties properties) {
        if (getStorageKey() != null) {
            Boolean selected = properties.getBooleanProperty(getStorageKey());
            // A missing property leaves the current selection unchanged.
            if (selected != null) {
                setSelected(selected);
            }
        }
    }


    private String getStorageKey() {
        // When both the name and the i18n string are null, the key is null.
        return getName() == null ? getZz_i18n() : getName();
    }


}
