/*
 * Binds a text field and a text area to the entity's name and description properties for the base
 * edit form. The constructor builds them in $$$setupUI$$$ before adding the root panel, which is
 * null until then.
 */
package si.quasara.blagajna.crm;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import si.quasara.blagajna.common.gui.AutoBindingObjectAbstractEditForm;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgTextArea;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.crm.data.common.TaskType;

/**
 * Edits the name and description of a task type.
 */
public class TaskTypeForm extends AutoBindingObjectAbstractEditForm<TaskType> {
    private JPanel mainPanel;
    private MgTextField nameTextField;
    private MgTextArea descriptionTextArea;

    public TaskTypeForm() {
        super(TaskType.class);
        $$$setupUI$$$();
        add(mainPanel);
    }

    /**
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        // Two rows of label and widget. The description area sits in a scroll pane that grows both
        // ways, and its 40 columns and 5 rows set its preferred size.
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1));
        final MgLabel nameLabel = new MgLabel();
        nameLabel.setText("Name:");
        mainPanel.add(nameLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        nameTextField = new MgTextField();
        nameTextField.setBoundProperty("name");
        // The field wants to grow horizontally from a preferred width of 150, with its height left
        // to the layout.
        mainPanel.add(nameTextField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        final MgLabel descriptionLabel = new MgLabel();
        descriptionLabel.setText("Description:");
        mainPanel.add(descriptionLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JScrollPane descriptionScrollPane = new JScrollPane();
        mainPanel.add(descriptionScrollPane, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        descriptionTextArea = new MgTextArea();
        descriptionTextArea.setBoundProperty("description");
        descriptionTextArea.setColumns(40);
        descriptionTextArea.setRows(5);
        descriptionScrollPane.setViewportView(descriptionTextArea);
        // setLabelFor ties each label to its widget for mnemonics and accessibility.
        nameLabel.setLabelFor(nameTextField);
        descriptionLabel.setLabelFor(descriptionTextArea);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
