/*
 * Edits a task through widgets bound by property name with setBoundProperty, for the base edit
 * form to fill and read. The constructor loads the type list from the database in a short-lived
 * session. When embedded, it also turns off the entity save and commit. setDataAndUpdateForm gives
 * a new task its defaults before passing it to the base class. $$$setupUI$$$ runs first in the
 * constructor, because every later step uses the widgets it creates.
 */
package si.quasara.blagajna.crm;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.hibernate.Session;

import si.quasara.blagajna.common.gui.AutoBindingObjectAbstractEditForm;
import si.quasara.blagajna.user.data.User;
import si.quasara.blagajna.user.gui.user.UserComboBox;
import si.quasara.common.gui.date.JDateChooser;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.mgwidget.MgEnumComboBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgTextArea;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.gui.renderer.MgListCellRenderer;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.crm.data.common.Task;
import si.quasara.crm.data.common.TaskStatus;

/**
 * Edits one task. Embedded in a case form, the task is not saved on its own but with the case.
 */
public class TaskForm extends AutoBindingObjectAbstractEditForm<Task> {
    private JPanel mainPanel;
    private MgTextField nameTextField;
    private MgComboBox typeComboBox;
    private UserComboBox assigneeComboBox;
    private UserComboBox reporterComboBox;
    private JDateChooser dueDateChooser;
    private MgEnumComboBox<TaskStatus> statusComboBox;
    private MgTextArea descriptionTextArea;

    /**
     * The embedded flag decides whether this form saves the entity and commits the transaction
     * itself.
     */
    public TaskForm(boolean embedded) {
        super(Task.class);
        $$$setupUI$$$();
        // The status combo offers the TaskStatus values; OPEN matches the status that
        // setDataAndUpdateForm gives new tasks.
        statusComboBox.setEnumClass(TaskStatus.class);
        statusComboBox.setDefaultSelectedItem(TaskStatus.OPEN);
        // A null first item lets a task have no type. It is added before the loaded types, so it
        // heads the list.
        typeComboBox.addItem(null);
        // This session is opened only to load the types and is closed in finally, so a failing
        // query still releases it; the loaded TaskType objects are detached afterwards.
        Session session = HibernateUtils.createSession();
        try {
            // Sorted by name and read once here, so types added later show up only in a newly
            // built form.
            typeComboBox.addItems(session.createQuery("SELECT t FROM TaskType t ORDER BY t.name").list());
        } finally {
            session.close();
        }
        typeComboBox.setRenderer(MgListCellRenderer.createNameRenderer());
        // Negated: an embedded form must not save and commit on its own, while a standalone one
        // does.
        setSaveEntityAndCommitTransaction(!embedded);
        add(mainPanel);
    }

    /**
     * A null argument means a new task. It is created with status OPEN before the base class loads
     * it, so the reporter and status combos start filled.
     */
    @Override
    public void setDataAndUpdateForm(Task tableData, boolean isClone) {
        // A new task is reported by the current user.
        if (tableData == null) {
            tableData = new Task();
            tableData.setReporter(User.currentUser());
            tableData.setStatus(TaskStatus.OPEN);
        }
        // isClone is passed through unchanged; a non-null task, including one being cloned, gets
        // no defaults here.
        super.setDataAndUpdateForm(tableData, isClone);
    }

    /**
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        // A seven-row, two-column grid with a label in column 0 and its widget in column 1. Each
        // widget's bound property name must match the Task property it edits.
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(7, 2, new Insets(0, 0, 0, 0), -1, -1));
        final MgLabel nameLabel = new MgLabel();
        nameLabel.setText("Name:");
        mainPanel.add(nameLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        nameTextField = new MgTextField();
        nameTextField.setBoundProperty("name");
        // Name is the only widget marked required.
        nameTextField.setRequired(true);
        mainPanel.add(nameTextField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(250, -1), null, 0, false));
        final MgLabel typeLabel = new MgLabel();
        typeLabel.setText("Type:");
        mainPanel.add(typeLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        typeComboBox = new MgComboBox();
        typeComboBox.setBoundProperty("type");
        mainPanel.add(typeComboBox, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel assigneeLabel = new MgLabel();
        assigneeLabel.setText("Assignee:");
        mainPanel.add(assigneeLabel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        assigneeComboBox = new UserComboBox(true);
        assigneeComboBox.setBoundProperty("assignee");
        mainPanel.add(assigneeComboBox, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel reporterLabel = new MgLabel();
        reporterLabel.setText("Reporter:");
        mainPanel.add(reporterLabel, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        reporterComboBox = new UserComboBox(true);
        reporterComboBox.setBoundProperty("reporter");
        mainPanel.add(reporterComboBox, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel dueDateLabel = new MgLabel();
        dueDateLabel.setText("Due date:");
        mainPanel.add(dueDateLabel, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        dueDateChooser = new JDateChooser();
        dueDateChooser.setBoundProperty("dueDate");
        mainPanel.add(dueDateChooser, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel statusLabel = new MgLabel();
        statusLabel.setText("Status:");
        mainPanel.add(statusLabel, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        statusComboBox = new MgEnumComboBox<TaskStatus>();
        statusComboBox.setBoundProperty("status");
        mainPanel.add(statusComboBox, new GridConstraints(5, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel descriptionLabel = new MgLabel();
        descriptionLabel.setText("Description:");
        // Anchored northwest so the label stays at the top beside the tall description area.
        mainPanel.add(descriptionLabel, new GridConstraints(6, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JScrollPane descriptionScrollPane = new JScrollPane();
        // Only the description row wants to grow both ways, so extra space goes to the text area.
        mainPanel.add(descriptionScrollPane, new GridConstraints(6, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        descriptionTextArea = new MgTextArea();
        descriptionTextArea.setBoundProperty("description");
        descriptionTextArea.setRows(5);
        descriptionScrollPane.setViewportView(descriptionTextArea);
        // setLabelFor ties each label to its widget for mnemonics and accessibility.
        nameLabel.setLabelFor(nameTextField);
        typeLabel.setLabelFor(typeComboBox);
        assigneeLabel.setLabelFor(assigneeComboBox);
        reporterLabel.setLabelFor(reporterComboBox);
        dueDateLabel.setLabelFor(dueDateChooser);
        statusLabel.setLabelFor(statusComboBox);
        descriptionLabel.setLabelFor(descriptionTextArea);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
