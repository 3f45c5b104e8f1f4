package si.quasara.blagajna.common;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

public class FormClassDisplayer {

	/**
	 * Debugging aid: a mouse press with Ctrl held prints the simple class name of the nearest
	 * enclosing component from the si.quasara packages.
	 */
	static void initFormClassDisplayer() {
		Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener() {

			@Override
			public void eventDispatched(AWTEvent event) {
				// The cast holds because only MOUSE_EVENT_MASK events are requested below.
				MouseEvent e = (MouseEvent) event;
				if (e.getID() == MouseEvent.MOUSE_PRESSED && (e.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) > 0) {
					Component mgComponent = findQuasaraForm(e.getComponent());
					System.out.println("Form name = " + ((mgComponent == null) ? "" : mgComponent.getClass().getSimpleName()));
				}
			}

			private Component findQuasaraForm(Component component) {
				// Walks up the parent chain. If no matching ancestor exists it ends at null, and
				// an empty name is printed.
				while (!((component == null) || component.getClass().getName().startsWith("si.quasara"))) {
					component = component.getParent();
				}
				return component;
			}

		}, AWTEvent.MOUSE_EVENT_MASK);
	}

}
