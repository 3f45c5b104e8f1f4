/*
 * Edits a CaseType's name and description in a two-row grid of labels and bound fields. The
 * constructor builds the layout first and then adds the finished panel to itself. The bound
 * property names on the widgets tie each field to a property through the auto-binding base class.
 * setDataClass lets the same form be pointed at a CaseType subclass.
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
import si.quasara.blagajna.common.gui.PolymorphicEditForm;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgTextArea;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.crm.data.common.CaseType;

public class CaseTypeForm extends AutoBindingObjectAbstractEditForm<CaseType> implements PolymorphicEditForm {
    private JPanel mainPanel;
    private MgTextField nameTextField;
    private MgTextArea descriptionTextArea;

    public CaseTypeForm() {
        super(CaseType.class);
        // Must run before add(mainPanel), because mainPanel stays null until the layout is built.
        $$$setupUI$$$();
        add(mainPanel);
    }

    /**
     * Replaces the inherited dataClass field with whatever class is passed; nothing here checks
     * that it extends CaseType.
     */
    @Override
    public void setDataClass(Class dataClass) {
        this.dataClass = dataClass;
    }

    /**
     * Builds the layout produced by the form designer.
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        // Two rows by two columns: labels in column 0, editors in column 1, with no outer insets.
        mainPanel.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1));
        MgLabel nameLabel = new MgLabel();
        nameLabel.setText("Name:");
        mainPanel.add(nameLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST,
                GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED,
                null, null, null, 0, false));
        nameTextField = new MgTextField();
        // "name" is the CaseType property this field is bound to, so renaming the property means
        // changing this string too.
        nameTextField.setBoundProperty("name");
        // The preferred width is 150 pixels and the height is left to the component; the field
        // fills its cell horizontally but keeps a fixed height.
        mainPanel.add(nameTextField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST,
                GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED,
                null, new Dimension(150, -1), null, 0, false));
        JScrollPane descriptionScrollPane = new JScrollPane();
        // Only the description row wants to grow in both directions, so any extra space in the
        // form goes to the text area.
        mainPanel.add(descriptionScrollPane, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER,
                GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_WANT_GROW,
                null, null, null, 0, false));
        descriptionTextArea = new MgTextArea();
        descriptionTextArea.setBoundProperty("description");
        // 40 columns by 5 rows set the text area's preferred size inside its scroll pane.
        descriptionTextArea.setColumns(40);
        descriptionTextArea.setRows(5);
        descriptionScrollPane.setViewportView(descriptionTextArea);
        MgLabel descriptionLabel = new MgLabel();
        descriptionLabel.setText("Description:");
        mainPanel.add(descriptionLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST,
                GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED,
                null, null, null, 0, false));
        // setLabelFor links each label to its editor, so the label's mnemonic and accessible name
        // refer to that widget.
        nameLabel.setLabelFor(nameTextField);
        descriptionLabel.setLabelFor(descriptionTextArea);
    }

    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
