/*
 * Lists every Branch constant in a scrolling list inside a panel built by $$$setupUI$$$. The Close
 * button does not hide or dispose anything here. It only fires a fresh "Close" event, with this
 * form as its source, to the listeners added through addActionListener. The host that showed the
 * form must act on that event.
 */
package si.quasara.blagajna.common.util.csvimport.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import si.quasara.blagajna.party.data.common.Branch;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgLabel;

/**
 * Lists the values that the branch column of an organizations CSV file may hold. Close tells the
 * action listeners with the command "Close".
 */
public class BranchValuesForm extends JPanel {

    private JPanel mainPanel;
    private JList branchesList;
    private MgButton closeButton;

    public BranchValuesForm() {
        // BorderLayout puts mainPanel, which is added without constraints, in CENTER, where it
        // fills the form.
        super(new BorderLayout());
        // This must run before add and setListData, because mainPanel, branchesList and
        // closeButton are null until it does.
        $$$setupUI$$$();
        add(mainPanel);
        // The list is filled with all constants in declaration order. Each is shown through its
        // toString by the default renderer.
        branchesList.setListData(Branch.values());
        closeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The source is the form rather than the button, so a listener shared by several
                // forms can tell which one asked to close.
                ActionEvent event = new ActionEvent(BranchValuesForm.this, ActionEvent.ACTION_PERFORMED, "Close");
                // getListeners returns a new array with the last-added listener first, so the
                // listeners run in reverse order of adding. A listener may remove itself during
                // the loop without disturbing it.
                for (ActionListener listener : listenerList.getListeners(ActionListener.class)) {
                    listener.actionPerformed(event);
                }
            }
        });
    }

    /**
     * EventListenerList does not check for duplicates, so a listener added twice is called twice.
     */
    public void addActionListener(ActionListener listener) {
        listenerList.add(ActionListener.class, listener);
    }

    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        // The grid is one column of three rows: the label, the scrolling list, and the button.
        mainPanel.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1));
        final MgLabel label = new MgLabel();
        label.setText("Possible values of the branch column:");
        label.setZz_i18n("BranchValuesForm.Label");
        mainPanel.add(label, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JScrollPane scrollPane = new JScrollPane();
        // Only the list's cell grows with the form, and 250 by 300 is its preferred size.
        mainPanel.add(scrollPane, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, new Dimension(250, 300), null, 0, false));
        branchesList = new JList();
        scrollPane.setViewportView(branchesList);
        closeButton = new MgButton();
        closeButton.setText("Close");
        closeButton.setZz_i18n("BranchValuesForm.CloseButton");
        // Anchoring east puts the button at the right edge, under the list.
        mainPanel.add(closeButton, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    }

    /**
     * Returns the designer-built panel, which the constructor adds to this form.
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
