/*
 * Base panel for editors that split one setting into several numbered sub-fields. Listeners for
 * the whole value and listeners for single positions are kept in one EventListenerList, keyed by
 * listener class. Subclasses supply the sub-fields and the get/set logic, and the panel itself
 * serves as the field component.
 */
package si.quasara.blagajna.common.workstation.gui.settingseditors;

import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.EventListenerList;

import si.quasara.blagajna.common.workstation.gui.ForwardingPartialGuiFieldListener;
import si.quasara.blagajna.common.workstation.gui.GuiFieldListener;
import si.quasara.blagajna.common.workstation.gui.PartialGuiFieldListener;

public abstract class JPartialGuiFieldsPanel extends JPanel implements PartialGuiField {
  /**
   * This private field of the same name hides JComponent's listenerList, so both kinds of listener
   * are stored here.
   */
  private EventListenerList listenerList = new EventListenerList();

  @Override
  public void addStateChangedListener(GuiFieldListener listener) {
    listenerList.add(GuiFieldListener.class, listener);
  }

  @Override
  public void removeStateChangedListener(GuiFieldListener listener) {
    listenerList.remove(GuiFieldListener.class, listener);
  }

  @Override
  public void addPartialStateChangedListener(PartialGuiFieldListener listener) {
    listenerList.add(PartialGuiFieldListener.class, listener);
  }

  @Override
  public void removePartialStateChangedListener(PartialGuiFieldListener listener) {
    listenerList.remove(PartialGuiFieldListener.class, listener);
  }

  @Override
  public EventListenerList getGuiFieldListeners() {
    return listenerList;
  }

  @Override
  public JComponent getFieldComponent() {
    return this;
  }

  /**
   * Each component's index in the list becomes its position, so the list order must match
   * getPartialData and setPartialData.
   */
  protected void addForwardingListeners(List<? extends GuiField> components) {
    for (int i = 0; i < components.size(); i++) {
      GuiField component = components.get(i);
      component.addStateChangedListener(new ForwardingPartialGuiFieldListener(this, i));
    }
  }
}
