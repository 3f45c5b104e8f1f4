/*
 * Lays out an "unlimited" radio button, a "limited to" radio button and a subclass-supplied value
 * component in one horizontal row. A button group lets only one option be selected. The value
 * component is enabled only while "unlimited" is not selected. Bound-property, required, entered
 * and state-listener handling go only to the unlimited radio button. Subclasses must call
 * setValueComponent in their constructor and implement value access and editability.
 */
package si.quasara.common.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.LayoutFocusTraversalPolicy;
import javax.swing.event.EventListenerList;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.gui.GuiFieldListener;
import si.quasara.common.gui.mgwidget.BoundComponent;
import si.quasara.common.gui.mgwidget.MgRadioButton;
import si.quasara.common.gui.mgwidget.Resettable;
import si.quasara.common.gui.widget.MgInputField;
import si.quasara.common.i18n.WidgetI18n;

/**
 * Input field with two options - unlimited and limited
 *
 * @param <T> type of value on field
 */
public abstract class JLimitField<T> extends JPanel implements BoundComponent, Resettable {
    /**
     * The gap, in pixels, inserted by each horizontal strut between the radio buttons and the
     * value component.
     */
    private static final int SPACE_BETWEEN_FIELDS = 5;

    private MgRadioButton unlimitedDurationRadioButton;
    private MgRadioButton limitedDurationRadioButton;
    private JComponent valueComponent;

    public JLimitField() {
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

        // The second argument is the default label text used with the given i18n key.
        unlimitedDurationRadioButton = new MgRadioButton(I18n.widgetI18n("JLimitField.UnlimitedLabel", "unlimited"));
        limitedDurationRadioButton = new MgRadioButton(I18n.widgetI18n("JLimitField.LimitedLabel", "limited to"));
        // The group keeps the two options mutually exclusive. Right after construction neither is
        // selected, so isLimited returns false until setLimited or a click selects one.
        ButtonGroup buttonGroup = new ButtonGroup();
        buttonGroup.add(unlimitedDurationRadioButton);
        buttonGroup.add(limitedDurationRadioButton);

        add(unlimitedDurationRadioButton);
        // A strut is also added after the second radio button, so the value component appended
        // later by setValueComponent is spaced the same way.
        add(Box.createHorizontalStrut(SPACE_BETWEEN_FIELDS));
        add(limitedDurationRadioButton);
        add(Box.createHorizontalStrut(SPACE_BETWEEN_FIELDS));

        // The listener reads valueComponent, so setValueComponent must run before either radio
        // button can change state. Selecting "unlimited" disables the value component, and
        // deselecting it (by choosing "limited to") re-enables it.
        unlimitedDurationRadioButton.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                valueComponent.setEnabled(e.getStateChange() != ItemEvent.SELECTED);
            }
        });
    }

    /**
     * The component is appended after the last strut, making it the rightmost child. Calling this
     * more than once adds another component, and only the newest is then enabled, disabled and
     * given error state.
     */
    protected void setValueComponent(JComponent component) {
        valueComponent = component;
        add(valueComponent);
    }

    /**
     * Mark if field is limited to set value.
     *
     * @param limited if true, field will be marked as limited
     */
    protected void setLimited(boolean limited) {
        // Selecting one button deselects the other through the group, which fires the item
        // listener and updates the enabled state of the value component.
        if (limited) {
            limitedDurationRadioButton.setSelected(true);
        } else {
            unlimitedDurationRadioButton.setSelected(true);
        }
    }

    /**
     * Returns information if field is limited or not.
     *
     * @return true if field is limited
     */
    protected boolean isLimited() {
        return limitedDurationRadioButton.isSelected();
    }

    /**
     * Returns set value.
     *
     * @return set value
     */
    public abstract T getValue();

    /**
     * Set given value.
     *
     * @param value value to set
     */
    public abstract void setValue(T value);

    @Override
    public abstract void reset();

    /**
     * Binding, required state and the entered flag are all stored on the unlimited radio button
     * alone, so the pair shares one binding.
     */
    @Override
    public String getBoundProperty() {
        return unlimitedDurationRadioButton.getBoundProperty();
    }

    public void setBoundProperty(String boundProperty) {
        unlimitedDurationRadioButton.setBoundProperty(boundProperty);
    }

    public boolean isRequired() {
        return unlimitedDurationRadioButton.isRequired();
    }

    public void setRequired(boolean required) {
        unlimitedDurationRadioButton.setRequired(required);
    }

    public boolean isEntered() {
        return unlimitedDurationRadioButton.isEntered();
    }

    public void setUnlimitedLabel(WidgetI18n widgetI18n) {
        unlimitedDurationRadioButton.setWidgetI18n(widgetI18n);
    }

    public void setLimitedLabel(WidgetI18n widgetI18n) {
        limitedDurationRadioButton.setWidgetI18n(widgetI18n);
    }

    /**
     * Error highlighting goes to both radio buttons. The value component gets it only if it is an
     * MgInputField. Otherwise its appearance is left unchanged.
     */
    public void setShowingError(boolean showingError) {
        unlimitedDurationRadioButton.setShowingError(showingError);
        limitedDurationRadioButton.setShowingError(showingError);
        if (valueComponent instanceof MgInputField) {
            MgInputField mgInputField = (MgInputField) valueComponent;
            mgInputField.setShowingError(showingError);
        }
    }

    public void addActionListener(ActionListener actionListener) {
        // Action listeners are kept in the listener list inherited from JComponent.
        listenerList.add(ActionListener.class, actionListener);
    }

    public void removeActionListener(ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }

    /**
     * Returns information if field is editable or not.
     *
     * @return true if field is editable
     */
    public abstract boolean isEditable();

    /**
     * Mark if field is editable or not.
     *
     * @param editable if true, field will be editable
     */
    public abstract void setEditable(boolean editable);

    /**
     * Only the unlimited radio button gets the listener here. Subclasses that want edits to the
     * value component reported must also register the listener on it, as JIntegerLimitField does.
     */
    protected void addStateChangedListener(GuiFieldListener listener) {
        unlimitedDurationRadioButton.addStateChangedListener(listener);
    }

    protected void removeStateChangedListener(GuiFieldListener listener) {
        unlimitedDurationRadioButton.removeStateChangedListener(listener);
    }

    public EventListenerList getGuiFieldListeners() {
        return unlimitedDurationRadioButton.getGuiFieldListeners();
    }

    private class MyFocusTraversalPolicy extends LayoutFocusTraversalPolicy {
        @Override
        public Component getDefaultComponent(Container aContainer) {
            return unlimitedDurationRadioButton.isEnabled() ? unlimitedDurationRadioButton : null;
        }

        @Override
        public Component getFirstComponent(Container aContainer) {
            return unlimitedDurationRadioButton;
        }

        @Override
        public Component getLastComponent(Container aContainer) {
            return valueComponent.isEnabled() ?
                    super.getLastComponent(valueComponent) : limitedDurationRadioButton;
        }

        @Override
        public Component getComponentAfter(Container aContainer, Component aComponent) {
            if (aComponent == limitedDurationRadioButton && valueComponent.isEnabled()) {
                return super.getFirstComponent(valueComponent);
            }
            return super.getComponentAfter(aContainer, aComponent);
        }

        @Override
        public Component getComponentBefore(Container aContainer, Component aComponent) {
            if (aComponent == super.getFirstComponent(valueComponent)) {
                return limitedDurationRadioButton;
            }
            return super.getComponentBefore(aContainer, aComponent);
        }
    }
}
