/*
 * Base class for the settings pages: it lays out their editors in a two-column grid and keeps
 * grouped editors in sync. Subclasses build their rows in updateForm, which runs after all
 * children are removed, and each add call puts exactly two children into the panel: a label-like
 * component and its editor. The layout manager reads the children by index in pairs, so every row
 * depends on that two-per-row rule. A SettingsItemComponent becomes an expandable group: a
 * checkbox and common editor row, then one row per individual field. Listeners copy values from
 * the common editor to the individual fields and fold the individual values back into it, and two
 * flags stop the two directions from setting each other off.
 */
package si.quasara.blagajna.common.workstation.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.LayoutManager2;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import si.quasara.blagajna.common.gui.ObjectAbstractEditForm;
import si.quasara.blagajna.common.workstation.SettingsBundle;
import si.quasara.blagajna.common.workstation.gui.settingseditors.GlobalSettingsEditor;
import si.quasara.blagajna.common.workstation.gui.settingseditors.GuiField;
import si.quasara.blagajna.common.workstation.gui.settingseditors.PartialGuiField;
import si.quasara.blagajna.common.workstation.gui.settingseditors.SettingsItemComponent;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.Pair;
import si.quasara.common.gui.PlusMinusIcon;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.i18n.WidgetI18n;
import si.quasara.common.util.ObjectUtils;

public abstract class SettingsPanel extends ObjectAbstractEditForm<SettingsBundle> {

    /**
     * Shared by all sync listeners of this panel: each is set only while that side is writing to
     * the other side, and the other side's listeners return early.
     */
    private boolean handlingCommonEditorChange;
    private boolean handlingIndividualEditorChange;

    public SettingsPanel(String title) {
        super(title, false);
        // The gaps are 10 pixels between the two columns and 10 pixels between rows.
        setLayout(new MyLayoutManager(10, 10));
    }

    public void add(String labelText, JComponent component, boolean isHardcodedUser) {
        add(null, labelText, component, isHardcodedUser);
    }

    public void add(WidgetI18n settingName, JComponent component, boolean isHardcodedUser) {
        add(settingName, null, component, isHardcodedUser);
    }

    public void add(WidgetI18n settingName, GlobalSettingsEditor editor, boolean isHardcodedUser) {
        add(settingName, null, editor.getSettingsPanel(), isHardcodedUser);
    }

    private void add(WidgetI18n settingName, String labelText, JComponent component, boolean isHardcodedUser) {
        // A setting marked for the hardcoded user adds nothing at all for other users, so the
        // pairs of children stay aligned.
        if (isHardcodedUser && !User.currentUser().isHardcoded()) return;

        // Plain components become a label-plus-component row; a SettingsItemComponent instead
        // becomes a checkbox row plus one row per individual field.
        if (component instanceof SettingsItemComponent) {
            add(settingName, (SettingsItemComponent) component, isHardcodedUser);
        } else {
            // The plain text label is used when given; otherwise the label is built from the
            // widget i18n key.
            MgLabel mgLabel = labelText == null ? new MgLabel(settingName) : new MgLabel(labelText);
            if (isHardcodedUser) mgLabel.setFont(mgLabel.getFont().deriveFont(Font.ITALIC));
            add(mgLabel);
            add(component);
        }
    }

    /**
     * Expanded (checkbox selected) shows the individual label and field rows and hides the common
     * editor; collapsed shows only the common editor. It starts expanded when there is more than
     * one individual field: with 3 fields it starts expanded, with 1 field it starts collapsed.
     */
    private void add(WidgetI18n settingName, SettingsItemComponent settingsItemComponent, boolean isHardcodedUser) {
        final JComponent commonEditor = settingsItemComponent.getCommonEditor().getFieldComponent();
        final MgCheckBox checkBox = new MgCheckBox(settingName);

        boolean guiFieldVisibility = settingsItemComponent.getGuiFieldComponents().size() > 1;

        checkBox.setSelected(guiFieldVisibility);
        commonEditor.setVisible(!guiFieldVisibility);

        if (isHardcodedUser) checkBox.setFont(checkBox.getFont().deriveFont(Font.ITALIC));

        checkBox.setVerticalAlignment(SwingConstants.CENTER);
        // The icon follows the checkbox state and is set again by the listener on every toggle.
        checkBox.setIcon(checkBox.isSelected() ? PlusMinusIcon.PLUS_ICON : PlusMinusIcon.MINUS_ICON);

        checkBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                checkBox.setIcon(checkBox.isSelected() ? PlusMinusIcon.PLUS_ICON : PlusMinusIcon.MINUS_ICON);

                for (Pair<JLabel, GuiField> pair : settingsItemComponent.getGuiFieldComponents()) {
                    // Each toggle shows or hides every individual label and field together, and
                    // the common editor always takes the opposite visibility.
                    pair.getFirst().setVisible(e.getStateChange() == ItemEvent.SELECTED);
                    pair.getSecond().getFieldComponent().setVisible(e.getStateChange() == ItemEvent.SELECTED);
                }

                commonEditor.setVisible(e.getStateChange() == ItemEvent.DESELECTED);
            }
        });

        GuiField commonEditorGuiField = settingsItemComponent.getCommonEditor();

        // A partial common editor syncs one part, by index, at a time; any other editor syncs its
        // whole value.
        if (commonEditorGuiField instanceof PartialGuiField) {
            PartialGuiField partialGuiField = (PartialGuiField) commonEditorGuiField;
            partialGuiField.addPartialStateChangedListener(new MyCommonPartialGuiFieldListener(settingsItemComponent));
        } else {
            commonEditorGuiField.addStateChangedListener(new MyCommonGuiFieldListener(settingsItemComponent));
        }

        // The checkbox and the common editor form one layout row: the checkbox sits in the left
        // column.
        add(checkBox);
        add(commonEditor);

        // One listener instance is shared by all non-partial individual fields, while each partial
        // field gets its own.
        final GuiFieldListener individualEditorListener = new MyIndividualGuiFieldListener(settingsItemComponent);

        for (Pair<JLabel, GuiField> pair : settingsItemComponent.getGuiFieldComponents()) {
            JLabel label = pair.getFirst();
            // The initial visibility of each label and field must match the checkbox state set
            // above, since the item listener only runs on later toggles.
            label.setVisible(guiFieldVisibility);
            add(label);

            GuiField guiField = pair.getSecond();

            if (guiField instanceof PartialGuiField) {
                PartialGuiField partialGuiField = (PartialGuiField) guiField;
                partialGuiField.addPartialStateChangedListener(new MyIndividualPartialGuiFieldListener(settingsItemComponent));
            } else {
                guiField.addStateChangedListener(individualEditorListener);
            }

            guiField.getFieldComponent().setVisible(guiFieldVisibility);
            add(guiField.getFieldComponent());
        }
    }

    @Override
    protected void updateForm(boolean isClone) {
        // Removes every child first, so the subclass's updateForm rebuilds all rows from scratch
        // instead of adding to the old ones.
        removeAll();
        updateForm();
    }

    protected abstract void updateForm();


    //LAYOUT MANAGER

    private static class MyLayoutManager implements LayoutManager2 {

        private int hgap;
        private int vgap;

        public MyLayoutManager(int hgap, int vgap) {
            this.hgap = hgap;
            this.vgap = vgap;
        }

        /**
         * The add, remove and invalidate callbacks do nothing, because the layout keeps no cache
         * and reads the children by index on each pass.
         */
        public void addLayoutComponent(String name, Component comp) {
        }

        public void removeLayoutComponent(Component comp) {
        }

        public void addLayoutComponent(Component comp, Object constraints) {
        }

        public float getLayoutAlignmentX(Container target) {
            return 0;
        }

        public float getLayoutAlignmentY(Container target) {
            return 0;
        }

        public void invalidateLayout(Container target) {
        }

        /**
         * Adds the row gap plus the taller visible component for each row that has any visible
         * component; the widths, however, count hidden rows too.
         */
        public Dimension minimumLayoutSize(Container parent) {
            int height = 0;
            int col2Width = 0;
            int col3Width = 0;

            for (int row = 0; row < getRowCount(parent); row++) {
                Component component2 = parent.getComponent(row * 2);
                Component component3 = parent.getComponent(row * 2 + 1);
                Dimension minSize2 = component2.getMinimumSize();
                Dimension minSize3 = component3.getMinimumSize();
                if (component2.isVisible()) {
                    if (component3.isVisible()) height += vgap + Math.max(minSize2.height, minSize3.height);
                    else height += vgap + minSize2.height;
                } else if (component3.isVisible()) height += vgap + minSize3.height;
                col2Width = Math.max(col2Width, minSize2.width);
                col3Width = Math.max(col3Width, minSize3.width);
            }

            return new Dimension(col2Width + hgap + col3Width, height);
        }

        private int getRowCount(Container parent) {
            // Integer division: a trailing odd child forms no row and is never placed.
            return parent.getComponentCount() / 2;
        }

        /**
         * Counts a row only when its left component is visible, adding the gap plus the taller of
         * the two heights. Example: two visible rows of heights 20 and 30 with gap 10 give
         * 10+20+10+30 = 60.
         */
        public Dimension preferredLayoutSize(Container parent) {
            int height = 0;
            int col2Width = 0;
            int col3Width = 0;

            for (int row = 0; row < getRowCount(parent); row++) {
                Component component2 = parent.getComponent(row * 2);
                Component component3 = parent.getComponent(row * 2 + 1);
                Dimension size2 = component2.getPreferredSize();
                Dimension size3 = component3.getPreferredSize();
                if (component2.isVisible()) {
                    height += vgap + Math.max(size2.height, size3.height);
                }
                col2Width = Math.max(col2Width, size2.width);
                col3Width = Math.max(col3Width, size3.width);
            }

            return new Dimension(col2Width + hgap + col3Width, height);
        }

        public Dimension maximumLayoutSize(Container target) {
            return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
        }

        public void layoutContainer(Container parent) {
            // The left column is as wide as the widest preferred left component, including hidden
            // rows, so hiding a row does not change the column width.
            int col2Width = getPreferredColWidth(parent, 0);
            int y = 0;

            for (int row = 0; row < getRowCount(parent); row++) {
                Component component2 = parent.getComponent(row * 2);
                Component component3 = parent.getComponent(row * 2 + 1);
                int rowHeight;

                // A row whose left component is hidden gets height 0 and no gap, so it collapses;
                // the right component is sized to the row height.
                if (component2.isVisible()) {
                    rowHeight = Math.max(component2.getPreferredSize().height,
                            component3.isVisible() ? component3.getPreferredSize().height : 0);
                } else {
                    rowHeight = 0;
                }

                component2.setBounds(0, y, col2Width, component2.getPreferredSize().height);
                component3.setBounds(col2Width + hgap, y, component3.getPreferredSize().width, rowHeight);

                // The gap follows each visible row, so y advances by the row height plus 10 only
                // for visible rows.
                y += rowHeight + (component2.isVisible() ? vgap : 0);
            }
        }

        /**
         * Returns the largest preferred width among the components at index row*2+column; here
         * column 0 is the left column.
         */
        private int getPreferredColWidth(Container parent, int column) {
            int col1Width = 0;
            for (int row = 0; row < getRowCount(parent); row++) {
                Component component1 = parent.getComponent(row * 2 + column);
                Dimension size1 = component1.getPreferredSize();
                col1Width = Math.max(col1Width, size1.width);
            }
            return col1Width;
        }
    }

    private class MyCommonPartialGuiFieldListener implements PartialGuiFieldListener {

        private final SettingsItemComponent settingsItemComponent;

        public MyCommonPartialGuiFieldListener(SettingsItemComponent settingsItemComponent) {
            this.settingsItemComponent = settingsItemComponent;
        }

        @Override
        public void partialStateChanged(PartialGuiField guiField, int index) {
            // Ignores the change while individual fields are updating the common editor, which
            // would otherwise echo the value straight back.
            if (handlingIndividualEditorChange) return;

            handlingCommonEditorChange = true;

            try {
                // A partial common editor's data is an array, and index picks the part that
                // changed.
                Object[] data = (Object[]) (Object[]) guiField.getData();
                Object dataValue = data[index];

                // An UNDEFINED part means the individual fields differ, so they are left as they
                // are rather than overwritten.
                if (dataValue != GuiField.UNDEFINED) {
                    for (Pair<JLabel, GuiField> pair : settingsItemComponent.getGuiFieldComponents()) {
                        // The cast assumes every individual field is partial whenever the common
                        // editor is.
                        PartialGuiField field = (PartialGuiField) pair.getSecond();
                        field.setPartialData(dataValue, index);
                    }
                }

            } finally {
                // The flag is reset in finally, so a failure during the copy does not leave
                // syncing blocked for good.
                handlingCommonEditorChange = false;
            }
        }
    }

    private class MyCommonGuiFieldListener implements GuiFieldListener {

        private final SettingsItemComponent settingsItemComponent;

        public MyCommonGuiFieldListener(SettingsItemComponent settingsItemComponent) {
            this.settingsItemComponent = settingsItemComponent;
        }

        @Override
        public void stateChanged(GuiField guiField) {
            if (handlingIndividualEditorChange) return;

            handlingCommonEditorChange = true;

            try {
                Object data = guiField.getData();

                // Copies the common value into every individual field unless it is UNDEFINED,
                // which only stands for mixed values.
                if (data != GuiField.UNDEFINED) {
                    for (Pair<JLabel, GuiField> pair : settingsItemComponent.getGuiFieldComponents()) {
                        GuiField field = pair.getSecond();
                        field.setData(data);
                    }
                }

            } finally {
                handlingCommonEditorChange = false;
            }

        }
    }

    private class MyIndividualGuiFieldListener implements GuiFieldListener {

        private final SettingsItemComponent settingsItemComponent;

        public MyIndividualGuiFieldListener(SettingsItemComponent settingsItemComponent) {
            this.settingsItemComponent = settingsItemComponent;
        }

        @Override
        public void stateChanged(GuiField guiField) {
            // Returns while the common editor is pushing values down, so those writes do not
            // collapse the common editor back to UNDEFINED along the way.
            if (handlingCommonEditorChange) return;

            handlingIndividualEditorChange = true;

            try {
                // Compares each field only with the one before it; for values 5, 5, 7 the second
                // comparison differs, so the common editor shows UNDEFINED.
                boolean allObjectsEqual = true;
                Object previousObject = null;
                boolean firstField = true;

                for (Pair<JLabel, GuiField> pair : settingsItemComponent.getGuiFieldComponents()) {
                    Object currentObject = pair.getSecond().getData();

                    // No comparison is made for the first field.
                    if (!firstField && ObjectUtils.isDifferent(previousObject, currentObject)) {
                        allObjectsEqual = false;
                    }

                    previousObject = currentObject;
                    firstField = false;
                }

                if (allObjectsEqual) {
                    // When all are equal, the changed field's value matches all the others, so it
                    // serves as the common value.
                    settingsItemComponent.getCommonEditor().setData(guiField.getData());
                } else {
                    settingsItemComponent.getCommonEditor().setData(GuiField.UNDEFINED);
                }

            } finally {
                handlingIndividualEditorChange = false;
            }
        }
    }

    private class MyIndividualPartialGuiFieldListener implements PartialGuiFieldListener {

        private final SettingsItemComponent settingsItemComponent;

        public MyIndividualPartialGuiFieldListener(SettingsItemComponent settingsItemComponent) {
            this.settingsItemComponent = settingsItemComponent;
        }

        @Override
        public void partialStateChanged(PartialGuiField guiField, int index) {
            // This is the per-part version of the individual listener: only the part at index is
            // compared, and only that part is set on the common editor.
            if (handlingCommonEditorChange) return;

            handlingIndividualEditorChange = true;

            try {
                boolean allObjectsEqual = true;
                Object previousObject = null;
                boolean firstField = true;

                for (Pair<JLabel, GuiField> pair : settingsItemComponent.getGuiFieldComponents()) {
                    PartialGuiField partialGuiField = (PartialGuiField) pair.getSecond();
                    Object currentObject = partialGuiField.getPartialData(index);

                    if (!firstField && ObjectUtils.isDifferent(previousObject, currentObject)) {
                        allObjectsEqual = false;
                    }

                    previousObject = currentObject;
                    firstField = false;
                }

                // The common editor must be partial here as well, because the individual fields
                // were given partial listeners.
                PartialGuiField partialCommonEditor = (PartialGuiField) settingsItemComponent.getCommonEditor();

                if (allObjectsEqual) {
                    partialCommonEditor.setPartialData(guiField.getPartialData(index), index);
                } else {
                    partialCommonEditor.setPartialData(GuiField.UNDEFINED, index);
                }

            } finally {
                handlingIndividualEditorChange = false;
            }
        }
    }
}
