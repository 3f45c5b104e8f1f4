/*
 * An edit sub-form for a DateIntervalRule that holds a single date-interval chooser. updateForm
 * copies the rule's from and to dates into the chooser, and updateData writes the chooser's dates
 * back, creating the rule if none is bound. isModified compares the two sides date by date.
 */
package si.quasara.blagajna.rule.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.ObjectAbstractEditForm;
import si.quasara.blagajna.rule.data.DateIntervalRule;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.date.JDateIntervalChooser;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.util.ObjectUtils;

public class DateIntervalRuleSubForm extends ObjectAbstractEditForm<DateIntervalRule> {
    private JPanel mainPanel;
    private JDateIntervalChooser dateInterval;

    public DateIntervalRuleSubForm() {
        super(I18n.i18n("DateIntervalRuleSubForm.Title", "Date interval rule"), false);
        $$$setupUI$$$();

        add(mainPanel);
    }

    @Override
    protected void updateForm(boolean isClone) {
        if (this.data != null) {
            // Builds a new DateTimeInterval from the rule's two dates instead of passing the
            // rule's own interval object to the chooser.
            dateInterval.setDateTimeInterval(new DateTimeInterval(data.getDateInterval().getFromDate(), data.getDateInterval().getToDate()));
        }
    }

    @Override
    public void updateData() {
        if (this.data == null) {
            // With no rule bound yet, a fresh one is created so the entered dates have somewhere
            // to go.
            this.data = new DateIntervalRule();
        }

        this.data.setDateInterval(dateInterval.getDateTimeInterval().getFromDate(), dateInterval.getDateTimeInterval().getToDate());
    }

    @Override
    public boolean isModified() {
        if (this.data == null) {
            // A new rule counts as modified as soon as anything is entered in the chooser.
            return dateInterval.isEntered();
        } else {
            // Each end is compared on its own with ObjectUtils.isDifferent, so a change to either
            // the from date or the to date marks the form modified.
            return ObjectUtils.isDifferent(dateInterval.getFromDate(), this.data.getDateInterval().getFromDate())
                    || ObjectUtils.isDifferent(dateInterval.getToDate(), this.data.getDateInterval().getToDate());
        }
    }

    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
        MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("From date:");
        mgLabel1.setZz_i18n("Catalog.Price.BetweenDatesRuleSubForm.FromDateLabel");
        mainPanel.add(mgLabel1, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        dateInterval = new JDateIntervalChooser();
        mainPanel.add(dateInterval, new GridConstraints(0, 1, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
    }

    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
