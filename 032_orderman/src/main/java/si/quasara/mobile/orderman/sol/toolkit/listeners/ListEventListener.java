/*
 * Receives cell clicks, cell gestures and selection changes from a list whose items have type W.
 */
package si.quasara.mobile.orderman.sol.toolkit.listeners;

import si.quasara.mobile.orderman.sol.protocol.events.CellEvent;

public interface ListEventListener<W> extends HermesListener {
    void cellClick(CellEvent<W> event);

    void cellGesture(CellEvent<W> event);

    void selectionChanged(W oldSelection, W newSelection);
}
