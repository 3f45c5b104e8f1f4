package si.quasara.common.gui.ui;

import java.awt.Component;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;

import javax.swing.JPopupMenu;

public class MgPopupMenu extends JPopupMenu {

	/**
	 * Milliseconds after a hide during which a new show request is dropped.
	 */
	private static final long THRESHOLD = 30;
	
	private long lastHideTimestamp;

	private Component listenedInvoker;

	private HierarchyListener invokerHierarchyListener;

	@Override
	public void setVisible(boolean visible) {
		// ignore a show request that comes right after the popup was hidden, so the popup does not reopen
		
		if (visible) {
			if (wasJustHidden()) {
				return;
			}
		} else {
			lastHideTimestamp = System.currentTimeMillis();
		}

		super.setVisible(visible);
	}

	private boolean wasJustHidden() {
		// Hidden at t=1000: a show at t=1029 is ignored, a show at t=1030 goes through.
		return lastHideTimestamp + THRESHOLD > System.currentTimeMillis();
	}

	@Override
	public void show(final Component invoker, int x, int y) {
		// Hides this MgPopupMenu as soon as the parent of the invoker changes
		if (invoker != null) {
			// Each show replaces the previous listener with a new one, which removes itself on the
			// first parent change of the invoker.
			if (invokerHierarchyListener != null) {
				listenedInvoker.removeHierarchyListener(invokerHierarchyListener);
			}
			listenedInvoker = invoker;
			invokerHierarchyListener = new HierarchyListener() {

				@Override
				public void hierarchyChanged(HierarchyEvent e) {
					if ((e.getChangeFlags() & HierarchyEvent.PARENT_CHANGED) != 0) {
						setVisible(false);
						invoker.removeHierarchyListener(this);
					}
				}
			};
			invoker.addHierarchyListener(invokerHierarchyListener);
		}
		
		super.show(invoker, x, y);
	}

}
