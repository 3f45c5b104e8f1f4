/*
 * Extends an auto-binding edit form in which name, sort index, color and safety barrier are bound
 * by property name and handled by the superclass. The two time fields are not bound and are
 * handled here instead. updateForm shows the valid interval's dates as HH:mm, validateForm parses
 * both texts and throws on bad input, and additionalUpdateData parses them again and stores the
 * hours and minutes. It also gives the type the current organization unit when it has none.
 */
package si.quasara.blagajna.product.catalog.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Dimension;
import java.awt.Insets;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JComponent;
import javax.swing.JPanel;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.AutoBindingObjectAbstractEditForm;
import si.quasara.blagajna.order.gui.selectors.JColorField;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.catalog.data.DailyOfferType;
import si.quasara.common.ValidationException;
import si.quasara.common.gui.mgwidget.MgIntegerField;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgTextField;

/**
 * Edits a daily offer type: name, sort index, color, safety barrier and the time of day in which
 * it is valid (HH:mm to HH:mm).
 */
public class DailyOfferTypeForm extends AutoBindingObjectAbstractEditForm<DailyOfferType> {
    private JPanel mainPanel;
    private MgTextField nameTextField;
    private MgIntegerField sortIndexField;
    private JColorField colorField;
    private MgIntegerField safetyBarrierField;
    /**
     * Unlike the other fields, the two time fields have no bound property, so only updateForm and
     * additionalUpdateData read or write them.
     */
    private MgTextField fromTimeTextField;
    private MgTextField toTimeTextField;

    public DailyOfferTypeForm() {
        super(DailyOfferType.class);
        $$$setupUI$$$();
        add(mainPanel);
    }

    @Override
    protected void updateForm(boolean clone) {
        // The superclass fills the bound fields first; only then are the two unbound time fields
        // set from the interval.
        super.updateForm(clone);
        DailyOfferType type = getData();
        // The dates are formatted in the default time zone, e.g. a from date at 07:30 shows as
        // "07:30".
        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
        // A non-null type is expected to have a non-null valid interval; only the dates inside it
        // may be null. A null type or a null date shows as empty text.
        Date fromDate = type == null ? null : type.getValidInterval().getFromDate();
        Date toDate = type == null ? null : type.getValidInterval().getToDate();
        fromTimeTextField.setText(fromDate == null ? "" : format.format(fromDate));
        toTimeTextField.setText(toDate == null ? "" : format.format(toDate));
    }

    @Override
    protected void validateForm() {
        // The parsed values are thrown away; these calls only let a bad time raise a
        // ValidationException with its message.
        parseTime(fromTimeTextField.getText());
        parseTime(toTimeTextField.getText());
    }

    @Override
    protected void additionalUpdateData() {
        // The texts are parsed again, since validateForm keeps no result. For example, "7:5" to
        // "14:00" gives from = {7, 5} and to = {14, 0}, which are stored as 7, 5, 14, 0.
        int[] from = parseTime(fromTimeTextField.getText());
        int[] to = parseTime(toTimeTextField.getText());
        getData().setValidInterval(from[0], from[1], to[0], to[1]);
        // Only a type without an organization unit gets one, so an existing type keeps the unit it
        // already has.
        if (getData().getOrgUnitId() == null) {
            // The registration and kiosk forms offer a unit only the types that belong to it.
            getData().setOrgUnit(Party.currentOrganizationUnit());
        }
    }

    /**
     * Returns {hour, minute}. "8" gives {8, 0}, " 9 : 15 " gives {9, 15}, and "12:" also gives
     * {12, 0}, because split drops trailing empty strings. "", ":30", "24:00", "8:60" and "1:2:3"
     * all end in a ValidationException.
     */
    private static int[] parseTime(String text) {
        String[] parts = text.trim().split(":");
        try {
            int hour = Integer.parseInt(parts[0].trim());
            int minute = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 0;
            if (parts.length > 2 || hour < 0 || hour > 23 || minute < 0 || minute > 59) {
                // Out-of-range values and extra parts are thrown as a NumberFormatException, so
                // they reach the same catch and show the same message as text that is not a
                // number.
                throw new NumberFormatException(text);
            }
            return new int[]{hour, minute};
        } catch (NumberFormatException e) {
            // The NumberFormatException is replaced by a user-facing message and is not kept as a
            // cause.
            throw new ValidationException(I18n.i18n("DailyOfferTypeForm.InvalidTime", "Enter the time as HH:mm"));
        }
    }

    /**
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        // Six rows, one per field, and two columns, with no outer margin.
        mainPanel.setLayout(new GridLayoutManager(6, 2, new Insets(0, 0, 0, 0), -1, -1));
        final MgLabel nameLabel = new MgLabel();
        nameLabel.setText("Name:");
        mainPanel.add(nameLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        nameTextField = new MgTextField();
        nameTextField.setBoundProperty("name");
        mainPanel.add(nameTextField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        final MgLabel sortIndexLabel = new MgLabel();
        sortIndexLabel.setText("Sort:");
        // The label reuses the sort column key of the daily offer types list, so both show the
        // same translated text.
        sortIndexLabel.setZz_i18n("DailyOfferTypesForm.SortIndexColumn");
        mainPanel.add(sortIndexLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        sortIndexField = new MgIntegerField();
        sortIndexField.setBoundProperty("sortIndex");
        mainPanel.add(sortIndexField, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(60, -1), null, 0, false));
        final MgLabel colorLabel = new MgLabel();
        colorLabel.setText("Color:");
        colorLabel.setZz_i18n("DailyOfferTypeForm.ColorLabel");
        mainPanel.add(colorLabel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        colorField = new JColorField();
        // The bound property "color" must match the DailyOfferType property for the superclass
        // binding to read and write this field.
        colorField.setBoundProperty("color");
        mainPanel.add(colorField, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel safetyBarrierLabel = new MgLabel();
        safetyBarrierLabel.setText("Safety barrier:");
        safetyBarrierLabel.setZz_i18n("DailyOfferTypeForm.SafetyBarrierLabel");
        mainPanel.add(safetyBarrierLabel, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        safetyBarrierField = new MgIntegerField();
        safetyBarrierField.setBoundProperty("safetyBarrier");
        mainPanel.add(safetyBarrierField, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(60, -1), null, 0, false));
        final MgLabel fromTimeLabel = new MgLabel();
        fromTimeLabel.setText("Valid from (HH:mm):");
        fromTimeLabel.setZz_i18n("DailyOfferTypeForm.FromTimeLabel");
        mainPanel.add(fromTimeLabel, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        // No setBoundProperty on this field or the next one, which keeps the superclass binding
        // away from them; their text is turned into the interval by hand.
        fromTimeTextField = new MgTextField();
        mainPanel.add(fromTimeTextField, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(60, -1), null, 0, false));
        final MgLabel toTimeLabel = new MgLabel();
        toTimeLabel.setText("Valid to (HH:mm):");
        toTimeLabel.setZz_i18n("DailyOfferTypeForm.ToTimeLabel");
        mainPanel.add(toTimeLabel, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        toTimeTextField = new MgTextField();
        mainPanel.add(toTimeTextField, new GridConstraints(5, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(60, -1), null, 0, false));
        // Each label is tied to the field beside it, so every label points at the component that
        // takes its input.
        nameLabel.setLabelFor(nameTextField);
        sortIndexLabel.setLabelFor(sortIndexField);
        colorLabel.setLabelFor(colorField);
        safetyBarrierLabel.setLabelFor(safetyBarrierField);
        fromTimeLabel.setLabelFor(fromTimeTextField);
        toTimeLabel.setLabelFor(toTimeTextField);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
