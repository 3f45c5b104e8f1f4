/*
 * An edit sub-form for a DayOfMonthRule that shows one toggle button for each day from 1 to 31.
 * updateForm switches on the buttons for the rule's days, and updateData rebuilds the rule's day
 * list from the buttons. isModified compares the button states with the rule.
 */
package si.quasara.blagajna.rule.gui;

import java.awt.GridLayout;

import javax.swing.JPanel;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.ObjectAbstractEditForm;
import si.quasara.blagajna.rule.data.DayOfMonthRule;
import si.quasara.common.gui.mgwidget.MgToggleButton;

public class DayOfMonthRuleSubForm extends ObjectAbstractEditForm<DayOfMonthRule> {
    private JPanel mainPanel = new JPanel();
    // Indexed by day of month; index 0 stays empty
    private MgToggleButton[] toggleButtons;
    /**
     * A scratch count of selected buttons, used only inside isModified.
     */
    private int counter;

    public DayOfMonthRuleSubForm() {
        super(I18n.i18n("DayOfMonthRuleSubForm.Title", "Day of month rule"), false);
        add(mainPanel);
        // Six rows by six columns gives 36 cells, enough room for the 31 buttons.
        mainPanel.setLayout(new GridLayout(6, 6));
        toggleButtons = new MgToggleButton[32];
        for (int i = 1; i < 32; i++) {
            MgToggleButton toggleButton = new MgToggleButton();
            toggleButton.setText(String.valueOf(i));
            toggleButtons[i] = toggleButton;
            mainPanel.add(toggleButton);
        }
    }

    @Override
    protected void updateForm(boolean isClone) {
        if (this.data != null) {
            for (Integer dayOfMonth : data.getDaysOfMonth()) {
                // Each stored day is used directly as an array index, so it must lie between 1 and
                // 31.
                toggleButtons[dayOfMonth].setSelected(true);
            }
        }
    }

    @Override
    protected void updateData() {
        if (this.data == null) {
            this.data = new DayOfMonthRule();
        }

        DayOfMonthRule dayOfMonthRule = this.data;
        // Clears the rule's existing days first, so buttons that were switched off are dropped
        // rather than kept.
        dayOfMonthRule.getDaysOfMonth().clear();

        for (int i = 1; i < 32; i++) {
            MgToggleButton toggleButton = toggleButtons[i];
            if (toggleButton.isSelected()) {
                dayOfMonthRule.addDay(i);
            }
        }
    }

    @Override
    public boolean isModified() {
        if (this.data == null) {
            for (int i = 1; i < 32; i++) {
                if (toggleButtons[i].isSelected()) {
                    return true;
                }
            }

            return false;
        }

        counter = 0;
        for (int i = 1; i < 32; i++) {
            boolean selected = toggleButtons[i].isSelected();
            if (selected != this.data.getDaysOfMonth().contains(i)) {
                return true;
            }
            if (selected) {
                counter++;
            }
        }

        // Every day from 1 to 31 has already matched, so a size difference means the rule holds
        // entries that the loop did not account for one-for-one.
        return counter != this.data.getDaysOfMonth().size();
    }
}
