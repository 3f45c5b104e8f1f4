/*
 * Builds a Swing checkbox tree of privileges, starting at Privilege.APPLICATION and recursing
 * through getChildPrivileges. Each node records two things: whether one of the user's roles grants
 * the privilege (half-selected) and whether the user holds it directly (selected). Checkbox edits
 * arrive through valueForPathChanged. Checking a node also checks every node on its path from the
 * root. Unchecking touches only that node, and when a selected leaf lies below it, the shared
 * listener is asked first.
 */
package si.quasara.blagajna.user.gui.user;

import java.util.HashSet;
import java.util.Set;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.data.Role;
import si.quasara.blagajna.user.gui.PrivilegeTreeNode;
import si.quasara.blagajna.user.gui.UncheckWithDescendantSelectedListener;

public class UserPrivilegeTreeModel extends DefaultTreeModel {

    /**
     * Asked by valueForPathChanged whether a node may be unchecked while a selected leaf lies
     * somewhere under it.
     */
    UncheckWithDescendantSelectedListener uwdsl;

    public UserPrivilegeTreeModel(UncheckWithDescendantSelectedListener uwdsl) {
        // empty roles and privileges - so we don't get null pointer exception
        this(uwdsl, new HashSet<Role>(), new HashSet<Privilege>());
    }

    public UserPrivilegeTreeModel(UncheckWithDescendantSelectedListener uwdsl, Set<Role> roles, Set<Privilege> privileges) {
        // The whole tree is built before the superclass receives its root, which is why the
        // builder methods are static.
        super(createTreeNode(Privilege.APPLICATION, roles, privileges));
        this.uwdsl = uwdsl;
    }

    private static PrivilegeTreeNode createTreeNode(Privilege privilege, Set<Role> roles, Set<Privilege> privileges) {
        // Role-granted and direct flags are computed independently, so a node can be both
        // half-selected and selected; recursion depth follows the privilege hierarchy.
        UserPrivilegeTreeNode node = new UserPrivilegeTreeNode(privilege, hasPrivilegeThroughRole(roles, privilege), privileges.contains(privilege));
        for (Privilege childPrivilege : privilege.getChildPrivileges()) {
            node.add(createTreeNode(childPrivilege, roles, privileges));
        }
        return node;
    }

    private static boolean hasPrivilegeThroughRole(Set<Role> roles, Privilege privilege) {
        for (Role role : roles) {
            if (role.getPrivileges().contains(privilege)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void valueForPathChanged(TreePath path, Object newValue) {
        // The new value must be a non-null Boolean, since it is unboxed in the check below.
        Boolean selected = (Boolean) newValue;
        int pathCount = path.getPathCount();
        if (!selected) {
            PrivilegeTreeNode treeNode = (PrivilegeTreeNode) path.getPathComponent(pathCount-1);
            TreeNode selectedDescendant = findSelectedDescendant(treeNode);
            // findSelectedDescendant returns treeNode itself only when treeNode is a selected
            // leaf, so unchecking a leaf never asks the listener.
            if (selectedDescendant != null && selectedDescendant != treeNode && !uwdsl.uncheckOK()) {
                    // descendant is selected, so uncheck is not ok - also user doesn't want to uncheck
                    return;
            }
        }

        // Example with path APPLICATION > A > A1: checking A1 runs i from 0 to 2 and checks all
        // three nodes; unchecking A (pathCount 2) runs only i = 1, so A1 keeps its own state.
        // nodeChanged tells the view to repaint each touched node.
        for (int i = selected ? 0 : pathCount-1; i < pathCount; i++) {
            PrivilegeTreeNode treeNode = (PrivilegeTreeNode) path.getPathComponent(i);
            treeNode.setSelected(selected);
            nodeChanged(treeNode);
        }
    }

    /**
     * Finds the node itself if it is a selected leaf, otherwise its first selected leaf descendant.
     */
    private static TreeNode findSelectedDescendant(TreeNode node) {
        if (node.isLeaf()) {
            return ((PrivilegeTreeNode) node).isSelected() ? node : null;
        }
        for (int i=0; i<node.getChildCount(); i++) {
            TreeNode selectedNode = findSelectedDescendant(node.getChildAt(i));
            if (selectedNode != null) {
                return selectedNode;
            }
        }
        return null;
    }


    public static class UserPrivilegeTreeNode extends PrivilegeTreeNode {

        private boolean isHalfSelected;

        public UserPrivilegeTreeNode(Privilege privilege, boolean halfSelected, boolean selected) {
            super(privilege, selected);
            this.isHalfSelected = halfSelected;
        }

        public boolean isHalfSelected() {
            return isHalfSelected;
        }

    }
}
