/*
 * A checkbox tree that mirrors any source TreeModel into its own tree of nodes, each carrying a
 * tri-state checkbox state. It reports or accepts the checked set as TreePaths of the source
 * model's objects. setModel copies the whole source tree once into MyTreeModelWithState and
 * derives each node's state bottom-up; afterwards an edit sets a node and its subtree, then
 * recomputes the ancestors. Paths come in through convertPathsToOurPaths and go out through
 * convertFromOurTreePath, matching user objects with equals. A shared renderer/editor class draws
 * the stored state and turns a click into a Boolean for valueForPathChanged.
 */
package si.quasara.common.gui.mgwidget;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Tree selector. It defines its own TreeModel: it wraps a source TreeModel.
 */
public class MgTreeSelector extends JTree {
    /**
     * Assigned only by setModel. The no-argument JTree constructor already installs its default
     * model through the overridden setModel, so this holds a wrapper from construction on.
     */
    private MyTreeModelWithState myTreeModelWithState;

    /**
     * Renderer and editor are separate instances, so each owns its own panel and checkbox.
     */
    public MgTreeSelector() {
        // set custom renderer and editor (tri-state checkbox is used)
        setCellRenderer(new TreeSelectorCellRenderer());
        setCellEditor(new TreeSelectorCellEditor());
    }

    /**
     * Returns the source object behind the highlighted row, which is JTree's own selection rather
     * than the checkboxes, or null when no row is highlighted.
     */
    public Object getSelectedTreeNode() {
        ObjectAndStateTreeNode node = (ObjectAndStateTreeNode) getLastSelectedPathComponent();
        return node == null ? null : node.getUserObject();
    }

    public Set<TreePath> getSelectedTreePaths() {
        // recursively check children of root
        Set<TreePath> selectedTreePaths = new HashSet<>();
        // The result lists only the highest fully checked paths: under a SELECTED node no child
        // paths are added. E.g. root DONT_CARE with child a SELECTED and child b NOT_SELECTED
        // gives {[root, a]}.
        buildSelectedTreePaths(selectedTreePaths, new TreePath(myTreeModelWithState.getRoot()));
        return selectedTreePaths;
    }

    /**
     * NOT_SELECTED nodes are skipped with their subtrees, because the model's state rules give a
     * NOT_SELECTED parent only NOT_SELECTED children.
     */
    private void buildSelectedTreePaths(Set<TreePath> selectedTreePaths, TreePath path) {
        ObjectAndStateTreeNode node = (ObjectAndStateTreeNode) path.getLastPathComponent();

        if (node.state == TriStateCheckBox.State.SELECTED) {
            // we are completely selected, add node to selectedTreePaths
            selectedTreePaths.add(convertFromOurTreePath(path));
        } else if (node.state == TriStateCheckBox.State.DONT_CARE) {
            // we are partially selected, ask children
            Enumeration e = node.children();
            while (e.hasMoreElements()) {
                ObjectAndStateTreeNode childNode = (ObjectAndStateTreeNode) e.nextElement();
                buildSelectedTreePaths(selectedTreePaths, path.pathByAddingChild(childNode));
            }
        }
    }

    /**
     * Unwraps each wrapper node into its user object, e.g. [ourRoot, ourA] becomes [root, a], so
     * callers see source-model objects only.
     */
    private TreePath convertFromOurTreePath(TreePath path) {
        Object[] pathElements = new Object[path.getPathCount()];
        for (int i = 0; i < path.getPathCount(); i++) {
            pathElements[i] = ((ObjectAndStateTreeNode) path.getPathComponent(i)).getUserObject();
        }
        return new TreePath(pathElements);
    }

    @Override
    public void setModel(TreeModel newModel) {
        // The source tree is copied node by node at this moment, with an empty initial selection,
        // so every checkbox starts NOT_SELECTED.
        myTreeModelWithState = new MyTreeModelWithState(this, newModel, null);
        super.setModel(myTreeModelWithState);
    }

    public void setSelectedTreePaths(Set<TreePath> selectedTreePaths) {
        // Replaces the whole checked set. All paths are converted before any checkbox changes, so
        // a conversion failure leaves the current states untouched.
        myTreeModelWithState.updateCheckboxes(convertPathsToOurPaths(selectedTreePaths));
    }

    /**
     * Each path must begin with an object equal to the source root, and each later element must
     * equal a child's user object. Otherwise a RuntimeException is thrown and the whole call is
     * aborted.
     */
    private Set<TreePath> convertPathsToOurPaths(Set<TreePath> paths) {
        Set<TreePath> set = new HashSet<>(paths.size());
        for (TreePath originalTreePath : paths) {
            // Ensure that root path elements are identical.
            Object srcRootNode = originalTreePath.getPathComponent(0);
            ObjectAndStateTreeNode ourRootNode = (ObjectAndStateTreeNode) getModel().getRoot();
            if (!srcRootNode.equals(ourRootNode.getUserObject())) {
                throw new RuntimeException("bla bla");
            } else {
                Object[] newPathElements = new Object[originalTreePath.getPathCount()];
                newPathElements[0] = ourRootNode;

                ObjectAndStateTreeNode ourNode = ourRootNode;
                for (int i = 1; i < originalTreePath.getPathCount(); i++) {
                    ourNode = findOurChildNode(originalTreePath.getPathComponent(i), ourNode);
                    if (ourNode == null) {
                        throw new RuntimeException("bla bla");
                    }
                    newPathElements[i] = ourNode;
                }
                set.add(new TreePath(newPathElements));
            }
        }
        return set;
    }

    /**
     * Linear scan of the wrapper's children; the first child whose user object equals the source
     * object wins, so equal siblings always map to the first one.
     */
    private ObjectAndStateTreeNode findOurChildNode(Object srcChildNode, ObjectAndStateTreeNode ourNode) {
        for (int childIndex = 0; childIndex < getModel().getChildCount(ourNode); childIndex++) {
            ObjectAndStateTreeNode node = (ObjectAndStateTreeNode) getModel().getChild(ourNode, childIndex);
            if (node.getUserObject().equals(srcChildNode)) {
                return node;
            }
        }
        return null;
    }

    /**
     * The Boolean is unboxed, so null throws a NullPointerException. The editable flag also
     * decides, in the renderer, whether checkboxes are enabled.
     */
    public void setTreeEditable(Boolean editable) {
        setEditable(editable);
    }

    /**
     * DefaultMutableTreeNode extended with additional state information, similar to TriStateCheckBox states.
     */
    private static class ObjectAndStateTreeNode extends DefaultMutableTreeNode {
        // specified with additional state information: not selected/selected/don't care
        private TriStateCheckBox.State state;

        /**
         * The state stays null until the model builder assigns one.
         */
        public ObjectAndStateTreeNode(Object userObject) {
            this(userObject, null);
        }

        public ObjectAndStateTreeNode(Object userObject, TriStateCheckBox.State state) {
            super(userObject);

            this.state = state;
        }

        @Override
        public String toString() {
            // Gives text such as "a (SELECTED)"; the renderer draws the user object itself, not
            // this string.
            return getUserObject() + " (" + state + ")";
        }
    }

    /**
     * Default tree model that maintains additional state (tri-state) information for all tree nodes.
     */
    private static class MyTreeModelWithState extends DefaultTreeModel {
        /**
         * Used only to turn wrapper paths back into source paths when the source model is
         * notified.
         */
        private MgTreeSelector treeSelector;
        private TreeModel sourceModel;

        public MyTreeModelWithState(MgTreeSelector treeSelector, TreeModel sourceModel, Set<TreePath> selectedTreePaths) {
            // The whole wrapper tree is built before DefaultTreeModel receives its root; a null
            // selection set is replaced with an empty one.
            super(getDefaultMutableTreeNode(new TreePath(sourceModel.getRoot()), sourceModel, selectedTreePaths != null ? selectedTreePaths : new HashSet<TreePath>()));
            this.sourceModel = sourceModel;
            this.treeSelector = treeSelector;
        }

        /**
         * Recursively copies the source subtree and derives its state. If the path or any ancestor
         * is in the selected set, the whole subtree is SELECTED. Otherwise the state follows the
         * children: all SELECTED gives SELECTED, any SELECTED or DONT_CARE gives DONT_CARE, and
         * none gives NOT_SELECTED. E.g. children SELECTED and NOT_SELECTED make the parent
         * DONT_CARE.
         */
        private static ObjectAndStateTreeNode getDefaultMutableTreeNode(TreePath path, TreeModel sourceModel, Set<TreePath> selectedTreePaths) {
            ObjectAndStateTreeNode treeNode = new ObjectAndStateTreeNode(path.getLastPathComponent());
            // Selection is inherited, so a node below a listed path counts as selected even when
            // it is not listed itself.
            Set<TreePath> myAndParentPaths = getAllParentPaths(path);

            if (containsAnyPath(myAndParentPaths, selectedTreePaths)) {
                // we're selected, our children too
                treeNode.state = TriStateCheckBox.State.SELECTED;

                // build our children
                List<TreePath> childPaths = getAllChildPaths(sourceModel, path);
                for (TreePath childPath : childPaths) {
                    treeNode.add(getDefaultMutableTreeNode(childPath, sourceModel, selectedTreePaths));
                }
            } else {
                // check our children
                List<TreePath> childPaths = getAllChildPaths(sourceModel, path);

                boolean anyChildSelected = false;
                // Starting at false for an empty child list makes an unlisted leaf NOT_SELECTED
                // rather than SELECTED.
                boolean allChildrenSelected = !childPaths.isEmpty();
                for (TreePath childPath : childPaths) {
                    ObjectAndStateTreeNode childTreeNode = getDefaultMutableTreeNode(childPath, sourceModel, selectedTreePaths);
                    treeNode.add(childTreeNode);

                    if (childTreeNode.state == TriStateCheckBox.State.SELECTED) {
                        // this child is fully selected
                        anyChildSelected = true;
                    } else if (childTreeNode.state == TriStateCheckBox.State.DONT_CARE) {
                        // if any child is partially selected, we have to set our state to DONT_CARE
                        anyChildSelected = true;
                        allChildrenSelected = false;
                    } else /* NOT_SELECTED */ {
                        allChildrenSelected = false;
                    }
                }

                // set our selected state
                if (allChildrenSelected) {
                    // all children are selected, for sure. select ourselves!
                    treeNode.state = TriStateCheckBox.State.SELECTED;
                } else if (anyChildSelected) {
                    // some children are selected and some are not. set us as DONT_CARE.
                    treeNode.state = TriStateCheckBox.State.DONT_CARE;
                } else /* no children are selected */ {
                    treeNode.state = TriStateCheckBox.State.NOT_SELECTED;
                }
            }
            return treeNode;
        }

        /**
         * Returns the path plus every prefix up to the root, e.g. [r, a, b] gives {[r, a, b], [r,
         * a], [r]}.
         */
        private static Set<TreePath> getAllParentPaths(TreePath path) {
            Set<TreePath> myAndParentPaths = new HashSet<>();

            myAndParentPaths.add(path);
            while ((path = path.getParentPath()) != null) {
                myAndParentPaths.add(path);
            }
            return myAndParentPaths;
        }

        private static List<TreePath> getAllChildPaths(TreeModel sourceModel, TreePath path) {
            List<TreePath> childPaths = new ArrayList<>();
            Object parentNode = path.getLastPathComponent();
            for (int i = 0; i < sourceModel.getChildCount(parentNode); i++) {
                Object childNode = sourceModel.getChild(parentNode, i);
                TreePath childPath = path.pathByAddingChild(childNode);
                childPaths.add(childPath);
            }
            return childPaths;
        }

        /**
         * Pairwise check with TreePath.equals, which compares path elements in order; stops at the
         * first shared path.
         */
        private static boolean containsAnyPath(Set<TreePath> needlePaths, Set<TreePath> haystackPaths) {
            for (TreePath haystackPath : haystackPaths) {
                for (TreePath needlePath : needlePaths) {
                    if (needlePath.equals(haystackPath)) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * The value comes from TreeSelectorCellEditor.getCellEditorValue, so it is a Boolean. Our
         * states are updated first, then a source model that is not a DefaultTreeModel gets the
         * same value on the translated path (a DefaultTreeModel would store it as the user object).
         */
        @Override
        public void valueForPathChanged(TreePath path, Object newValue) {
            // we only allow user to change boolean checkboxes
            Boolean isNodeSelected = (Boolean) newValue;

            // change node and its descendant states
            setTreePathSelected(path, isNodeSelected);

            // notify our source model
            if (!(sourceModel instanceof DefaultTreeModel)) {
                // The source model receives the same Boolean but a path of source objects instead
                // of wrapper nodes.
                sourceModel.valueForPathChanged(treeSelector.convertFromOurTreePath(path), newValue);
            }
        }

        /**
         * Expects paths of wrapper nodes. Each checked path also recomputes its ancestors; because
         * only true is applied after the reset, a later path never unchecks an earlier one.
         */
        public void updateCheckboxes(Set<TreePath> selectedTreePaths) {
            // reset checkbox state to NOT_SELECTED to all nodes
            setTreePathSelected(new TreePath(getRoot()), false);

            // select the given set of nodes (update state)
            for (TreePath treePath : selectedTreePaths) {
                setTreePathSelected(treePath, true);
            }
        }

        /**
         * The subtree goes first, because each ancestor's state is derived from its children's
         * already updated states.
         */
        private void setTreePathSelected(TreePath path, boolean selected) {
            // set all children and me
            setStateOnAllChildrenAndMe(path, selected ? TriStateCheckBox.State.SELECTED : TriStateCheckBox.State.NOT_SELECTED);

            // update all ancestors (based on their children)
            updateStateOnAncestors(path.getParentPath());
        }

        /**
         * preorderEnumeration includes the node itself; nodeChanged is fired per node so every
         * affected row repaints.
         */
        private void setStateOnAllChildrenAndMe(TreePath path, TriStateCheckBox.State state) {
            ObjectAndStateTreeNode treeNode = (ObjectAndStateTreeNode) path.getLastPathComponent();
            for (Enumeration e = treeNode.preorderEnumeration(); e.hasMoreElements();) {
                ObjectAndStateTreeNode descendantNode = (ObjectAndStateTreeNode) e.nextElement();
                descendantNode.state = state;

                // notify visual model
                nodeChanged(descendantNode);
            }
        }

        /**
         * Recomputes one ancestor from its direct children and climbs only while the state
         * actually changes; an unchanged state means the nodes above see the same children as
         * before.
         */
        private void updateStateOnAncestors(TreePath path) {
            if (path != null) {
                ObjectAndStateTreeNode treeNode = (ObjectAndStateTreeNode) path.getLastPathComponent();

                boolean anyChildSelected = false;
                boolean allChildrenSelected = treeNode.getChildCount() > 0;

                for (Enumeration e = treeNode.children(); e.hasMoreElements();) {
                    ObjectAndStateTreeNode childTreeNode = (ObjectAndStateTreeNode) e.nextElement();
                    if (childTreeNode.state == TriStateCheckBox.State.SELECTED) {
                        // this child is fully selected
                        anyChildSelected = true;
                    } else if (childTreeNode.state == TriStateCheckBox.State.DONT_CARE) {
                        // if any child is partially selected, we have to set our state to DONT_CARE
                        anyChildSelected = true;
                        allChildrenSelected = false;
                    } else /* NOT_SELECTED */ {
                        allChildrenSelected = false;
                    }
                }

                // set our selected state
                TriStateCheckBox.State newState;
                if (allChildrenSelected) {
                    // all children are selected, for sure. select ourselves!
                    newState = TriStateCheckBox.State.SELECTED;
                } else if (anyChildSelected) {
                    // some children are selected and some are not. set us as DONT_CARE.
                    newState = TriStateCheckBox.State.DONT_CARE;
                } else /* no children are selected */ {
                    newState = TriStateCheckBox.State.NOT_SELECTED;
                }

                if (newState != treeNode.state) {
                    treeNode.state = newState;
                    // notify visual model
                    nodeChanged(treeNode);

                    // update our ancestors
                    updateStateOnAncestors(path.getParentPath());
                }
            }
        }
    }

    /**
     * Reuses the renderer's panel and checkbox. A click changes the box's state, and the listener
     * ends editing, so JTree reads getCellEditorValue and passes the Boolean to the model's
     * valueForPathChanged.
     */
    public static class TreeSelectorCellEditor extends TreeSelectorCellRenderer implements TreeCellEditor {
        public TreeSelectorCellEditor() {
            triStateCheckBox.addStateChangeListener(new StateChangeListener() {
                @Override
                public void stateChanged(StateChangeEvent e) {
                    TriStateCheckBox checkBox = (TriStateCheckBox) e.getSource();

                    if (handleStateChange) {
                        // A click on a partly checked box is turned into SELECTED; as the
                        // renderer's note says, setState fires another change, which then arrives
                        // as SELECTED and stops editing.
                        if (checkBox.getState() == TriStateCheckBox.State.DONT_CARE) {
                            checkBox.setState(TriStateCheckBox.State.SELECTED);
                        } else {
                            // listenerList is the one inherited from JComponent; the editors'
                            // listeners are told that editing stopped so the new value is
                            // committed.
                            CellEditorListener[] listeners = listenerList.getListeners(CellEditorListener.class);
                            for (CellEditorListener cellEditorListener : listeners) {
                                cellEditorListener.editingStopped(new ChangeEvent(TreeSelectorCellEditor.this));
                            }
                        }
                    }
                }
            });
        }

        @Override
        public Object getCellEditorValue() {
            // Only SELECTED maps to true; any other state unchecks the node and its subtree.
            return triStateCheckBox.getState() == TriStateCheckBox.State.SELECTED;
        }

        @Override
        public boolean isCellEditable(EventObject anEvent) {
            // Any event may start editing, but JTree itself edits only after setEditable(true),
            // and the renderer disables the box otherwise.
            return true;
        }

        @Override
        public boolean shouldSelectCell(EventObject anEvent) {
            return true;
        }

        @Override
        public boolean stopCellEditing() {
            // Always agrees to stop; the value is committed through the state change listener, not
            // here.
            return true;
        }

        @Override
        public void cancelCellEditing() {
        }

        @Override
        public void addCellEditorListener(CellEditorListener l) {
            listenerList.add(CellEditorListener.class, l);
        }

        @Override
        public void removeCellEditorListener(CellEditorListener l) {
            listenerList.remove(CellEditorListener.class, l);
        }

        @Override
        public Component getTreeCellEditorComponent(JTree tree, Object value, boolean isSelected, boolean expanded, boolean leaf, int row) {
            // Edits with the same panel used for drawing, rendered as focused.
            return getTreeCellRendererComponent(tree, value, isSelected, expanded, leaf, row, true);
        }
    }

    /**
     * One panel and one checkbox serve every row, reset for each row before it is drawn.
     */
    public static class TreeSelectorCellRenderer extends DefaultTreeCellRenderer {
        protected JPanel panel;

        protected TriStateCheckBox triStateCheckBox = new TriStateCheckBox();
        /**
         * Lets the editor's listener ignore state events caused by loading a row's stored state.
         */
        protected boolean handleStateChange = true;
        private JLabel label;

        public TreeSelectorCellRenderer() {
            // don't show any icon
            setOpenIcon(null);
            setClosedIcon(null);
            setLeafIcon(null);

            panel = new JPanel(new BorderLayout());
            panel.add(triStateCheckBox, BorderLayout.WEST);
        }

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            ObjectAndStateTreeNode treeNode = (ObjectAndStateTreeNode) value;

            // setState triggers a state change event, which must not be handled here
            handleStateChange = false;
            triStateCheckBox.setState(treeNode.state);
            handleStateChange = true;

            // checkbox is enabled only when the tree is editable
            triStateCheckBox.setEnabled(tree.isEditable());

            // render label
            label = (JLabel) super.getTreeCellRendererComponent(tree, treeNode.getUserObject(), sel, expanded, leaf, row, hasFocus);
            panel.add(label, BorderLayout.CENTER);
            return panel;
        }

        public TriStateCheckBox getTriStateCheckBox() {
            return triStateCheckBox;
        }

        /**
         * Returns the label from the latest render call, or null before the first one.
         */
        public JLabel getLabel() {
            return label;
        }
    }

    public void addActionListener(ActionListener actionListener) {
        // Stored in the component's listener list under ActionListener.class.
        listenerList.add(ActionListener.class, actionListener);
    }

    public void removeActionListener(ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }
}
