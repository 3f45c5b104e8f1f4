/*
 * Lets the arrow keys move focus across a grid of AWT components, wrapping around at the ends of
 * each row and column. The public call builds one listener that adds itself to every component in
 * the grid, so the components hold the only references to it. On a key press the listener finds
 * the source component's position by identity, then steps in the arrow's direction until it
 * reaches a component that is enabled and focusable, requests focus there and consumes the event.
 */
package si.quasara.common.util;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

public class FocusUtils {

	public static void decorateWithCursorFocusTraversal(Component[][] componentGrid) {
		new CursorFocusTraversalListener(componentGrid);
	}

	private static class CursorFocusTraversalListener extends KeyAdapter {

		/**
		 * Indexed as [y][x]; rows may have different lengths.
		 */
		private Component[][] componentGrid;

		public CursorFocusTraversalListener(Component[][] componentGrid) {
			super();
			this.componentGrid = componentGrid;
			for (Component[] componentRow : componentGrid) {
				for (Component component : componentRow) {
					component.addKeyListener(this);
				}
			}
		}

		@Override
		public void keyPressed(KeyEvent e) {
			// Events from components outside the grid, and all keys other than the four arrows,
			// pass through unconsumed.
			Point coordinates = getCoordinates(e.getComponent());
			if (coordinates != null) {
				int x = coordinates.x;
				int y = coordinates.y;
				if (e.getKeyCode() == KeyEvent.VK_RIGHT) {
					do {
						x++;
					} while (!tryFocusing(x, y));
					e.consume();
					return;
				} else if (e.getKeyCode() == KeyEvent.VK_LEFT) {
					do {
						x--;
					} while (!tryFocusing(x, y));
					e.consume();
					return;
				} else if (e.getKeyCode() == KeyEvent.VK_UP) {
					do {
						y--;
					} while (!tryFocusing(x, y));
					e.consume();
					return;
				} else if (e.getKeyCode() == KeyEvent.VK_DOWN) {
					do {
						y++;
					} while (!tryFocusing(x, y));
					e.consume();
					return;
				}
			}
		}

		/** Returns if component at coordinates is focusable and has focus been set to it. */
		private boolean tryFocusing(int x, int y) {
			// Each step moves by one, so a single wrap is enough: with 3 rows, y = -1 becomes 2
			// and y = 3 becomes 0.
			if (y < 0) {
				y = componentGrid.length + y;
			} else if (y >= componentGrid.length) {
				y = y % componentGrid.length;
			}
			Component[] componentRow = componentGrid[y];
			if (x < 0) {
				// x wraps against the length of the target row, so moving into a shorter row of 2
				// turns x = 3 into 1.
				x = componentRow.length + x;
			} else if (x >= componentRow.length) {
				x = x % componentRow.length;
			}
			Component component = componentRow[x];
			if (component.isEnabled() && component.isFocusable()) {
				component.requestFocusInWindow();
				return true;
			} else {
				return false;
			}
		}

		private Point getCoordinates(Component component) {
			for (int y = 0; y < componentGrid.length; y++) {
				Component[] componentRow = componentGrid[y];
				for (int x = 0; x < componentRow.length; x++) {
					Component gridComponent = componentRow[x];
					if (gridComponent == component) {
						return new Point(x, y);
					}
				}
			}
			return null;
		}
	}
}
