/*
 * Edits a case stage's name, description and, only for opportunity stages, its win probability,
 * with each widget bound by property name to the edited object. The layout is built in code as a
 * three-row, two-column grid. setDataClass switches the win probability widget on or off according
 * to the stage type.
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
import si.quasara.common.gui.mgwidget.JPercentageField;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgTextArea;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.crm.data.common.CaseStage;
import si.quasara.crm.data.sales.OpportunityStage;

public class CaseStageForm extends AutoBindingObjectAbstractEditForm<CaseStage> implements PolymorphicEditForm {
    private JPanel mainPanel;
    private MgTextField nameTextField;
    private MgTextArea descriptionTextArea;
    private JPercentageField winProbabilityField;

    public CaseStageForm() {
        super(CaseStage.class);
        // mainPanel is created inside this call, so it must run before mainPanel is added.
        $$$setupUI$$$();
        add(mainPanel);
    }

    /**
     * For OpportunityStage the percentage field is shown and bound to winProbabilityPercentage;
     * for any other class it is hidden and its bound property set to null.
     */
    @Override
    public void setDataClass(Class dataClass) {
        // Stores the class in the inherited dataClass field.
        this.dataClass = dataClass;
        boolean isOpportunityStage = dataClass.equals(OpportunityStage.class);
        winProbabilityField.setVisible(isOpportunityStage);
        winProbabilityField.setBoundProperty(isOpportunityStage ? "winProbabilityPercentage" : null);
    }

    /**
     * Row 0 holds the name, row 1 the win probability and row 2 the description inside a scroll
     * pane; each label is tied to its field with setLabelFor.
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1));
        MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("Name:");
        mainPanel.add(mgLabel1, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        nameTextField = new MgTextField();
        nameTextField.setBoundProperty("name");
        mainPanel.add(nameTextField,
                new GridConstraints(0, 1, 1, 1, 8, 1, 4, 0, null, new Dimension(150, -1), null, 0, false));
        JScrollPane scrollPane1 = new JScrollPane();
        mainPanel.add(scrollPane1, new GridConstraints(2, 1, 1, 1, 0, 3, 4, 4, null, null, null, 0, false));
        descriptionTextArea = new MgTextArea();
        descriptionTextArea.setBoundProperty("description");
        descriptionTextArea.setColumns(40);
        descriptionTextArea.setRows(5);
        scrollPane1.setViewportView(descriptionTextArea);
        MgLabel mgLabel2 = new MgLabel();
        mgLabel2.setText("Description:");
        mainPanel.add(mgLabel2, new GridConstraints(2, 0, 1, 1, 9, 0, 0, 0, null, null, null, 0, false));
        MgLabel mgLabel3 = new MgLabel();
        mgLabel3.setText("Win probability:");
        mainPanel.add(mgLabel3, new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        winProbabilityField = new JPercentageField();
        // This binding is the default until setDataClass replaces it for the stage type at hand.
        winProbabilityField.setBoundProperty("winProbabilityPercentage");
        mainPanel.add(winProbabilityField, new GridConstraints(1, 1, 1, 1, 8, 0, 4, 0, null, null, null, 0, false));
        mgLabel1.setLabelFor(nameTextField);
        mgLabel2.setLabelFor(descriptionTextArea);
        mgLabel3.setLabelFor(winProbabilityField);
    }

    /**
     * Returns the panel built in the setup method, the same one added to this form.
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
