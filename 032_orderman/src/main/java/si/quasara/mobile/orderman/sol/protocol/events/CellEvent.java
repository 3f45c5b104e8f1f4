/*
 * Immutable holder for an interaction with one cell of a record. It carries the group, the record
 * object, the cell index, whether the second region was hit, the gesture and the x and y
 * coordinates. R lets the event carry whatever record type the caller uses.
 */
package si.quasara.mobile.orderman.sol.protocol.events;

import si.quasara.mobile.orderman.sol.protocol.types.Gesture;

/**
 * Does not extend HermesEvent, so it has no service id, command or address of its own.
 */
public class CellEvent<R> {

    private int group;
    private R record;
    private int cell;
    private boolean secondRegion;
    private Gesture gesture;
    private int x;
    private int y;

    public CellEvent(int group, R record, int cell, boolean secondRegion, Gesture gesture, int x, int y) {
        this.group = group;
        this.record = record;
        this.cell = cell;
        this.secondRegion = secondRegion;
        this.gesture = gesture;
        this.x = x;
        this.y = y;
    }

    public int getGroup() {
        return group;
    }

    public R getRecord() {
        return record;
    }

    public int getCell() {
        return cell;
    }

    public boolean isSecondRegion() {
        return secondRegion;
    }

    public Gesture getGesture() {
        return gesture;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
}
