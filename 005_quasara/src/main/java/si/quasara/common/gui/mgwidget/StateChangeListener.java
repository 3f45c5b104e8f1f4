/*
 * Receives an event each time a TriStateCheckBox changes state.
 */
package si.quasara.common.gui.mgwidget;

import java.util.EventListener;

public interface StateChangeListener extends EventListener {

  void stateChanged(StateChangeEvent evt);
}
