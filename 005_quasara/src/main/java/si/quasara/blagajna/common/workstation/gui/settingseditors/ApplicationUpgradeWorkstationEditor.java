/*
 * Presents one select field listing every VersionUpgradeOption value and exposes it through the
 * partial-field contract, where position 0 is the only part. setData passes the incoming value and
 * the part count to PartialGuiFieldHelper, and getPartialData and setPartialData reach the select
 * field through components. getData reads the select field directly and returns a one-element
 * array.
 */
package si.quasara.blagajna.common.workstation.gui.settingseditors;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JPanel;

import si.quasara.blagajna.common.gui.JSelectField;
import si.quasara.blagajna.common.workstation.data.VersionUpgradeOption;

public class ApplicationUpgradeWorkstationEditor extends JPartialGuiFieldsPanel implements PartialGuiField {

    private JSelectField versionUpgradeOptionSelectField;
    private JPanel mainPanel;
    private List<? extends GuiField> components;

    public ApplicationUpgradeWorkstationEditor() {
        $$$setupUI$$$();
        setLayout(new BorderLayout());

        versionUpgradeOptionSelectField.setVerticalLayout(true);
        versionUpgradeOptionSelectField.setOptions(Arrays.asList(VersionUpgradeOption.values()));

        // Position in this list is the part index that setPartialData and getPartialData use, so
        // index 0 is the select field.
        components = Arrays.asList(versionUpgradeOptionSelectField);

        add(mainPanel);
    }

    @Override
    public void setData(Object data) {
        PartialGuiFieldHelper.setData(this, data, components.size());
    }

    @Override
    public void setPartialData(Object data, int pos) {
        components.get(pos).setData(data);
    }

    @Override
    public Object getPartialData(int pos) {
        return components.get(pos).getData();
    }

    @Override
    public Object getData() {
        // The select field yields a set. Only its first element in the set's iteration order is
        // returned, and an empty selection becomes null, so the caller gets an array of length
        // one.
        Set<VersionUpgradeOption> selectedValues = (Set<VersionUpgradeOption>) versionUpgradeOptionSelectField.getData();
        return new Object[]{
                selectedValues.isEmpty() ? null : selectedValues.iterator().next()
        };
    }

    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        versionUpgradeOptionSelectField = new JSelectField();
        mainPanel.add(versionUpgradeOptionSelectField,
                new GridConstraints(0, 0, 1, 1, 0, 3, 5, 5, null, null, null, 0, false));
    }

    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
