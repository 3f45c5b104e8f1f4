/*
 * Base for Swing tree models that keeps the listener registry and turns change notices into
 * TreeModelEvents, while subclasses answer the TreeModel query methods. Listeners are added and
 * removed through listenerList. Each fire method builds an event and delivers it to the array of
 * listeners registered at the time of the call. fireTreeNodeInserted asks the subclass's
 * getIndexOfChild for the child's position, so the child must already be in the tree.
 * fireTreeNodeRemoved takes the index from the caller instead.
 */
package si.quasara.common.gui;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public abstract class AbstractTreeModel implements TreeModel {

  protected EventListenerList listenerList = new EventListenerList();

  @Override
  public void addTreeModelListener(TreeModelListener l) {
    listenerList.add(TreeModelListener.class, l);
  }

  @Override
  public void removeTreeModelListener(TreeModelListener l) {
    listenerList.remove(TreeModelListener.class, l);
  }

  /**
   * Notify all listeners that have registered interest for
   * notification on this event type.
   *
   * @see javax.swing.event.EventListenerList
   */
  public void fireTreeStructureChanged(TreePath rootPathOfChange) {
    // Guaranteed to return a non-null array
    TreeModelListener[] listeners = listenerList.getListeners(
        TreeModelListener.class);

    for (TreeModelListener listener : listeners) {
      // A fresh event is built for each listener here, whereas the other fire methods share one
      // event among all listeners.
      listener.treeStructureChanged(new TreeModelEvent(this, rootPathOfChange));
    }
  }

  public void fireTreeNodeInserted(TreePath insertedTreePath) {
    // The path must have at least two components: for a root-only path getParentPath returns null
    // and the next line would fail.
    TreePath parentPath = insertedTreePath.getParentPath();
    Object parentNode = parentPath.getLastPathComponent();
    Object childNode = insertedTreePath.getLastPathComponent();
    // The index is looked up now, so it reports the child's current position under the parent.
    TreeModelEvent e = new TreeModelEvent(this, parentPath, new int[]{
        getIndexOfChild(parentNode, childNode)}, new Object[]{childNode});
    TreeModelListener[] listeners = listenerList.getListeners(
        TreeModelListener.class);
    for (TreeModelListener listener : listeners) {
      listener.treeNodesInserted(e);
    }
  }

  /**
   * The index is supplied by the caller rather than looked up, so it must be the position the
   * child held under the parent before removal.
   */
  public void fireTreeNodeRemoved(TreePath removedTreePath, int indexOfRemovedChild) {
    TreePath parentPath = removedTreePath.getParentPath();
    Object childNode = removedTreePath.getLastPathComponent();
    TreeModelEvent e = new TreeModelEvent(this, parentPath, new int[]{indexOfRemovedChild}, new Object[]{childNode});
    TreeModelListener[] listeners = listenerList.getListeners(TreeModelListener.class);
    for (TreeModelListener listener : listeners) {
      listener.treeNodesRemoved(e);
    }
  }

  public void fireTreeNodeChanged(TreePath updatedTreePath) {
    // The event carries only the path, with no child indices or children.
    TreeModelEvent e = new TreeModelEvent(this, updatedTreePath);
    TreeModelListener[] listeners = listenerList.getListeners(TreeModelListener.class);
    for (TreeModelListener listener : listeners) {
      listener.treeNodesChanged(e);
    }
  }

}
