/*
 * Offers a two-list chooser: the left list holds the chosen items, the right list holds the rest
 * of a master list, and four buttons move items between them. Both lists sit on DefaultListModel
 * fields, and every move adds to one model and removes from the other. setAllData should come
 * before setSelectedData, because setSelectedData rebuilds the right list from the stored master
 * list. Each button is wired through ForwardingActionListener to this panel, and one dispatcher
 * registered on the panel maps each action command to a move method.
 */
package si.quasara.blagajna.common.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;

import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgList;

/**
 * Two lists side by side: selected items on the left, remaining items on the right,
 * with buttons to move items between them.
 */
public class JSuperListSelector<ELEMENT> extends JPanel {
    /**
     * Root of the form built by the setup method, and the only child added to this panel.
     */
    private JPanel mainPanel;
    private JLabel leftTitleLabel;
    private JLabel rightTitleLabel;
    private MgButton addAllButton;
    private MgButton addSelectedButton;
    private MgButton removeSelectedButton;
    private MgButton removeAllButton;
    /**
     * Left list, showing the chosen items.
     */
    private MgList selectedItemsList;
    /**
     * Right list, showing the items not yet chosen.
     */
    private MgList allItemsList;

    /**
     * Backs the left list and holds the chosen items in the order they were added; isSelected
     * tests membership here using equals.
     */
    DefaultListModel selectedListModel = new DefaultListModel();
    /**
     * Backs the right list and holds the master items not currently chosen; setAllData rebuilds
     * it.
     */
    DefaultListModel allListModel = new DefaultListModel();
    /**
     * Master list, kept so setSelectedData can rebuild the right list; it is stored as given,
     * including null.
     */
    private List<ELEMENT> allData;

    /**
     * Empty titles overwrite the form's placeholder label texts.
     */
    public JSuperListSelector() {
        this("", "");
    }

    public JSuperListSelector(String leftPanelTitle, String rightPanelTitle) {
        // A null renderer leaves both lists with their default renderers.
        this(leftPanelTitle, rightPanelTitle, null);
    }

    public JSuperListSelector(String leftPanelTitle, String rightPanelTitle, ListCellRenderer renderer) {
        super(new BorderLayout());

        // Must run first, because it creates every label, button and list that the later lines
        // use; until it runs those fields are null.
        $$$setupUI$$$();

        // Only the form's root panel is added, and it fills this BorderLayout's center.
        add(mainPanel);

        setLeftPanelTitle(leftPanelTitle);
        setRightPanelTitle(rightPanelTitle);

        // Registered in listenerList under ActionListener.class. The tested commands match the
        // ones set on the buttons and lists in the setup method, and any other command is ignored.
        listenerList.add(ActionListener.class, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if ("AddAll".equals(e.getActionCommand())) {
                    selectAllItems();
                } else if ("RemoveAll".equals(e.getActionCommand())) {
                    removeAllItems();
                } else if ("AddSelected".equals(e.getActionCommand())) {
                    addSelected();
                } else if ("RemoveSelected".equals(e.getActionCommand())) {
                    removeSelected();
                }
            }
        });

        // Each button gets its own ForwardingActionListener built on this panel; the commands the
        // buttons carry are the ones the dispatcher above tests.
        addAllButton.addActionListener(new ForwardingActionListener(this));
        removeAllButton.addActionListener(new ForwardingActionListener(this));
        addSelectedButton.addActionListener(new ForwardingActionListener(this));
        removeSelectedButton.addActionListener(new ForwardingActionListener(this));

        // Models are attached after setup, so both lists start empty until setAllData fills the
        // right model.
        selectedItemsList.setModel(selectedListModel);
        allItemsList.setModel(allListModel);

        if (renderer != null) {
            selectedItemsList.setCellRenderer(renderer);
            allItemsList.setCellRenderer(renderer);
        }
    }

    /**
     * Rebuilds the right list from the master list and skips any item already in the left list, so
     * chosen items stay off the right. Example: master [A,B,C] with left [B] gives right [A,C]. A
     * null argument is stored but leaves the right model untouched.
     */
    public void setAllData(List<ELEMENT> allData) {
        this.allData = allData;
        if (allData != null) {
            allListModel.clear();
            for (ELEMENT item : allData) {
                if (!isSelected(item)) {
                    allListModel.addElement(item);
                }
            }
        }
    }

    public void setSelectedData(List<ELEMENT> selectedData) {
        // Clearing first means setAllData below finds no chosen items and puts the whole master
        // list back on the right.
        selectedListModel.clear();
        setAllData(allData);
        // Each given item is appended on the left even if it is not in the master list.
        // removeElement drops only the first equal entry on the right and does nothing when there
        // is none. Example: master [A,B,C] with given [C,A] gives left [C,A] and right [B].
        for (Object selectedItem : selectedData) {
            selectedListModel.addElement(selectedItem);
            allListModel.removeElement(selectedItem);
        }
    }

    public boolean isSelected(ELEMENT item) {
        return selectedListModel.contains(item);
    }

    public List<ELEMENT> getSelectedData() {
        // Returns a fresh ArrayList of the left items in display order, so changing the result
        // does not touch the model.
        return new ArrayList<ELEMENT>((List) Arrays.asList(selectedListModel.toArray()));
    }

    /**
     * Reads by index and clears only after the loop, so the indexes stay stable while copying.
     * Example: left [A] and right [B,C] become left [A,B,C] and right [].
     */
    public void selectAllItems() {
        for (int i = 0; i < allListModel.getSize(); i++) {
            selectedListModel.addElement(allListModel.getElementAt(i));
        }
        allListModel.clear();
    }

    /**
     * Returned items are appended at the end of the right list, so the master order is not
     * restored.
     */
    public void removeAllItems() {
        for (int i = 0; i < selectedListModel.getSize(); i++) {
            allListModel.addElement(selectedListModel.getElementAt(i));
        }
        selectedListModel.clear();
    }

    /**
     * Each value selected on the right is appended at the end of the left list in selection order,
     * and its first equal entry is removed from the right.
     */
    public void addSelected() {
        Object[] object = allItemsList.getSelectedValues();
        for (Object o : object) {
            selectedListModel.addElement(o);
            allListModel.removeElement(o);
        }
    }

    /**
     * Mirror of addSelected: each value selected on the left goes to the end of the right list and
     * is removed from the left.
     */
    public void removeSelected() {
        Object[] object = selectedItemsList.getSelectedValues();
        for (Object o : object) {
            allListModel.addElement(o);
            selectedListModel.removeElement(o);
        }
    }

    public void setLeftPanelTitle(String title) {
        leftTitleLabel.setText(title);
    }

    public void setRightPanelTitle(String title) {
        rightTitleLabel.setText(title);
    }

    /**
     * Builds the form components and their layout.
     */
    private void $$$setupUI$$$() {
        // Lays out a grid of 2 rows and 3 columns. Row 0 holds the titles over the outer columns;
        // row 1 holds the left scroll pane, the button column and the right scroll pane. The -1
        // gaps use the layout's default spacing.
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(2, 3, new Insets(0, 0, 0, 0), -1, -1));
        leftTitleLabel = new JLabel();
        // Placeholder text; the constructor always overwrites it with the given left title.
        leftTitleLabel.setText("_Selected items:");
        mainPanel.add(leftTitleLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JScrollPane scrollPane1 = new JScrollPane();
        // Both scroll panes can shrink and want to grow in both directions, so the lists take any
        // extra space while the button column keeps a fixed size.
        mainPanel.add(scrollPane1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        selectedItemsList = new MgList();
        // Carries the same command as the ">" button, which is the value the dispatcher tests.
        selectedItemsList.setActionCommand("RemoveSelected");
        selectedItemsList.setVisibleRowCount(5);
        scrollPane1.setViewportView(selectedItemsList);
        final JPanel panel1 = new JPanel();
        // Four rows in one column; the two final flags make the cells share the same width and
        // height, so the buttons line up.
        panel1.setLayout(new GridLayoutManager(4, 1, new Insets(0, 0, 0, 0), -1, -1, true, true));
        mainPanel.add(panel1, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        removeAllButton = new MgButton();
        removeAllButton.setActionCommand("RemoveAll");
        removeAllButton.setText(">>");
        removeAllButton.setZz_i18n("ListSelectorForm.RemoveAllButton");
        // Rows from top to bottom are AddAll, AddSelected, RemoveSelected and RemoveAll, and each
        // arrow points toward the list that receives the items. The preferred width is 105, and -1
        // leaves the height to the button.
        panel1.add(removeAllButton, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(105, -1), null, 0, false));
        removeSelectedButton = new MgButton();
        removeSelectedButton.setActionCommand("RemoveSelected");
        removeSelectedButton.setText(">");
        removeSelectedButton.setZz_i18n("ListSelectorForm.RemoveSelectedButton");
        panel1.add(removeSelectedButton, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(105, -1), null, 0, false));
        addSelectedButton = new MgButton();
        addSelectedButton.setActionCommand("AddSelected");
        addSelectedButton.setText("<");
        addSelectedButton.setZz_i18n("ListSelectorForm.AddSelectedButton");
        panel1.add(addSelectedButton, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(105, -1), null, 0, false));
        addAllButton = new MgButton();
        addAllButton.setActionCommand("AddAll");
        addAllButton.setText("<<");
        addAllButton.setZz_i18n("ListSelectorForm.AddAllButton");
        panel1.add(addAllButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(105, -1), null, 0, false));
        rightTitleLabel = new JLabel();
        // Placeholder text; the constructor always overwrites it with the given right title.
        rightTitleLabel.setText("_All items:");
        mainPanel.add(rightTitleLabel, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JScrollPane scrollPane2 = new JScrollPane();
        mainPanel.add(scrollPane2, new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        allItemsList = new MgList();
        // Carries the same command as the "<" button.
        allItemsList.setActionCommand("AddSelected");
        allItemsList.setVisibleRowCount(5);
        scrollPane2.setViewportView(allItemsList);
    }

    /**
     * Returns the inner form panel, not this wrapper that contains it.
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
