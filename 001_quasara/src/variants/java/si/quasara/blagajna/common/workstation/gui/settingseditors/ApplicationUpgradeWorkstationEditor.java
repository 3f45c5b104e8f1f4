/*
 * Builds a settings panel with a single vertically laid-out select field that offers every
 * VersionUpgradeOption value, and exposes the choice as a one-part value. The field's state
 * changes are forwarded as part 0, the only entry in the components list. getData reduces the
 * field's selected set to a single option, or to null when nothing is selected.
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
import si.quasara.blagajna.common.workstation.gui.ForwardingPartialGuiFieldListener;

public class ApplicationUpgradeWorkstationEditor extends JPartialGuiFieldsPanel implements PartialGuiField {
    private JSelectField versionUpgradeOptionSelectField;
    private JPanel mainPanel;

    private List<? extends GuiField> components;

    public ApplicationUpgradeWorkstationEditor() {
        $$$setupUI$$$();
        setLayout(new BorderLayout());
        versionUpgradeOptionSelectField.setVerticalLayout(true);
        versionUpgradeOptionSelectField.setOptions(Arrays.asList(VersionUpgradeOption.values()));
        // Index 0 must match the field's position in the components list, which holds only this
        // field.
        versionUpgradeOptionSelectField.addStateChangedListener(new ForwardingPartialGuiFieldListener(this, 0));

        components = Arrays.asList(versionUpgradeOptionSelectField);

        add(mainPanel);
    }

    public void setData(Object data) {
        PartialGuiFieldHelper.setData(this, data, components.size());
    }

    @Override
    public void setPartialData(Object data, int position) {
        components.get(position).setData(data);
    }

    @Override
    public Object getPartialData(int position) {
        return components.get(position).getData();
    }

    @Override
    public Object getData() {
        // The field's data is cast to a raw Set of the selected options.
        Set set = (Set) versionUpgradeOptionSelectField.getData();
        // An empty selection gives a one-element array holding null. If more than one option is
        // selected, the one returned depends on the set's iteration order.
        return new Object[]{set.isEmpty() ? null : set.iterator().next()};
    }

    // GUI designer generated layout
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        // A single 1-by-1 grid cell holds the select field with no insets.
        mainPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        versionUpgradeOptionSelectField = new JSelectField();
        mainPanel.add(versionUpgradeOptionSelectField,
                new GridConstraints(0, 0, 1, 1, 0, 3, 5, 5, null, null, null, 0, false));
    }

    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }

}
