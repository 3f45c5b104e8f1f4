/*
 * Edits the header sent with guest presence data as three text parts: name, address and city, at
 * part indices 0, 1 and 2. Each field forwards its change events with its index, which is also its
 * position in components. This means setPartialData and getPartialData reach the same field that
 * the events name. Both setData and getData go through PartialGuiFieldHelper with the part count
 * of three instead of building the array here.
 */
package si.quasara.blagajna.common.workstation.gui.settingseditors;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Dimension;
import java.awt.Insets;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.gui.ForwardingPartialGuiFieldListener;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgTextField;

public class GuestPresenceOnOrgUnitEditor extends JPartialGuiFieldsPanel implements PartialGuiField {
    private JPanel mainPanel;
    private List<? extends GuiField> components;
    private MgTextField nameField;
    private MgTextField addressField;
    private MgTextField cityField;

    public GuestPresenceOnOrgUnitEditor(OrganizationUnitSettings settings) {
        $$$setupUI$$$();
        add(mainPanel);
        nameField.addStateChangedListener(new ForwardingPartialGuiFieldListener(this, 0));
        addressField.addStateChangedListener(new ForwardingPartialGuiFieldListener(this, 1));
        cityField.addStateChangedListener(new ForwardingPartialGuiFieldListener(this, 2));
        // The list order fixes the part indices and must stay in step with the indices given to
        // the three listeners above.
        components = Arrays.asList(nameField, addressField, cityField);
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
        // The helper receives the count of three parts, which matches the positions that
        // getPartialData accepts.
        return PartialGuiFieldHelper.getData(this, components.size());
    }

    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        // Four rows by two columns: row 0 holds the header label across both columns, and rows 1
        // to 3 each pair a label in column 0 with its field in column 1.
        mainPanel.setLayout(new GridLayoutManager(4, 2, new Insets(0, 0, 0, 0), -1, -1));
        nameField = new MgTextField();
        nameField.setMaxLength(12);
        mainPanel.add(nameField,
                new GridConstraints(1, 1, 1, 1, 8, 1, 4, 0, null, new Dimension(150, -1), null, 0, false));
        MgLabel nameLabel = new MgLabel();
        nameLabel.setText("Name:");
        nameLabel.setZz_i18n("GuestPresenceOnOrgUnitEditor.NameLabel");
        mainPanel.add(nameLabel, new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        MgLabel addressLabel = new MgLabel();
        addressLabel.setText("Address:");
        addressLabel.setZz_i18n("GuestPresenceOnOrgUnitEditor.AddressLabel");
        mainPanel.add(addressLabel, new GridConstraints(2, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        MgLabel cityLabel = new MgLabel();
        cityLabel.setText("City:");
        cityLabel.setZz_i18n("GuestPresenceOnOrgUnitEditor.CityLabel");
        mainPanel.add(cityLabel, new GridConstraints(3, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        addressField = new MgTextField();
        addressField.setMaxLength(20);
        mainPanel.add(addressField,
                new GridConstraints(2, 1, 1, 1, 8, 1, 4, 0, null, new Dimension(150, -1), null, 0, false));
        cityField = new MgTextField();
        cityField.setMaxLength(15);
        mainPanel.add(cityField,
                new GridConstraints(3, 1, 1, 1, 8, 1, 4, 0, null, new Dimension(150, -1), null, 0, false));
        MgLabel headerLabel = new MgLabel();
        headerLabel.setText("Header for sending guest presence data to the police:");
        headerLabel.setZz_i18n("GuestPresenceOnOrgUnitEditor.HeaderLabel");
        mainPanel.add(headerLabel, new GridConstraints(0, 0, 1, 2, 8, 0, 0, 0, null, null, null, 0, false));
        // setLabelFor ties each label to its field for Swing accessibility and label mnemonics.
        // The header label is not tied to any field.
        nameLabel.setLabelFor(nameField);
        addressLabel.setLabelFor(addressField);
        cityLabel.setLabelFor(cityField);
    }

    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
