/*
 * Edit form for a single Department that copies its name, description and two container flags
 * between Swing widgets and the entity. The host form calls updateForm to fill the widgets from
 * the inherited data field, isModified to compare them against it, and updateData to write them
 * back and persist. The write runs in one transaction on the inherited session, which is rolled
 * back and rethrown on a RuntimeException. When built with an Inventory, any new or edited
 * department is attached to it before saving.
 */
package si.quasara.blagajna.inventory.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.hibernate.Transaction;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.ObjectAbstractEditForm;
import si.quasara.blagajna.inventory.data.Department;
import si.quasara.blagajna.inventory.data.Inventory;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgTextArea;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.util.ObjectUtils;
import si.quasara.common.util.StringUtils;

public class DepartmentForm extends ObjectAbstractEditForm<Department> {
    private JPanel mainPanel;
    private MgTextField nameTextField;
    private JScrollPane descriptionScrollPane;
    private MgTextArea descriptionTextArea;
    private MgCheckBox containsOpenContainersCheckBox;
    private MgCheckBox containsClosedContainersCheckBox;
    private Inventory inventory;

    /**
     * Builds the widgets, adds the root panel to the form and keeps the inventory that updateData
     * assigns to each saved department; a null inventory leaves the department's inventory
     * unchanged.
     */
    public DepartmentForm(Inventory inventory) {
        super(I18n.i18n("DepartmentForm.Title", "Department"));
        $$$setupUI$$$();
        add(mainPanel);

        this.inventory = inventory;
    }

    /**
     * Builds the widgets but neither adds mainPanel to the form nor sets inventory, so updateData
     * will not assign an inventory.
     */
    protected DepartmentForm(String title) {
        super(title);
        $$$setupUI$$$();
    }

    @Override
    public void updateForm(boolean isClone) {
        // With no department the two text widgets are blanked; the check boxes keep whatever
        // selection they already had.
        if (data == null) {
            nameTextField.setText("");
            descriptionTextArea.setText("");
        } else {
            nameTextField.setText(data.getName());
            descriptionTextArea.setText(data.getDescription());
            containsOpenContainersCheckBox.setSelected(data.isContainsOpenContainers());
            containsClosedContainersCheckBox.setSelected(data.isContainsClosedContainers());
        }
    }

    @Override
    public void updateData() {
        // A null data means a new record, so a fresh Department is created and later saved as new.
        if (data == null) {
            data = new Department();
        }
        if (inventory != null) {
            data.setInventory(inventory);
        }
        data.setName(nameTextField.getText());
        data.setDescription(descriptionTextArea.getText());
        data.setContainsOpenContainers(containsOpenContainersCheckBox.isSelected());
        data.setContainsClosedContainers(containsClosedContainersCheckBox.isSelected());
        // Saving and committing share one transaction; on a RuntimeException it is rolled back and
        // the exception is rethrown so the caller still sees the failure.
        Transaction tx = session.beginTransaction();
        try {
            data.save(session);
            tx.commit();
        } catch (RuntimeException e) {
            tx.rollback();
            throw e;
        }
    }

    @Override
    public boolean isModified() {
        // For a new record nothing can be compared, so the form counts as modified as soon as any
        // widget reports input through isEntered.
        if (data == null) {
            return nameTextField.isEntered() || descriptionTextArea.isEntered()
                    || containsClosedContainersCheckBox.isEntered() || containsOpenContainersCheckBox.isEntered();
        } else {
            // For an existing record each widget value is compared with the stored one; for
            // example, unticking the open-containers box on a department whose flag is true makes
            // this return true.
            return StringUtils.stringsDiffer(descriptionTextArea.getText(), data.getDescription())
                    || StringUtils.stringsDiffer(nameTextField.getText(), data.getName())
                    || ObjectUtils.isDifferent(data.isContainsOpenContainers(), containsOpenContainersCheckBox.isSelected())
                    || ObjectUtils.isDifferent(data.isContainsClosedContainers(), containsClosedContainersCheckBox.isSelected());
        }
    }

    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        // Four rows by two columns: rows 0 and 1 hold the name and description with their labels,
        // and rows 2 and 3 hold the two check boxes in column 1, with the Contains label beside
        // the first one.
        mainPanel.setLayout(new GridLayoutManager(4, 2, new Insets(0, 0, 0, 0), -1, -1));
        final MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("Name:");
        mgLabel1.setZz_i18n("DepartmentForm.NameLabel");
        mainPanel.add(mgLabel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel2 = new MgLabel();
        mgLabel2.setText("Description:");
        mgLabel2.setZz_i18n("DepartmentForm.DescriptionLabel");
        mainPanel.add(mgLabel2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        nameTextField = new MgTextField();
        // Grows horizontally with a 150-pixel preferred width, while its label stays fixed.
        mainPanel.add(nameTextField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        descriptionScrollPane = new JScrollPane();
        // The scroll pane fills its cell and may grow or shrink both ways, so the description area
        // takes any extra space the dialog gets.
        mainPanel.add(descriptionScrollPane, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, new Dimension(300, -1), null, 0, false));
        descriptionTextArea = new MgTextArea();
        // Zero columns with word-wrapping lets the scroll pane's width decide the line length; two
        // rows set the starting height.
        descriptionTextArea.setColumns(0);
        descriptionTextArea.setLineWrap(true);
        descriptionTextArea.setRows(2);
        descriptionTextArea.setWrapStyleWord(true);
        descriptionScrollPane.setViewportView(descriptionTextArea);
        containsOpenContainersCheckBox = new MgCheckBox();
        containsOpenContainersCheckBox.setText("open containers");
        containsOpenContainersCheckBox.setZz_i18n("DepartmentForm.OpenContainersCheckbox");
        mainPanel.add(containsOpenContainersCheckBox, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, 0, null, null, null, 0, false));
        containsClosedContainersCheckBox = new MgCheckBox();
        containsClosedContainersCheckBox.setText("closed containers");
        containsClosedContainersCheckBox.setZz_i18n("DepartmentForm.ClosedContainersCheckbox");
        mainPanel.add(containsClosedContainersCheckBox, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, 0, null, null, null, 0, false));
        final MgLabel mgLabel3 = new MgLabel();
        mgLabel3.setText("Contains:");
        mgLabel3.setZz_i18n("DepartmentForm.ContainsLabel");
        mainPanel.add(mgLabel3, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    }

    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
