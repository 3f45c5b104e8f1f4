/*
 * Shows and clears a wait cursor on the window, popup menu and internal frame that enclose a
 * component. Passing true records each container whose cursor was changed as a client property on
 * the component. Passing false reads those properties back, restores the default cursor and clears
 * them, so both calls must pass the same component. The Component overload ignores anything that
 * is not a JComponent.
 */
package si.quasara.common.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import si.quasara.common.util.ReflectionUtils;

public class BusyCursorUtils {

	private static final Cursor DEFAULT_CURSOR = new Cursor(Cursor.DEFAULT_CURSOR);
	private static final Cursor WAIT_CURSOR = new Cursor(Cursor.WAIT_CURSOR);

	public static void setBusy(Component component, boolean busy) {
		if (component instanceof JComponent) {
			setBusy((JComponent) component, busy);
		}
	}

	public static void setBusy(JComponent component, boolean busy) {
		Window window;
		if (busy) {
			JPopupMenu popupMenu = (JPopupMenu) SwingUtilities.getAncestorOfClass(JPopupMenu.class, component);
			Container topLevelAncenstor;
			if (popupMenu == null) {
				topLevelAncenstor = component.getTopLevelAncestor();
			} else {
				// Inside a popup menu, the owning window is read through reflection from the
				// popup's field named "frame" instead of from getTopLevelAncestor.
				topLevelAncenstor = (Container) ReflectionUtils.getFieldValue(popupMenu, "frame");
				popupMenu.setCursor(WAIT_CURSOR);
				component.putClientProperty("BusyCursorPopupMenu", popupMenu);
			}
			// If no Window is found, no window cursor is set and nothing is recorded for it.
			if (topLevelAncenstor instanceof Window) {
				window = (Window) topLevelAncenstor;
				window.setCursor(WAIT_CURSOR);
				component.putClientProperty("BusyCursorWindow", window);
			}

			//also mark the enclosing internal frame, if any
			Container internalFrame = SwingUtilities.getAncestorOfClass(JInternalFrame.class, component);
			if (internalFrame != null) {
				internalFrame.setCursor(WAIT_CURSOR);
				component.putClientProperty("BusyCursorInternalFrame", internalFrame);
			}
		} else {
			// Only containers recorded by an earlier busy call are restored, so calling with false
			// on its own changes nothing.
			window = (Window) component.getClientProperty("BusyCursorWindow");
			if (window != null) {
				component.putClientProperty("BusyCursorWindow", null);
				window.setCursor(DEFAULT_CURSOR);
			}

			Container internalFrame = (Container) component.getClientProperty("BusyCursorInternalFrame");
			if (internalFrame != null) {
				component.putClientProperty("BusyCursorInternalFrame", null);
				internalFrame.setCursor(DEFAULT_CURSOR);
			}

			JPopupMenu popupMenu = (JPopupMenu) component.getClientProperty("BusyCursorPopupMenu");
			if (popupMenu != null) {
				component.putClientProperty("BusyCursorPopupMenu", null);
				popupMenu.setCursor(DEFAULT_CURSOR);
			}
		}
	}
}
