/*
 * Records which internal frames were opened from which owning internal frame, in one shared
 * instance. The map key is the JInternalFrame that encloses the owner component. registerDialog
 * and unregisterDialog maintain the lists, and getChildren returns only the children that are
 * currently visible. abortIfFrameOwnsOtherFrames blocks an action on a frame that still has open
 * children. It selects each child, and recursively each child's own children, then throws
 * AbortActionException.
 */
package si.quasara.common.gui;

import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JInternalFrame;

import si.quasara.common.AbortActionException;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;

public class DialogTracker {

	private static DialogTracker instance = new DialogTracker();

	/**
	 * Lists are only emptied by unregisterDialog and never removed from the map.
	 */
	private Map<JInternalFrame, List<JInternalFrame>> map = new HashMap<>();

	public static DialogTracker getInstance() {
		return instance;
	}

	public static void abortIfFrameOwnsOtherFrames(JComponent component) {
		List<JInternalFrame> ownedFrames = getInstance().getChildren(component);
		if (!ownedFrames.isEmpty()) {
			for (JInternalFrame ownedFrame : ownedFrames) {
				moveOwnedFrameToFront(ownedFrame);
			}
			throw new AbortActionException();
		}
	}

	private static void moveOwnedFrameToFront(JInternalFrame frame) {
		try {
			// A veto is ignored, and the descendants are still brought forward after the parent,
			// so the deepest descendant ends up selected last.
			frame.setSelected(true);
		} catch (PropertyVetoException ex) {
			//ignore
		}
		List<JInternalFrame> ownedFrames = getInstance().getChildren(frame);
		for (JInternalFrame ownedFrame : ownedFrames) {
			moveOwnedFrameToFront(ownedFrame);
		}
	}

	public void registerDialog(JComponent ownerComponent, JInternalFrame childFrame) {
		getEditableChildrenList(ownerComponent, true).add(childFrame);
	}

	public void unregisterDialog(JComponent ownerComponent, JInternalFrame childFrame) {
		getEditableChildrenList(ownerComponent, true).remove(childFrame);
	}

	public List<JInternalFrame> getChildren(JComponent ownerComponent) {
		List<JInternalFrame> list = getEditableChildrenList(ownerComponent, false);
		List<JInternalFrame> visibleList = new ArrayList<>();
		for (JInternalFrame frame : list) {
			if (frame.isVisible()) {
				visibleList.add(frame);
			}
		}
		return Collections.unmodifiableList(visibleList);
	}

	/**
	 * Reads pass false, so looking up an owner that has no entry returns a throwaway empty list
	 * without adding it to the map.
	 */
	private List<JInternalFrame> getEditableChildrenList(JComponent ownerComponent, boolean storeNewListIfNeeded) {
		JInternalFrame ownerFrame = MgWidgetUtils.getAncestorOfClass(JInternalFrame.class, ownerComponent);
		List<JInternalFrame> list = map.get(ownerFrame);
		if (list == null) {
			list = new ArrayList<>();
			if (storeNewListIfNeeded) {
				map.put(ownerFrame, list);
			}
		}
		return list;
	}

}
