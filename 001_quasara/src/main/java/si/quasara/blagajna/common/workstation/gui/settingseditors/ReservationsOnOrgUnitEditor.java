/*
 * Builds a Swing panel of five reservation settings inputs and presents them as one value split
 * into numbered positions. The constructor lays out the labelled inputs, gathers them into a list
 * whose index is the position, and hands that list to the inherited addForwardingListeners.
 * getPartialData and setPartialData read or write one input by index. getData and setData pass the
 * whole value to PartialGuiFieldHelper, with the list size as the position count. $$$setupUI$$$
 * has to run before the list is built, because it is the step that creates the inputs.
 */
package si.quasara.blagajna.common.workstation.gui.settingseditors;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import si.quasara.blagajna.common.gui.JSelectListField;
import si.quasara.blagajna.inventory.data.ResourceType;
import si.quasara.common.gui.JDurationField;
import si.quasara.common.gui.date.JTimeChooser;
import si.quasara.common.gui.mgwidget.MgIntegerField;
import si.quasara.common.gui.mgwidget.MgLabel;

/**
 * Reservation settings. The positions follow the property names that the settings form
 * passes:
 * 0 defaultReservationDuration, 1 defaultReservationTimeRounding, 2 reservationStartTime,
 * 3 reservationStopTime, 4 reservationResourceTypes.
 */
public class ReservationsOnOrgUnitEditor extends JPartialGuiFieldsPanel implements PartialGuiField {

    /**
     * Root panel built by $$$setupUI$$$. The constructor adds it to this component, whose
     * BorderLayout puts it in the centre, so it fills the editor.
     */
    private JPanel mainPanel;
    private JDurationField defaultReservationDurationField;
    private MgIntegerField defaultReservationTimeRoundingField;
    private JTimeChooser reservationStartTimeChooser;
    private JTimeChooser reservationStopTimeChooser;
    private JSelectListField reservationResourceTypesField;

    /**
     * Inputs in position order: index i of this list is position i for getPartialData and
     * setPartialData. Its order must stay in step with the numbering in the class comment.
     */
    private List<? extends GuiField> components;

    public ReservationsOnOrgUnitEditor() {
        // Must come first, because this call creates every input field. If the list below were
        // built before it, the list would hold five nulls.
        $$$setupUI$$$();
        setLayout(new BorderLayout());
        add(mainPanel);
        // Arrays.asList gives a fixed-size list, so the editor always has exactly five positions.
        // Adding a setting means inserting its field here at the index that matches its position.
        components = Arrays.asList(defaultReservationDurationField, defaultReservationTimeRoundingField, reservationStartTimeChooser, reservationStopTimeChooser, reservationResourceTypesField);
        addForwardingListeners(components);
    }

    @Override
    public Object getPartialData(int position) {
        // Reads one input by index. A position outside 0..4 throws an IndexOutOfBoundsException
        // from the list; no range check happens here.
        return components.get(position).getData();
    }

    @Override
    public void setPartialData(Object data, int position) {
        // Writes one input by index, with the same 0..4 range as getPartialData. The value goes to
        // that input's setData as is, with no conversion in this class.
        components.get(position).setData(data);
    }

    @Override
    public void setData(Object data) {
        // Passes a count of 5, the list size. A field added to the list therefore also raises the
        // count the helper receives, with no second place to update.
        PartialGuiFieldHelper.setData(this, data, components.size());
    }

    @Override
    public Object getData() {
        return PartialGuiFieldHelper.getData(this, components.size());
    }

    /**
     * Fills mainPanel as a 5-row, 2-column grid with zero insets and -1 gaps, which keeps the
     * layout's default spacing. Each row holds a fixed-size label in column 0 and its input in
     * column 1, and the rows follow the same order as the positions.
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(5, 2, new Insets(0, 0, 0, 0), -1, -1));
        final MgLabel label0 = new MgLabel();
        label0.setText("Default reservation duration:");
        label0.setZz_i18n("ReservationsOnOrgUnitEditor.DefaultReservationDurationLabel");
        mainPanel.add(label0, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        defaultReservationDurationField = new JDurationField();
        mainPanel.add(defaultReservationDurationField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(-1, -1), null, 0, false));
        final MgLabel label1 = new MgLabel();
        label1.setText("Default reservation time rounding:");
        label1.setZz_i18n("ReservationsOnOrgUnitEditor.DefaultReservationTimeRoundingLabel");
        mainPanel.add(label1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        defaultReservationTimeRoundingField = new MgIntegerField();
        // Preferred width 60 with -1 height, so the height falls back to the component's own. With
        // FILL_HORIZONTAL and a size policy that can grow, the integer field may widen beyond 60
        // when the column is wider.
        mainPanel.add(defaultReservationTimeRoundingField, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(60, -1), null, 0, false));
        final MgLabel label2 = new MgLabel();
        label2.setText("Reservation start time:");
        label2.setZz_i18n("ReservationsOnOrgUnitEditor.ReservationStartTimeLabel");
        mainPanel.add(label2, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        reservationStartTimeChooser = new JTimeChooser();
        mainPanel.add(reservationStartTimeChooser, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(-1, -1), null, 0, false));
        final MgLabel label3 = new MgLabel();
        label3.setText("Reservation stop time:");
        label3.setZz_i18n("ReservationsOnOrgUnitEditor.ReservationStopTimeLabel");
        mainPanel.add(label3, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        reservationStopTimeChooser = new JTimeChooser();
        mainPanel.add(reservationStopTimeChooser, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(-1, -1), null, 0, false));
        final MgLabel label4 = new MgLabel();
        label4.setText("Reservation resource types:");
        label4.setZz_i18n("ReservationsOnOrgUnitEditor.ReservationResourceTypesLabel");
        mainPanel.add(label4, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        reservationResourceTypesField = new JSelectListField();
        // The option list holds every ResourceType constant, in declaration order, since values()
        // returns the constants in that order.
        reservationResourceTypesField.setOptions(Arrays.asList(ResourceType.values()));
        // FILL_BOTH with a preferred width of 200 gives the selection list the widest start of any
        // input in this panel.
        mainPanel.add(reservationResourceTypesField, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(200, -1), null, 0, false));
    }

    /**
     * Returns the same mainPanel instance that the constructor adds to this component.
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
