/*
 * Moves keyboard focus between the buttons of a ComponentGrid with the arrow keys. The constructor
 * binds the four arrow keys on the given component, active while a descendant has focus; the
 * shared action finds the focused button's cell and calls handleFocusMovement, which walks that
 * way past empty, disabled or non-button cells. When the walk leaves the grid,
 * FocusMovementListeners on the component are told, and handleFocusMovementEntry lets focus come
 * back in from an edge.
 */
package si.quasara.common.gui;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

public class FocusMovementHelper {

	private final JComponent component;
	private final ComponentGrid componentGrid;

	public FocusMovementHelper(JComponent component, ComponentGrid componentGrid) {
		this.component = component;
		this.componentGrid = componentGrid;
		ActionListener action = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Component focusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
				// Focus on anything but a button in the grid makes the key do nothing here.
				Point p = focusOwner instanceof AbstractButton ? getCoordinates((AbstractButton) focusOwner) : null;
				if (p == null) {
					return;
				}

				handleFocusMovement(e.getActionCommand(), p.x, p.y);
			}
		};
		component.registerKeyboardAction(action, "Right", KeyStroke.getKeyStroke("pressed RIGHT"), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		component.registerKeyboardAction(action, "Left", KeyStroke.getKeyStroke("pressed LEFT"), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		component.registerKeyboardAction(action, "Up", KeyStroke.getKeyStroke("pressed UP"), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		component.registerKeyboardAction(action, "Down", KeyStroke.getKeyStroke("pressed DOWN"), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
	}

	/**
	 * Linear scan comparing by identity; null when the button is in no cell.
	 */
	public Point getCoordinates(AbstractButton button) {
		for (int row = 0; row < getRows(); row++) {
			for (int col = 0; col < getCols(); col++) {
				JComponent candidateButton = getButtonAt(col, row);
				if (candidateButton == button) {
					return new Point(col, row);
				}
			}
		}
		return null;
	}

	private boolean focusButtonAt(int col, int row) {
		JComponent button = getButtonAt(col, row);
		// Only enabled, focusable AbstractButtons qualify, so labels and empty cells are skipped.
		if (button != null && button.isFocusable() && button.isEnabled() && button instanceof AbstractButton) {
			button.requestFocusInWindow();
			return true;
		} else {
			return false;
		}
	}

	public void handleFocusMovement(String direction, int x, int y) {
		if ("Right".equals(direction)) {
			x++;
			for (; x < getCols(); x++) {
				if (focusButtonAt(x, y)) {
					return;
				}
			}
		} else if ("Left".equals(direction)) {
			x--;
			for (; x >= 0; x--) {
				if (focusButtonAt(x, y)) {
					return;
				}
			}
		} else if ("Up".equals(direction)) {
			y--;
			for (; y >= 0; y--) {
				if (focusButtonAt(x, y)) {
					return;
				}
			}
		} else if ("Down".equals(direction)) {
			y++;
			for (; y < getRows(); y++) {
				if (focusButtonAt(x, y)) {
					return;
				}
			}
		}
		// Reached only when the walk found nothing, so x or y is one past the edge: Right from
		// column 1 of 3 with column 2 disabled reports x = 3.
		fireFocusMovement(direction, x, y);
	}

	public void handleFocusMovementEntry(String direction, int x, int y) {
		if ("Right".equals(direction)) {
			// Starts one cell outside the edge so the first step lands on the edge cell; x = -1
			// makes Right try column 0 first.
			handleFocusMovement(direction, -1, y);
		} else if ("Left".equals(direction)) {
			handleFocusMovement(direction, getCols(), y);
		} else if ("Up".equals(direction)) {
			handleFocusMovement(direction, x, getRows());
		} else if ("Down".equals(direction)) {
			handleFocusMovement(direction, x, -1);
		}
	}

	private void fireFocusMovement(String direction, int x, int y) {
		for (FocusMovementListener listener : component.getListeners(FocusMovementListener.class)) {
			listener.focusMoved(direction, x, y);
		}
	}

	public int getCols() {
		return componentGrid.getCols();
	}

	public int getRows() {
		return componentGrid.getRows();
	}

	public JComponent getButtonAt(int col, int row) {
		return componentGrid.getComponentAt(col, row);
	}
}
