/*
 * A listener that is told when a row is dragged from one index to another.
 */
package si.quasara.common.gui.mgwidget;

import java.util.EventListener;

public interface RowDragListener extends EventListener {

  void rowDragged(int fromIndex, int toIndex);
}
