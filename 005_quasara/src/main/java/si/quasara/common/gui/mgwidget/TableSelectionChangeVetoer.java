/*
 * Declares a listener method that answers whether selection may change.
 */
package si.quasara.common.gui.mgwidget;

import java.util.EventListener;

public interface TableSelectionChangeVetoer extends EventListener {

  boolean canChangeSelection();
}
