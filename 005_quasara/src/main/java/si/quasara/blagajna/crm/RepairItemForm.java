/*
 * Edit form for a single repair item, built on the auto-binding base class for RepairItem. Each
 * input is tied to an item property by name through setBoundProperty: name, code, status and
 * description. The constructor builds the layout and adds it to the form, then gives the status
 * combo box its enum type.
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
import si.quasara.common.gui.mgwidget.MgEnumComboBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgTextArea;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.crm.data.support.RepairItem;
import si.quasara.crm.data.support.RepairItemStatus;

public class RepairItemForm extends AutoBindingObjectAbstractEditForm<RepairItem> {

    private JPanel mainPanel;
    private MgTextField nameTextField;
    private MgTextArea descriptionTextArea;
    private MgLabel codeLabel;
    private MgTextField codeTextField;
    private MgEnumComboBox<RepairItemStatus> statusComboBox;

    public RepairItemForm() {
        super(RepairItem.class);
        $$$setupUI$$$();
        add(mainPanel);
        // Done after setup, because the combo box is created there. It offers the RepairItemStatus
        // constants as choices.
        statusComboBox.setEnumClass(RepairItemStatus.class);
    }

    /**
     * Lays out a 3-row, 4-column grid. Row 0 holds name and code side by side, row 1 holds status,
     * and row 2 holds the description. The description's scroll pane spans columns 1 to 3, so the
     * text area takes the full width under the other fields.
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(3, 4, new Insets(0, 0, 0, 0), -1, -1));
        MgLabel nameLabel = new MgLabel();
        nameLabel.setText("Name:");
        mainPanel.add(nameLabel, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        nameTextField = new MgTextField();
        // The string names the RepairItem property this field edits; the other inputs below follow
        // the same pattern.
        nameTextField.setBoundProperty("name");
        mainPanel.add(nameTextField,
                new GridConstraints(0, 1, 1, 1, 8, 1, 4, 0, null, new Dimension(150, -1), null, 0, false));
        JScrollPane descriptionScrollPane = new JScrollPane();
        mainPanel.add(descriptionScrollPane, new GridConstraints(2, 1, 1, 3, 0, 3, 4, 4, null, null, null, 0, false));
        descriptionTextArea = new MgTextArea();
        descriptionTextArea.setBoundProperty("description");
        // Gives the text area a preferred size of 40 columns by 5 rows; the enclosing scroll pane
        // handles longer text.
        descriptionTextArea.setColumns(40);
        descriptionTextArea.setRows(5);
        descriptionScrollPane.setViewportView(descriptionTextArea);
        MgLabel descriptionLabel = new MgLabel();
        descriptionLabel.setText("Description:");
        mainPanel.add(descriptionLabel, new GridConstraints(2, 0, 1, 1, 9, 0, 0, 0, null, null, null, 0, false));
        codeLabel = new MgLabel();
        codeLabel.setText("Code:");
        mainPanel.add(codeLabel, new GridConstraints(0, 2, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        codeTextField = new MgTextField();
        codeTextField.setBoundProperty("code");
        // Ten columns keep the code field narrow next to the wider name field.
        codeTextField.setColumns(10);
        mainPanel.add(codeTextField, new GridConstraints(0, 3, 1, 1, 8, 0, 2, 0, null, null, null, 0, false));
        MgLabel statusLabel = new MgLabel();
        statusLabel.setText("Status:");
        mainPanel.add(statusLabel, new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        statusComboBox = new MgEnumComboBox<>();
        statusComboBox.setBoundProperty("status");
        mainPanel.add(statusComboBox, new GridConstraints(1, 1, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        // Each label is linked to the input it describes.
        nameLabel.setLabelFor(nameTextField);
        descriptionLabel.setLabelFor(descriptionTextArea);
        codeLabel.setLabelFor(codeTextField);
        statusLabel.setLabelFor(statusComboBox);
    }

    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
