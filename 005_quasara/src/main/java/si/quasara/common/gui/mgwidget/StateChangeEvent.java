/*
 * An AWT event that carries the new state of a TriStateCheckBox to its listeners.
 */
package si.quasara.common.gui.mgwidget;

import java.awt.AWTEvent;
import java.awt.Event;

public class StateChangeEvent extends AWTEvent {

  private TriStateCheckBox.State newState;

  /**
   * Builds the event from an old-style Event, taking its source and id from that event.
   */
  public StateChangeEvent(Event event, TriStateCheckBox.State newState) {
    super(event);
    this.newState = newState;
  }

  public StateChangeEvent(Object source, int id, TriStateCheckBox.State newState) {
    super(source, id);
    this.newState = newState;
  }

  public TriStateCheckBox.State getNewState() {
    return newState;
  }
}
