/*
 * A panel that lets the user pick one ResourceType from a drop-down and then confirm or cancel.
 * The constructor builds the layout, fills the drop-down with every ResourceType value, preselects
 * USER_RESOURCES, and then listens to the OK/Cancel control. On OK the chosen value is stored
 * before the event is re-sent with this panel as its source, so a listener can call
 * getSelectedResourceType while it handles the event.
 */
package si.quasara.blagajna.resource.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import si.quasara.blagajna.common.gui.ForwardingActionListener;
import si.quasara.blagajna.common.gui.JOkCancel;
import si.quasara.blagajna.common.gui.JSelectField;
import si.quasara.blagajna.inventory.data.ResourceType;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.i18n.Localized;

public class ResourceTypeSelector extends JPanel {

    private JPanel mainPanel;
    private JOkCancel okCancel;
    private JSelectField resourceTypeSelectField;

    /**
     * Stays null until OK is pressed, and any other command leaves whatever an earlier OK stored.
     */
    private ResourceType selectedResourceType;

    public ResourceTypeSelector() {
        super(new BorderLayout());
        $$$setupUI$$$();

        add(mainPanel);
        // Must run after the layout is built, because resourceTypeSelectField is created there.
        createResourceTypeSelect();

        okCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {

                //Get the selected option from the drop-down menu
                if ("OK".equals(e.getActionCommand())) {
                    // Only the OK command updates the stored choice, but any other command is
                    // still passed on to listeners below.
                    selectedResourceType = (ResourceType) resourceTypeSelectField.getSelectedOption();
                }

                //Pass the event on with this selector as its source
                ForwardingActionListener.forwardActionEvent(ResourceTypeSelector.this, e);
            }
        });
    }

    private void createResourceTypeSelect() {
        List<? extends Localized> options = Arrays.asList(ResourceType.values());

        resourceTypeSelectField.setOptions(options);
        resourceTypeSelectField.setSelectedOption(ResourceType.USER_RESOURCES);
    }

    public void addActionListener(ActionListener actionListener) {
        // Stores listeners in the listenerList inherited from JComponent under the ActionListener
        // key, and fireActionPerformed reads the same key.
        listenerList.add(ActionListener.class, actionListener);
    }

    public void removeActionListener(ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }

    protected void fireActionPerformed(ActionEvent event) {
        // getListeners returns a fresh array, so a listener that adds or removes listeners during
        // notification does not disturb this loop.
        Object[] listeners = listenerList.getListeners(ActionListener.class);
        for (Object listener : listeners) {
            ((ActionListener) listener).actionPerformed(event);
        }
    }


    public ResourceType getSelectedResourceType() {
        return selectedResourceType;
    }

    /**
     * Builds a two-by-two grid: the label and the drop-down share the first row, and the OK/Cancel
     * control sits in the second row under the drop-down.
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1));
        MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("Select a resource type:");
        mgLabel1.setZz_i18n("ResourceTypeSelector.ResourceTypeLabel");
        mainPanel.add(mgLabel1, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        resourceTypeSelectField = new JSelectField();
        mainPanel.add(resourceTypeSelectField, new GridConstraints(0, 1, 1, 1, 8, 0, 5, 3, null, null, null, 0, false));
        okCancel = new JOkCancel();
        mainPanel.add(okCancel, new GridConstraints(1, 1, 1, 1, 4, 0, 0, 0, null, null, null, 0, false));
    }

    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
