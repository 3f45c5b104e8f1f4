/*
 * Edits a Role's name and description in two text fields. updateForm copies a role into the
 * fields, updateData copies the fields back into a role, and isModified compares the two so the
 * enclosing editor can detect unsaved changes.
 */
package si.quasara.blagajna.user.gui.role;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.hibernate.Session;

import si.quasara.blagajna.common.gui.AbstractPartialEditForm;
import si.quasara.blagajna.user.data.Role;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgTextArea;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.util.StringUtils;

public class RoleBasicsForm extends AbstractPartialEditForm<Role> {
    private JPanel mainPanel;
    private MgTextArea descriptionField;
    private MgTextField nameField;

    public RoleBasicsForm() {
        super(null);
        $$$setupUI$$$();
        add(mainPanel);
    }

    @Override
    public void updateForm(Role data, boolean cloneOperation) {
        // A null role blanks both fields, so no text from the role shown before remains.
        if (data == null) {
            nameField.setText("");
            descriptionField.setText("");
        }
        else {
            nameField.setText(data.getName());
            descriptionField.setText(data.getDescription());
        }
    }

    @Override
    public Role updateData(Session session, Role role) {
        // With no role yet, a new one is built from the field texts, and the caller must use the
        // returned instance because its own reference stays null. The session argument is not used
        // here.
        if (role == null) {
            role = new Role(nameField.getText(), descriptionField.getText());
        }
        else {
            role.setName(nameField.getText());
            role.setDescription(descriptionField.getText());
        }
        return role;
    }

    @Override
    public boolean isModified(Role role) {
        // For a new role, a change means either field reports isEntered().
        if (role == null)
            return nameField.isEntered() || descriptionField.isEntered();
        // For an existing role, each field is compared with the stored value through
        // StringUtils.stringsDiffer. Any one difference is enough.
        return StringUtils.stringsDiffer(role.getName(), nameField.getText()) ||
                StringUtils.stringsDiffer(role.getDescription(), descriptionField.getText());
    }

    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        // Two-by-two grid with no insets and default gaps (-1). Labels sit in column 0, the name
        // field in row 0 of column 1, and the description in row 1 of column 1.
        mainPanel.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1));
        final MgLabel descriptionLabel = new MgLabel();
        descriptionLabel.setText("Description:");
        descriptionLabel.setZz_i18n("Role.RoleBasicsForm.DescriptionLabel");
        // The description label is anchored north-west so it lines up with the top of the
        // multi-line area beside it.
        mainPanel.add(descriptionLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel nameLabel = new MgLabel();
        nameLabel.setText("Name:");
        nameLabel.setZz_i18n("Role.RoleBasicsForm.NameLabel");
        mainPanel.add(nameLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        nameField = new MgTextField();
        nameField.setEditable(true);
        nameField.setEnabled(true);
        // The name field fills and grows horizontally, with a preferred width of 150 and the
        // default height (-1).
        mainPanel.add(nameField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        final JScrollPane scrollPane1 = new JScrollPane();
        // The scroll pane may shrink and wants to grow in both directions, so the description area
        // takes any spare space.
        mainPanel.add(scrollPane1, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK + GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK + GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        descriptionField = new MgTextArea();
        // Three visible rows; longer text scrolls inside scrollPane1.
        descriptionField.setRows(3);
        scrollPane1.setViewportView(descriptionField);
    }

    /**
     * Returns the panel the constructor adds to this form.
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }

}
