/*
 * Edits the file server setting as two parts: a workstation chosen from a combo box filled from
 * the database, and a free-text IP address. Each widget forwards its change events tagged with its
 * part index. That index is also the widget's position in components, which setPartialData and
 * getPartialData use to reach it. setData passes the whole value and the part count to
 * PartialGuiFieldHelper, while getData builds the two-element array itself and reads the text
 * field's raw text.
 */
package si.quasara.blagajna.common.workstation.gui.settingseditors;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.hibernate.Session;

import si.quasara.blagajna.common.workstation.dao.WorkstationDAO;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.common.workstation.gui.ForwardingPartialGuiFieldListener;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.gui.renderer.MgListCellRenderer;
import si.quasara.common.hibernate.HibernateUtils;

public class FileServerComponent extends JPartialGuiFieldsPanel implements PartialGuiField {

    private MgComboBox fileServerWorkstationComboBox;
    private MgTextField fileServerIpTextField;
    private JPanel mainPanel;
    private List<? extends GuiField> components;

    public FileServerComponent() {
        $$$setupUI$$$();
        setLayout(new BorderLayout());

        fileServerWorkstationComboBox.setRenderer(new MgListCellRenderer<Workstation>());
        // The session is opened to load the workstation list, and the finally block closes it even
        // when the query or the sort throws.
        Session session = HibernateUtils.createSession();
        try {
            List<Workstation> workstations = WorkstationDAO.getInstance(session).findAll();
            // Names are compared without regard to case, so for example "pos2", "Office" and "bar"
            // end up ordered bar, Office, pos2.
            Collections.sort(workstations, new Comparator<Workstation>() {
                public int compare(Workstation o1, Workstation o2) {
                    return o1.getName().compareToIgnoreCase(o2.getName());
                }
            });
            // The null entry is added after sorting, so the comparator never sees it, and it ends
            // up as the last combo item.
            workstations.add(null);
            fileServerWorkstationComboBox.addItems(workstations);
            fileServerWorkstationComboBox.setRenderer(MgListCellRenderer.createNameRenderer());
        } finally {
            session.close();
        }
        // Indices 0 and 1 must match the order of the components list below. Reordering one
        // without the other sends change events for the wrong part.
        fileServerWorkstationComboBox.addStateChangedListener(new ForwardingPartialGuiFieldListener(this, 0));
        fileServerIpTextField.addStateChangedListener(new ForwardingPartialGuiFieldListener(this, 1));

        components = Arrays.asList(fileServerWorkstationComboBox, fileServerIpTextField);

        add(mainPanel);
    }

    @Override
    public Object getPartialData(int pos) {
        return components.get(pos).getData();
    }

    @Override
    public void setPartialData(Object data, int pos) {
        components.get(pos).setData(data);
    }

    @Override
    public void setData(Object data) {
        PartialGuiFieldHelper.setData(this, data, components.size());
    }

    @Override
    public Object getData() {
        return new Object[]{
                fileServerWorkstationComboBox.getData(),
                fileServerIpTextField.getText()
        };
    }

    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        // Two rows by two columns: the labels sit in column 0, and column 1 holds the combo box in
        // row 0 and the IP field in row 1.
        mainPanel.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1));
        fileServerIpTextField = new MgTextField();
        mainPanel.add(fileServerIpTextField,
                new GridConstraints(1, 1, 1, 1, 8, 0, 4, 0, null, new Dimension(150, -1), null, 0, false));
        fileServerWorkstationComboBox = new MgComboBox();
        mainPanel.add(fileServerWorkstationComboBox,
                new GridConstraints(0, 1, 1, 1, 8, 0, 2, 0, null, null, null, 0, false));
        MgLabel workstationLabel = new MgLabel();
        workstationLabel.setText("File server workstation:");
        workstationLabel.setZz_i18n("FileServerComponent.FileServerWorkstation");
        mainPanel.add(workstationLabel, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        MgLabel ipLabel = new MgLabel();
        ipLabel.setText("File server IP:");
        ipLabel.setZz_i18n("FileServerComponent.FileServerIpLabel");
        mainPanel.add(ipLabel, new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
    }

    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
