/*
 * An edit sub-form for a DayOfWeekRule with one check box for each weekday. The constructor
 * gathers the seven boxes into an array ordered Monday to Sunday, and every method pairs position
 * i in that array with DayOfWeek.values()[i]. updateForm ticks the boxes from the rule, updateData
 * replaces the rule's days with the ticked set, and isModified compares the two.
 */
package si.quasara.blagajna.rule.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Insets;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JPanel;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.ObjectAbstractEditForm;
import si.quasara.blagajna.rule.data.DayOfWeekRule;
import si.quasara.common.data.DayOfWeek;
import si.quasara.common.gui.mgwidget.MgCheckBox;

public class DayOfWeekRuleSubForm extends ObjectAbstractEditForm<DayOfWeekRule> {
    private JPanel mainPanel;
    private MgCheckBox sundayCheckBox;
    private MgCheckBox saturdayCheckBox;
    private MgCheckBox wednesdayCheckBox;
    private MgCheckBox tuesdayCheckBox;
    private MgCheckBox fridayCheckBox;
    private MgCheckBox thursdayCheckBox;
    private MgCheckBox mondayCheckBox;
    /**
     * Order matters here: index i is matched to DayOfWeek.values()[i], so this array's order must
     * follow the enum's declaration order.
     */
    private MgCheckBox[] checkboxes;

    public DayOfWeekRuleSubForm() {
        super(I18n.i18n("DayOfWeekRuleSubForm.Title", "Day of week rule"), false);
        $$$setupUI$$$();

        // Built after setup, so the fields hold real check boxes rather than null.
        checkboxes = new MgCheckBox[]{mondayCheckBox, tuesdayCheckBox, wednesdayCheckBox, thursdayCheckBox, fridayCheckBox, saturdayCheckBox, sundayCheckBox};
        add(mainPanel);
    }

    @Override
    protected void updateForm(boolean isClone) {
        if (this.data != null) {
            for (int i = 0; i < checkboxes.length; i++) {
                MgCheckBox checkbox = checkboxes[i];
                // Each box is set explicitly to ticked or unticked from the rule, so boxes left
                // over from earlier data are overwritten too.
                checkbox.setSelected(data.isDayIncluded(DayOfWeek.values()[i]));
            }
        }
    }

    @Override
    protected void updateData() {
        if (this.data == null) {
            this.data = new DayOfWeekRule();
        }

        // A new set is built and handed to setDays, which replaces the rule's previous days
        // instead of adding to them.
        Set<DayOfWeek> includedDays = new HashSet<DayOfWeek>();
        for (int i = 0; i < checkboxes.length; i++) {
            MgCheckBox checkbox = checkboxes[i];
            if (checkbox.isSelected()) {
                includedDays.add(DayOfWeek.values()[i]);
            }
        }
        data.setDays(includedDays);
    }

    @Override
    public boolean isModified() {
        if (this.data == null) {
            // With no rule bound, the form reports a change as soon as any box is unticked.
            for (MgCheckBox checkbox : checkboxes) {
                if (!checkbox.isSelected()) {
                    return true;
                }
            }
        } else {
            for (int i = 0; i < checkboxes.length; i++) {
                // The expression !isSelected() == isDayIncluded(...) is true exactly when the box
                // and the rule disagree. For example, a ticked Monday with Monday excluded gives
                // false == false, which is true.
                if (!checkboxes[i].isSelected() == data.isDayIncluded(DayOfWeek.values()[i])) {
                    return true;
                }
            }
        }

        // Reached only when no disagreeing box, or no unticked box, was found.
        return false;
    }

    /**
     * Lays out a two-row, four-column grid: Monday to Thursday fill the first row, and Friday to
     * Sunday take the first three cells of the second row.
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(2, 4, new Insets(0, 0, 0, 0), -1, -1));
        mondayCheckBox = new MgCheckBox();
        mondayCheckBox.setText("Monday");
        mondayCheckBox.setZz_i18n("Catalog.Price.DaysOfWeekRuleSubForm.MondayCheckBox");
        mainPanel.add(mondayCheckBox, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null, 0, false));
        thursdayCheckBox = new MgCheckBox();
        thursdayCheckBox.setText("Thursday");
        thursdayCheckBox.setZz_i18n("Catalog.Price.DaysOfWeekRuleSubForm.ThursdayCheckBox");
        mainPanel.add(thursdayCheckBox, new GridConstraints(0, 3, 1, 1, 8, 0, 3, 0, null, null, null, 0, false));
        fridayCheckBox = new MgCheckBox();
        fridayCheckBox.setText("Friday");
        fridayCheckBox.setZz_i18n("Catalog.Price.DaysOfWeekRuleSubForm.FridayCheckBox");
        mainPanel.add(fridayCheckBox, new GridConstraints(1, 0, 1, 1, 8, 0, 3, 0, null, null, null, 0, false));
        tuesdayCheckBox = new MgCheckBox();
        tuesdayCheckBox.setText("Tuesday");
        tuesdayCheckBox.setZz_i18n("Catalog.Price.DaysOfWeekRuleSubForm.TuesdayCheckBox");
        mainPanel.add(tuesdayCheckBox, new GridConstraints(0, 1, 1, 1, 8, 0, 3, 0, null, null, null, 0, false));
        wednesdayCheckBox = new MgCheckBox();
        wednesdayCheckBox.setText("Wednesday");
        wednesdayCheckBox.setZz_i18n("Catalog.Price.DaysOfWeekRuleSubForm.WednesdayCheckBox");
        mainPanel.add(wednesdayCheckBox, new GridConstraints(0, 2, 1, 1, 8, 0, 3, 0, null, null, null, 0, false));
        saturdayCheckBox = new MgCheckBox();
        saturdayCheckBox.setText("Saturday");
        saturdayCheckBox.setZz_i18n("Catalog.Price.DaysOfWeekRuleSubForm.SaturdayCheckBox");
        mainPanel.add(saturdayCheckBox, new GridConstraints(1, 1, 1, 1, 8, 0, 3, 0, null, null, null, 0, false));
        sundayCheckBox = new MgCheckBox();
        sundayCheckBox.setText("Sunday");
        sundayCheckBox.setZz_i18n("Catalog.Price.DaysOfWeekRuleSubForm.SundayCheckBox");
        mainPanel.add(sundayCheckBox, new GridConstraints(1, 2, 1, 1, 8, 0, 3, 0, null, null, null, 0, false));
    }

    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
