package si.quasara.blagajna.common.workstation.gui.settingseditors;

import javax.swing.JComponent;
import javax.swing.event.EventListenerList;

import si.quasara.blagajna.common.workstation.gui.GuiFieldListener;

/**
 * A settings widget that shows a value through setData, returns it through getData and notifies
 * listeners about user changes.
 */
public interface GuiField {

    /**
     * This is a sentinel compared by identity. As a fresh Object it equals nothing but itself.
     */
    public static final Object UNDEFINED = new Object();

    /**
     * Returns the component that can be used as a GUI widget
     *
     * @return a {@link JComponent}, wrapped Swing component class that can be used on the GUI directly, like
     * {@link javax.swing.JCheckBox}
     */
    public JComponent getFieldComponent();

    /**
     * Set the data to be displayed by the gui widget
     */
    public void setData(Object data);

    /**
     * Gets the data presented by the gui widget
     */
    public Object getData();

    /**
     * Sets the visibility of the component. Does same thing as {@link JComponent#setVisible(boolean)}
     *
     * @param visible true if the component needs to be rendered
     */
    public void setVisible(boolean visible);

    /**
     * Adds the listener which will be invoked when the user invokes some "change" action on the widget.
     */
    public void addStateChangedListener(GuiFieldListener listener);

    /**
     * Removes the listener from the list.
     */
    public void removeStateChangedListener(GuiFieldListener l);

    /**
     * Returns the list that holds the listeners registered through addStateChangedListener.
     */
    public EventListenerList getGuiFieldListeners();
}
