package si.quasara.common.gui.mgwidget;

import java.awt.event.ActionListener;
import java.util.EventListener;

/**
 * Implement on components that fire an ActionEvent.
 */
public interface ActionComponent
{
    /**
     * getListeners has the same signature as JComponent's, so JComponent subclasses already
     * satisfy it.
     */
    public void addActionListener(ActionListener listener);
    public void removeActionListener(ActionListener listener);



    /**
     * Returns the registered listeners of the given type.
     */
    public <T extends EventListener> T[] getListeners(Class<T> listenerType);
}
