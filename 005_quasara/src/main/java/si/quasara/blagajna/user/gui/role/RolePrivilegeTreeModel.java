/*
 * Tree model of the privilege hierarchy below APPLICATION. Each node is checked when the given
 * role holds that privilege. Edits arrive through valueForPathChanged. Checking a node also checks
 * every ancestor on its path. Unchecking changes only that node, after asking the listener when a
 * descendant is still checked.
 */
package si.quasara.blagajna.user.gui.role;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.data.Role;
import si.quasara.blagajna.user.gui.PrivilegeTreeNode;
import si.quasara.blagajna.user.gui.UncheckWithDescendantSelectedListener;

public class RolePrivilegeTreeModel extends DefaultTreeModel {

    /**
     * Consulted only when a node is being unchecked.
     */
    UncheckWithDescendantSelectedListener uwdsl;

    public RolePrivilegeTreeModel(UncheckWithDescendantSelectedListener uwdsl) {
        this(uwdsl, null);
    }

    public RolePrivilegeTreeModel(UncheckWithDescendantSelectedListener uwdsl, Role role) {
        super(createTreeNode(Privilege.APPLICATION, role));
        this.uwdsl = uwdsl;
    }

    private static PrivilegeTreeNode createTreeNode(Privilege privilege, Role role) {
        // Built recursively from getChildPrivileges. A null role leaves every node unchecked.
        PrivilegeTreeNode node = new PrivilegeTreeNode(privilege, role == null ? false : role.getPrivileges().contains(privilege));
        for (Privilege childPrivilege : privilege.getChildPrivileges()) {
            node.add(createTreeNode(childPrivilege, role));
        }
        return node;
    }

    @Override
    public void valueForPathChanged(TreePath path, Object newValue) {
        Boolean selected = (Boolean) newValue;
        int pathCount = path.getPathCount();
        if (!selected) {
            PrivilegeTreeNode treeNode = (PrivilegeTreeNode) path.getPathComponent(pathCount - 1);
            TreeNode selectedDescendant = findSelectedDescendant(treeNode);
            // findSelectedDescendant returns the node itself for a checked leaf, so that case is
            // excluded and no question is asked.
            if (selectedDescendant != null && selectedDescendant != treeNode) {
                if (!uwdsl.uncheckOK()) {
                    return;
                }
            }
        }
        // For the path APPLICATION>A>B, checking B starts at index 0 and checks all three nodes.
        // Unchecking B starts at index 2 and changes B alone, leaving its descendants checked.
        for (int i = selected ? 0 : pathCount - 1; i < pathCount; i++) { // select parent, unselect child
            PrivilegeTreeNode treeNode = (PrivilegeTreeNode) path.getPathComponent(i);
            treeNode.setSelected(selected);
            // Fires a change event so the tree repaints the node.
            nodeChanged(treeNode);
        }
    }

    /**
     * Depth-first search that returns the first checked leaf, or null if there is none. Inner
     * nodes' own states are not looked at.
     */
    private static TreeNode findSelectedDescendant(TreeNode node) {
        if (node.isLeaf()) {
            return ((PrivilegeTreeNode) node).isSelected() ? node : null;
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            TreeNode selectedNode = findSelectedDescendant(node.getChildAt(i));
            if (selectedNode != null) {
                return selectedNode;
            }
        }
        return null;
    }
}
