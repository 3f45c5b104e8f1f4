/*
 * Edit form for a Bank whose two text fields are tied to the bank's name and swift properties by
 * their bound property names, and the AutoBindingObjectAbstractEditForm base class is built with
 * Bank.class. The constructor builds the grid first and only then adds mainPanel, because
 * mainPanel is null until $$$setupUI$$$ has run.
 */
package si.quasara.blagajna.finance.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;

import si.quasara.blagajna.common.gui.AutoBindingObjectAbstractEditForm;
import si.quasara.blagajna.party.data.common.identifier.Bank;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgTextField;

/**
 * Edits the name and SWIFT code of a bank.
 */
public class BankForm extends AutoBindingObjectAbstractEditForm<Bank> {
    private JPanel mainPanel;
    private MgTextField nameTextField;
    private MgTextField swiftTextField;

    public BankForm() {
        super(Bank.class);
        // Must run before add below, since it creates mainPanel and both fields; reversing the two
        // calls would pass null to add.
        $$$setupUI$$$();
        add(mainPanel);
    }

    /**
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        // Two rows by two columns, with labels in column 0 and fields in column 1.
        mainPanel.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1));
        final MgLabel nameLabel = new MgLabel();
        nameLabel.setText("Name:");
        mainPanel.add(nameLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        nameTextField = new MgTextField();
        // The binding goes by this string, so it must follow any rename of the matching Bank
        // property.
        nameTextField.setBoundProperty("name");
        // The name field may widen with the panel and prefers 200 pixels of width; the -1 leaves
        // the preferred height to the component.
        mainPanel.add(nameTextField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(200, -1), null, 0, false));
        final MgLabel swiftLabel = new MgLabel();
        swiftLabel.setText("SWIFT:");
        mainPanel.add(swiftLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        swiftTextField = new MgTextField();
        swiftTextField.setBoundProperty("swift");
        // Same layout as the name field, but with a narrower preferred width of 120 pixels.
        mainPanel.add(swiftTextField, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(120, -1), null, 0, false));
        // setLabelFor pairs each label with its field, so a label mnemonic moves focus to the
        // field and accessibility tools read them together.
        nameLabel.setLabelFor(nameTextField);
        swiftLabel.setLabelFor(swiftTextField);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        // Returns the same panel the constructor added, without the form around it.
        return mainPanel;
    }
}
