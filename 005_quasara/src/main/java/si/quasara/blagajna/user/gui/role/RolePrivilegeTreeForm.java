/*
 * Shows the privilege hierarchy as a tree of check boxes and maps it to and from a role's
 * privilege set. updateForm swaps in a model built from the role, and updateData and isModified
 * read the checked nodes through updateSelectedPrivileges. The cell editor reuses the renderer's
 * panel and check box and stops editing as soon as the box toggles. JTree then hands the Boolean
 * from getCellEditorValue to the model's valueForPathChanged. The listener below asks for
 * confirmation before a node with checked descendants is unchecked.
 */
package si.quasara.blagajna.user.gui.role;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JCheckBox;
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
import si.quasara.blagajna.user.gui.PrivilegeTreeForm;
import si.quasara.blagajna.user.gui.PrivilegeTreeNode;
import si.quasara.blagajna.user.gui.UncheckWithDescendantSelectedListener;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;

public class RolePrivilegeTreeForm extends PrivilegeTreeForm {

    /**
     * Confirmation hook handed to every model this form creates. It allows the uncheck only when
     * the user answers Yes.
     */
    UncheckWithDescendantSelectedListener uwdsl = new UncheckWithDescendantSelectedListener() {
        @Override
        public boolean uncheckOK() {
            MgOptionPaneAnswer option = MgOptionPane.showConfirmDialog(
                    RolePrivilegeTreeForm.this,
                    I18n.i18n("RolePrivilegeTreeModel.UnselecteNode.Message",
                            "At least one descendant privilege is still selected, are you sure you want to unselect this privilege?"),
                    I18n.i18n("RolePrivilegeTreeModel.UnselecteNode.Title", "Unselect confirmation"),
                    MgOptionPane.OptionType.YES_NO_OPTION);
            return option == MgOptionPaneAnswer.YES;
        }
    };

    public RolePrivilegeTreeForm() {
        // The first model has no role, so every node starts unchecked until updateForm runs.
        privilegeTree.setModel(new RolePrivilegeTreeModel(uwdsl));
        privilegeTree.setCellRenderer(new MyCellRenderer());
        privilegeTree.setCellEditor(new MyCellEditor());
    }

    // form interface

    public void updateForm(Role role) {
        // A fresh model for each role, reusing the same listener. Check box changes stay in the
        // model until updateData copies them.
        privilegeTree.setModel(new RolePrivilegeTreeModel(uwdsl, role));
    }

    public void updateData(Role role) {
        // Replaces the role's own privilege set with the tree's selection.
        role.getPrivileges().clear();
        // The set is cleared and refilled in place, so the role keeps its own collection object.
        // The role must not be null here.
        updateSelectedPrivileges(role.getPrivileges());
    }

    public boolean isModified(Role role) {
        // A fresh selection is compared with the role's set by equality. For a null role, any
        // checked node counts as a change.
        Set<Privilege> newPrivileges = new HashSet<Privilege>();
        updateSelectedPrivileges(newPrivileges);
        if (role == null)
            return !newPrivileges.isEmpty();
        else
            return !role.getPrivileges().equals(newPrivileges);
    }

    // rest

    private void updateSelectedPrivileges(Set<Privilege> selectedPrivileges) {
        RolePrivilegeTreeModel privilegeTreeModel = (RolePrivilegeTreeModel) privilegeTree.getModel();
        // Collects from the root down, using the inherited updatePrivileges.
        updatePrivileges(selectedPrivileges, (PrivilegeTreeNode) privilegeTreeModel.getRoot());
        // Checking only one child gives {child, APPLICATION}. With nothing checked, the set stays
        // empty, so a role without privileges does not get APPLICATION.
        if (!selectedPrivileges.isEmpty()) selectedPrivileges.add(Privilege.APPLICATION);
    }

    /**
     * Reuses the renderer, so an edited node looks exactly as it does when rendered. Its value is
     * the check box state as a Boolean.
     */
    public static class MyCellEditor extends MyCellRenderer implements TreeCellEditor {

        public MyCellEditor() {
            // stop editing when the check box changes state
            checkBox.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    // Skipped while the renderer sets the box itself, so only a user's toggle ends
                    // the edit.
                    if (handleStateChange) {
                        CellEditorListener[] listeners = listenerList.getListeners(CellEditorListener.class);
                        for (CellEditorListener cellEditorListener : listeners) {
                            // Stopping the edit makes JTree read getCellEditorValue and pass it to
                            // the model's valueForPathChanged, which applies the change.
                            cellEditorListener.editingStopped(new ChangeEvent(MyCellEditor.this));
                        }
                    }
                }
            });
        }

        public Object getCellEditorValue() {
            return checkBox.isSelected();
        }

        public boolean isCellEditable(EventObject anEvent) {
            // Any event starts editing, so a single click reaches the check box directly.
            return true;
        }

        public boolean shouldSelectCell(EventObject anEvent) {
            return true;
        }

        public boolean stopCellEditing() {
            // Stopping always succeeds and cancelling does nothing, because the value is already
            // applied when the box toggles.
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

        public Component getTreeCellEditorComponent(JTree tree, Object value, boolean isSelected, boolean expanded, boolean leaf, int row) {
            // Renders the node with focus forced to true and returns the same shared panel.
            return getTreeCellRendererComponent(tree, value, isSelected, expanded, leaf, row, true);
        }

    }

    public static class MyCellRenderer extends DefaultTreeCellRenderer {
        protected JPanel panel;
        protected JCheckBox checkBox;
        /**
         * Turned off around programmatic setSelected calls so the editor's item listener ignores
         * them.
         */
        protected boolean handleStateChange = true;

        public MyCellRenderer() {
            // No folder or leaf icons are drawn; the check box is shown to the left of the text.
            setOpenIcon(null);
            setClosedIcon(null);
            setLeafIcon(null);
            panel = new JPanel(new BorderLayout());
            checkBox = new JCheckBox();
            panel.add(checkBox, BorderLayout.WEST);
        }

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            PrivilegeTreeNode treeNode = (PrivilegeTreeNode) value;
            // avoid that setting the selection causes state change events
            handleStateChange = false;
            checkBox.setSelected(treeNode.isSelected());
            handleStateChange = true;
            // The node's user object, not the node, goes to the default renderer, which returns
            // itself as the label.
            JLabel label = (JLabel) super.getTreeCellRendererComponent(tree, treeNode.getUserObject(), sel, expanded, leaf, row, hasFocus);
            // The same label is placed in the centre on every call, replacing whatever was there.
            panel.add(label, BorderLayout.CENTER);
            setNodeFieldsVisible(treeNode, checkBox, label);
            return panel;
        }

        private void setNodeFieldsVisible(PrivilegeTreeNode treeNode, JCheckBox checkBox, JLabel label) {
            // Hidden nodes keep their row but show neither box nor text.
            checkBox.setVisible(treeNode.isVisible());
            label.setVisible(treeNode.isVisible());
        }
    }



}
