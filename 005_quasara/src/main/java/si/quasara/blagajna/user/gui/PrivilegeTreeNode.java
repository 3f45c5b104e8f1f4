package si.quasara.blagajna.user.gui;

import javax.swing.tree.DefaultMutableTreeNode;

import si.quasara.blagajna.user.data.Privilege;

/**
 * Tree node holding one privilege and whether it is checked.
 */
public class PrivilegeTreeNode extends DefaultMutableTreeNode {

    private boolean selected;

    public PrivilegeTreeNode(Privilege privilege, boolean selected) {
        super(privilege);
        this.selected = selected;
    }

    public Privilege getPrivilege() {
        return (Privilege) getUserObject();
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * A privilege hidden in this installation hides its node's checkbox and text.
     */
    public boolean isVisible() {
        return getPrivilege().isVisible();
    }
}
