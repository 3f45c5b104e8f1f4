/*
 * Shows one recorded dispatch event as a read-only form: the event's timestamp in a date chooser,
 * its shipping instructions in a text area, and its order lines in a table. The constructor builds
 * the components through $$$setupUI$$$ and then places a JSuperTable, configured by
 * getTableColumnProviders, inside the lines panel. updateForm copies one event's values into those
 * components and can be called again to show another event, while getComponent hands out the root
 * panel for embedding.
 */
package si.quasara.blagajna.order.gui.edit.eventforms;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.AbstractTableColumnProvider;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.MutableListModelSetImpl;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.event.DispatchEvent;
import si.quasara.common.gui.date.JDateTimeChooser;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgTextArea;
import si.quasara.common.gui.renderer.MgTableCellRenderer;
import si.quasara.common.i18n.DateFormatKey;

/**
 * DispatchEvent event form.
 */
public class DispatchEventForm implements EventForm<DispatchEvent> {

    /**
     * Root panel holding every component; getComponent and $$$getRootComponent$$$ both return this
     * same instance.
     */
    private JPanel mainPanel;

    private MgTextArea shippingInstructionsTextArea;
    private JDateTimeChooser dispatchDateField;
    /**
     * Created by $$$setupUI$$$ with a designer grid layout, which the constructor swaps for a
     * BorderLayout so the table becomes its only child.
     */
    private JPanel dispatchLinesPanel;

    private JSuperTable superTable;

    @SuppressWarnings("WeakerAccess")
    public DispatchEventForm() {
        // Must run first, because it creates dispatchLinesPanel and the other fields; calling the
        // later lines without it would throw a NullPointerException.
        $$$setupUI$$$();
        superTable = new JSuperTable(getTableColumnProviders());
        dispatchLinesPanel.setLayout(new BorderLayout());
        // Adding without a constraint places the table in BorderLayout's center, so it takes the
        // whole panel.
        dispatchLinesPanel.add(superTable);
    }

    /**
     * Builds a new fixed-size list of four column definitions on each call; the table reads rows
     * as OrderLine objects.
     */
    public static List<? extends TableColumnProvider> getTableColumnProviders() {
        return Arrays.asList(
                new AbstractTableColumnProvider("lineNumber", I18n.i18n("DispatchEventForm.OrderLineNumberColumn", "Order line"), Integer.class) {
                    @Override
                    public Object getData(int rowIndex, Object object) {
                        // The number comes from the row position, not from the line's data: row
                        // index 0 shows 1, row index 4 shows 5.
                        return rowIndex + 1;
                    }
                },
                new PropertyPathTableColumnProvider("productName", I18n.i18n("DispatchEventForm.ProductNameColumn", "Product"), String.class, "productName"),
                new PropertyPathTableColumnProvider("expectedDeliveryDate", I18n.i18n("DispatchEventForm.ExpectedDeliveryDateColumn", "Expected delivery date"), String.class,
                        "expectedDeliveryDate", new MgTableCellRenderer(I18n.getDateFormat(DateFormatKey.SHORT_DATE)), false),
                new AbstractTableColumnProvider("amountDispatched", I18n.i18n("DispatchEventForm.AmountDispatchedColumn", "Amount dispatched"), String.class) {
                    @Override
                    public Object getData(int rowIndex, Object object) {
                        // A null row gives an empty cell instead of failing; a non-null row that
                        // is not an OrderLine would throw ClassCastException on the cast.
                        if (object != null) {
                            OrderLine orderLine = (OrderLine) object;
                            return orderLine.getQuantity().toLocalizedString();
                        } else {
                            return "";
                        }
                    }

                }

        );
    }

    @Override
    public JPanel getComponent() {
        return mainPanel;
    }

    @Override
    public void updateForm(DispatchEvent event) {
        dispatchDateField.setDate(event.getTimestamp());
        shippingInstructionsTextArea.setText(event.getShippingInstructions());
        // Each call wraps the event's lines in a new model, replacing all rows from any previously
        // shown event.
        superTable.setListModel(new MutableListModelSetImpl<>(event.getOrderLines()));
    }

    /**
     * Builds the form layout (UI designer generated).
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        // The grid has three rows and two columns: date in row 0, instructions in row 1, and the
        // lines panel spanning both columns in row 2.
        mainPanel.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1));
        MgLabel dateLabel = new MgLabel();
        dateLabel.setText("Date:");
        dateLabel.setZz_i18n("DispatchEventForm.DateLabel");
        mainPanel.add(dateLabel, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        MgLabel shippingInstructionsLabel = new MgLabel();
        shippingInstructionsLabel.setText("Shipping instructions:");
        shippingInstructionsLabel.setZz_i18n("DispatchEventForm.ShippingInstructionsLabel");
        mainPanel.add(shippingInstructionsLabel, new GridConstraints(1, 0, 1, 1, 9, 0, 0, 0, null, null, null, 0, false));
        JScrollPane shippingInstructionsScrollPane = new JScrollPane();
        shippingInstructionsScrollPane.setEnabled(true);
        mainPanel.add(shippingInstructionsScrollPane, new GridConstraints(1, 1, 1, 1, 0, 3, 5, 3, null, null, null, 0, false));
        shippingInstructionsTextArea = new MgTextArea();
        // Display only; the text area cannot be edited, and two rows set its initial height inside
        // the scroll pane.
        shippingInstructionsTextArea.setEditable(false);
        shippingInstructionsTextArea.setRows(2);
        shippingInstructionsScrollPane.setViewportView(shippingInstructionsTextArea);
        dispatchLinesPanel = new JPanel();
        dispatchLinesPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(dispatchLinesPanel,
                new GridConstraints(2, 0, 1, 2, 0, 3, 3, 5, null, new Dimension(600, -1), null, 0, false));
        dispatchDateField = new JDateTimeChooser();
        // The date is shown but cannot be edited, matching the read-only text area.
        dispatchDateField.setEditable(false);
        mainPanel.add(dispatchDateField, new GridConstraints(0, 1, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
    }

    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
