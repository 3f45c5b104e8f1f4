/*
 * Form panel for the grid size of a product selector page, where a checkbox chooses the default
 * size instead of explicit row and column counts. setDimensions loads a size into the widgets, and
 * getDimensions builds one back from them, mapping columns to width and rows to height. The
 * checkbox keeps both number fields disabled while it is ticked. OK and Cancel send an ActionEvent
 * with that command to every listener added through addActionListener; the panel itself does not
 * act on the values.
 */
package si.quasara.blagajna.product.selector.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JPanel;

import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgIntegerField;
import si.quasara.common.gui.mgwidget.MgLabel;

/**
 * Asks for the rows and columns of a product selector page. getDimensions gives columns as width
 * and rows as height, or null for the default size. OK fires "OK", Cancel fires "Cancel".
 */
public class ProductSelectorPageDimensionsForm extends JPanel {
    private JPanel mainPanel;
    private MgCheckBox defaultDimensionsCheckBox;
    private MgIntegerField rowsField;
    private MgIntegerField colsField;
    private MgButton okButton;
    private MgButton cancelButton;

    public ProductSelectorPageDimensionsForm() {
        super(new BorderLayout());
        $$$setupUI$$$();
        add(mainPanel);
        // Keeps the number fields in step with the checkbox whenever the user toggles it; values
        // already typed stay in the fields.
        defaultDimensionsCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                rowsField.setEnabled(!defaultDimensionsCheckBox.isSelected());
                colsField.setEnabled(!defaultDimensionsCheckBox.isSelected());
            }
        });
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                fireActionPerformed("OK");
            }
        });
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                fireActionPerformed("Cancel");
            }
        });
    }

    public void setDimensions(Dimension dimensions) {
        // Setting the checkbox from code does not fire its action listener, so the enabled state
        // of both fields is set explicitly below.
        defaultDimensionsCheckBox.setSelected(dimensions == null);
        // A size of width 5 and height 3 shows 3 rows and 5 columns; a null size empties both
        // fields.
        rowsField.setValue(dimensions == null ? null : dimensions.height);
        colsField.setValue(dimensions == null ? null : dimensions.width);
        rowsField.setEnabled(dimensions != null);
        colsField.setEnabled(dimensions != null);
    }

    public Dimension getDimensions() {
        // Null means the default size: it is returned when the checkbox is ticked or when either
        // field is empty, so half-filled input also falls back to the default.
        if (defaultDimensionsCheckBox.isSelected() || rowsField.getValue() == null || colsField.getValue() == null) {
            return null;
        }
        // Dimension takes width then height, so 4 rows and 6 columns give width 6 and height 4;
        // the numbers are passed on as typed.
        return new Dimension(colsField.getValue(), rowsField.getValue());
    }

    public void addActionListener(ActionListener listener) {
        // Listeners go into the list inherited from JComponent, which fireActionPerformed walks on
        // each button press.
        listenerList.add(ActionListener.class, listener);
    }

    private void fireActionPerformed(String command) {
        // The event source is this panel, not the pressed button, and the command is the string OK
        // or Cancel.
        ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, command);
        for (ActionListener listener : listenerList.getListeners(ActionListener.class)) {
            listener.actionPerformed(event);
        }
    }

    /**
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        // Four rows by two columns with a 10-pixel margin: the checkbox across both columns, the
        // rows field, the columns field, then the buttons spanning both columns at the right.
        mainPanel.setLayout(new GridLayoutManager(4, 2, new Insets(10, 10, 10, 10), -1, -1));
        defaultDimensionsCheckBox = new MgCheckBox();
        defaultDimensionsCheckBox.setText("Default dimensions");
        defaultDimensionsCheckBox.setZz_i18n("ProductSelectorPageDimensionsForm.DefaultDimensions");
        mainPanel.add(defaultDimensionsCheckBox, new GridConstraints(0, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel rowsLabel = new MgLabel();
        rowsLabel.setText("Rows:");
        rowsLabel.setZz_i18n("ProductSelectorPageDimensionsForm.RowsLabel");
        mainPanel.add(rowsLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        rowsField = new MgIntegerField();
        // Both number fields prefer a width of 60 pixels.
        mainPanel.add(rowsField, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(60, -1), null, 0, false));
        final MgLabel colsLabel = new MgLabel();
        colsLabel.setText("Columns:");
        colsLabel.setZz_i18n("ProductSelectorPageDimensionsForm.ColumnsLabel");
        mainPanel.add(colsLabel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        colsField = new MgIntegerField();
        mainPanel.add(colsField, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(60, -1), null, 0, false));
        final JPanel buttonsPanel = new JPanel();
        buttonsPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(buttonsPanel, new GridConstraints(3, 0, 1, 2, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        okButton = new MgButton();
        okButton.setText("OK");
        buttonsPanel.add(okButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        cancelButton = new MgButton();
        cancelButton.setText("Cancel");
        buttonsPanel.add(cancelButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        rowsLabel.setLabelFor(rowsField);
        colsLabel.setLabelFor(colsField);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
