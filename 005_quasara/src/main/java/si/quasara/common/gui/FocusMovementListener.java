package si.quasara.common.gui;

import java.util.EventListener;

/**
 * The reported column or row is the one just beyond the edge, e.g. -1 after moving up from row 0.
 */
public interface FocusMovementListener extends EventListener {

	/**
	 * Reported when focus is moved out of the grid, i.e. when no focusable button is found in the given direction.
	 * The rest of focus interchanges are handled internally.
	 *
	 * @param direction   direction of the movement: "Right", "Left", "Up" or "Down"
	 * @param fromCol     leaving column
	 * @param fromRow     leaving row
	 */
	void focusMoved(String direction, int fromCol, int fromRow);

}
