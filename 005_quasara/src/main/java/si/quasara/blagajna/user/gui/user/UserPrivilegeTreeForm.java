/*
 * Shows a user's privileges as a tree of tri-state check boxes and reads the choices back. Each
 * model is a UserPrivilegeTreeModel built from roles and privileges. Every model gets a listener
 * that asks for confirmation before a privilege is unchecked while a descendant is still checked.
 * One renderer panel and check box are reused for every row; the editor reuses the same drawing
 * and ends an edit as soon as its box changes. updateData and isModified both pass a set and the
 * tree root to updatePrivileges to gather the checked privileges.
 */
package si.quasara.blagajna.user.gui.user;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellEditor;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.data.Role;
import si.quasara.blagajna.user.data.User;
import si.quasara.blagajna.user.gui.PrivilegeTreeForm;
import si.quasara.blagajna.user.gui.PrivilegeTreeNode;
import si.quasara.blagajna.user.gui.UncheckWithDescendantSelectedListener;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.gui.mgwidget.StateChangeEvent;
import si.quasara.common.gui.mgwidget.StateChangeListener;
import si.quasara.common.gui.mgwidget.TriStateCheckBox;

public class UserPrivilegeTreeForm extends PrivilegeTreeForm {

    /**
     * Shared by every model this form builds; returns true only when the user answers Yes, and
     * false for any other answer.
     */
    UncheckWithDescendantSelectedListener uwdsl = new UncheckWithDescendantSelectedListener() {
        public boolean uncheckOK() {
            MgOptionPaneAnswer option = MgOptionPane.showConfirmDialog(
                    UserPrivilegeTreeForm.this,
                    I18n.i18n(
                            "UserPrivilegeTreeModel.UnselecteNode.Message", // zz_i18n
                            "At least one descendant privilege is still selected, "
                                    + "are you sure you want to unselect this privilege?"

                    ),
                    I18n.i18n(
                            "UserPrivilegeTreeModel.UnselecteNode.Title", // zz_i18n
                            "Unselect confirmation"
                    ),
                    MgOptionPane.OptionType.YES_NO_OPTION);
            return option == MgOptionPaneAnswer.YES;
        }
    };

    /**
     * Privileges from the last updateForm(User) call, reused when only the roles change; null
     * until that call is made.
     */
    Set<Privilege> privileges;


    public UserPrivilegeTreeForm() {
        super();
        privilegeTree.setModel(new UserPrivilegeTreeModel(uwdsl));
        privilegeTree.setCellRenderer(new MyCellRenderer());
        privilegeTree.setCellEditor(new MyCellEditor());
    }

    public void updateForm(User user) {
        // A null user is shown with empty role and privilege sets.
        Set<Role> roles = user == null ? new HashSet<Role>() : user.getRoles();
        privileges = user == null ? new HashSet<Privilege>() : user.getPrivileges();
        privilegeTree.setModel(new UserPrivilegeTreeModel(uwdsl, roles, privileges));
    }

    public void updateForm(Set<Role> roles) {
        privilegeTree.setModel(new UserPrivilegeTreeModel(uwdsl, roles, privileges));
    }

    public User updateData(User user) {
        // Passes the user's own privilege set, together with the tree root, to updatePrivileges,
        // then returns the same user.
        updateSelectedPrivileges(user.getPrivileges());
        return user;
    }

    public boolean isModified(User user) {
        // Gathers the checked privileges into a fresh set and compares it with the user's set; for
        // a null user, any checked privilege counts as a change.
        Set<Privilege> newPrivileges = new HashSet<Privilege>();
        updateSelectedPrivileges(newPrivileges);
        if (user == null) {
            return !newPrivileges.isEmpty();
        } else {
            return !user.getPrivileges().equals(newPrivileges);
        }
    }

    private void updateSelectedPrivileges(Set<Privilege> selectedPrivileges) {
        UserPrivilegeTreeModel privilegeTreeModel = (UserPrivilegeTreeModel) privilegeTree.getModel();
        updatePrivileges(selectedPrivileges, (PrivilegeTreeNode) privilegeTreeModel.getRoot());
    }

    public static class MyCellEditor extends MyCellRenderer implements TreeCellEditor {

        public MyCellEditor() {
            super();
            triStateCheckBox.addStateChangeListener(new StateChangeListener() {
                public void stateChanged(StateChangeEvent e) {
                    TriStateCheckBox checkBox = (TriStateCheckBox) e.getSource();
                    // Ignores state changes the renderer makes while drawing a node, because it
                    // clears handleStateChange first; only clicks reach the code below.
                    if (handleStateChange) {
                        // a half-selected box goes straight to selected
                        if (checkBox.getState() == TriStateCheckBox.State.DONT_CARE) {
                            checkBox.setState(TriStateCheckBox.State.SELECTED);
                        } else {
                            // Telling every listener that editing stopped makes the tree read
                            // getCellEditorValue, which is true only for a selected box.
                            for (CellEditorListener l : listenerList.getListeners(CellEditorListener.class)) {
                                l.editingStopped(new ChangeEvent(MyCellEditor.this));
                            }
                        }
                    }
                }
            });
        }

        public Object getCellEditorValue() {
            return triStateCheckBox.getState() == TriStateCheckBox.State.SELECTED;
        }

        public boolean isCellEditable(EventObject anEvent) {
            return true;
        }

        public boolean shouldSelectCell(EventObject anEvent) {
            return true;
        }

        public boolean stopCellEditing() {
            return true;
        }

        public void cancelCellEditing() {
        }

        public void addCellEditorListener(CellEditorListener l) {
            listenerList.add(CellEditorListener.class, l);
        }

        public void removeCellEditorListener(CellEditorListener l) {
            listenerList.remove(CellEditorListener.class, l);
        }

        /**
         * Draws the editor through the renderer code with focus passed as true; each MyCellEditor
         * is a separate MyCellRenderer and so has its own check box and panel.
         */
        public Component getTreeCellEditorComponent(JTree tree, Object value, boolean isSelected, boolean expanded, boolean leaf, int row) {
            return getTreeCellRendererComponent(tree, value, isSelected, expanded, leaf, row, true);
        }
    }

    public static class MyCellRenderer extends DefaultTreeCellRenderer {

        protected JPanel panel;
        protected TriStateCheckBox triStateCheckBox;
        /**
         * Cleared while the check box is set from a node, so the editor's listener ignores that
         * change.
         */
        protected boolean handleStateChange;

        public MyCellRenderer() {
            super();
            this.handleStateChange = true;
            this.triStateCheckBox = new TriStateCheckBox();
            this.setOpenIcon(null);
            this.setClosedIcon(null);
            this.setLeafIcon(null);
            this.panel = new JPanel(new BorderLayout());
            panel.add(triStateCheckBox, BorderLayout.WEST);
        }

        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            UserPrivilegeTreeModel.UserPrivilegeTreeNode treeNode = (UserPrivilegeTreeModel.UserPrivilegeTreeNode) value;

            // Setting the state from the node is wrapped in the flag, so the editor listener does
            // not treat it as a click.
            handleStateChange = false;
            TriStateCheckBox.State state =
                    treeNode.isSelected() ? TriStateCheckBox.State.SELECTED
                    : treeNode.isHalfSelected() ? TriStateCheckBox.State.DONT_CARE
                    : TriStateCheckBox.State.NOT_SELECTED;
            triStateCheckBox.setState(state);
            handleStateChange = true;
            // The super call returns the label with the node's user object as its text; the label
            // is placed in the centre beside the check box, and the shared panel is returned for
            // this row.
            JLabel label = (JLabel) super.getTreeCellRendererComponent(tree, treeNode.getUserObject(), sel, expanded, leaf, row, hasFocus);
            panel.add(label, BorderLayout.CENTER);
            setNodeFieldsVisible(treeNode, triStateCheckBox, label);

            return panel;
        }

        private void setNodeFieldsVisible(UserPrivilegeTreeModel.UserPrivilegeTreeNode treeNode, TriStateCheckBox cb, JLabel jl) {
            // Both parts follow the node's visibility, so a hidden node shows neither its label
            // nor its box.
            jl.setVisible(treeNode.isVisible());
            cb.setVisible(treeNode.isVisible());
        }
    }
}
