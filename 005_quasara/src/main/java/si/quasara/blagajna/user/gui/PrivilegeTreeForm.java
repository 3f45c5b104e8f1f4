package si.quasara.blagajna.user.gui;

import java.awt.BorderLayout;
import java.util.Set;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;

import si.quasara.blagajna.user.data.Privilege;

/**
 * Panel with an editable tree of privileges. Subclasses set the model, renderer and editor.
 */
public class PrivilegeTreeForm extends JPanel {

    protected final JTree privilegeTree;

    public PrivilegeTreeForm() {
        super(new BorderLayout());
        privilegeTree = new JTree();
        privilegeTree.setEditable(true);
        privilegeTree.setRootVisible(true);
        add(new JScrollPane(privilegeTree), BorderLayout.CENTER);
    }

    /**
     * Adds the privilege of every checked node under node, node included, to selectedPrivileges.
     */
    protected void updatePrivileges(Set<Privilege> selectedPrivileges, PrivilegeTreeNode node) {
        if (node.isSelected()) {
            selectedPrivileges.add(node.getPrivilege());
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            updatePrivileges(selectedPrivileges, (PrivilegeTreeNode) node.getChildAt(i));
        }
    }
}
