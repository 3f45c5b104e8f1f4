/*
 * A component whose state can be set back with a single call.
 */
package si.quasara.common.gui.mgwidget;

public interface Resettable {

  void reset();
}
