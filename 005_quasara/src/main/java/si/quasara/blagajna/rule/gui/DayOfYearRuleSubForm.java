/*
 * An edit sub-form for a DayOfYearRule that keeps a list of SubYearDateInterval entries. The user
 * picks a from date and a to date and presses Add to append an interval, or selects a list entry
 * and presses Remove. The list model is the working copy: updateForm loads it from the rule,
 * updateData copies it back into the rule's own collection, and isModified compares the two.
 */
package si.quasara.blagajna.rule.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.ObjectAbstractEditForm;
import si.quasara.blagajna.rule.data.DayOfYearRule;
import si.quasara.blagajna.rule.data.SubYearDateInterval;
import si.quasara.common.UserException;
import si.quasara.common.gui.date.JDateChooser;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgList;
import si.quasara.common.gui.renderer.MgListCellRenderer;
import si.quasara.common.i18n.DateFormatKey;

public class DayOfYearRuleSubForm extends ObjectAbstractEditForm<DayOfYearRule> {
    /**
     * The working copy of the intervals shown in the list; the rule itself changes only when
     * updateData runs.
     */
    private DefaultListModel selectedIntervalsModel = new DefaultListModel();

    private JPanel mainPanel;
    private MgList selectedIntervalsList;
    private MgButton addIntervalButton;
    private MgButton removeIntervalButton;
    private JDateChooser fromDayOfYearChooser;
    private JDateChooser toDayOfYearChooser;


    public DayOfYearRuleSubForm() {
        super(I18n.i18n("DayOfYearRuleSubForm.Title", "Day of year rule"), false);
        $$$setupUI$$$();

        add(mainPanel);

        // Entries are rendered with the long month-and-day date format.
        selectedIntervalsList.setCellRenderer(new MgListCellRenderer(I18n.getDateFormat(DateFormatKey.MONTH_DAY_LONG)));

        addIntervalButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Both dates are required, and if either is missing a UserException carrying the
                // localized message is thrown instead of adding a half-filled interval.
                if (fromDayOfYearChooser.getDate() != null && toDayOfYearChooser.getDate() != null) {
                    SubYearDateInterval dateInterval = new SubYearDateInterval(fromDayOfYearChooser.getDate(), toDayOfYearChooser.getDate());
                    selectedIntervalsModel.addElement(dateInterval);
                    // Clearing both choosers after adding leaves the form ready for the next
                    // interval.
                    fromDayOfYearChooser.setDate(null);
                    toDayOfYearChooser.setDate(null);
                } else {
                    throw new UserException(I18n.i18n("IntervalsOfYearRuleSubForm.ErrorMessage", "You didn't choose any dates!"));
                }
            }
        });

        removeIntervalButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                int selectedIndex = selectedIntervalsList.getSelectedIndex();
                // getSelectedIndex returns -1 when nothing is selected, and in that case the click
                // does nothing.
                if (selectedIndex >= 0) {
                    selectedIntervalsModel.removeElementAt(selectedIndex);
                }
            }
        });

        // Binds the list to the working model; the button handlers and the form methods all act on
        // the model, not on the list directly.
        selectedIntervalsList.setModel(selectedIntervalsModel);
    }

    @Override
    protected void updateForm(boolean isClone) {
        // Clears the model first, so reloading replaces the shown intervals rather than appending
        // to them, and with no rule bound the list ends up empty.
        selectedIntervalsModel.clear();
        if (this.data != null) {
            for (SubYearDateInterval dateInterval : data.getIntervalsOfYear()) {
                selectedIntervalsModel.addElement(dateInterval);
            }
        }
    }

    @Override
    protected void updateData() {
        if (this.data == null) {
            this.data = new DayOfYearRule();
        }

        DayOfYearRule intervalsOfYearRule = this.data;
        // The rule's own interval collection is cleared and refilled in place, so it ends up
        // holding the model's entries.
        intervalsOfYearRule.getIntervalsOfYear().clear();

        for (Object o : selectedIntervalsModel.toArray()) {
            intervalsOfYearRule.getIntervalsOfYear().add((SubYearDateInterval) o);
        }
    }

    @Override
    public boolean isModified() {
        if (this.data == null) {
            // A new rule counts as modified once any interval has been added.
            return !selectedIntervalsModel.isEmpty();
        } else {
            // Different sizes settle the answer at once; with equal sizes, each shown interval
            // must also be found in the rule, using SubYearDateInterval's equals.
            if (this.data.getIntervalsOfYear().size() != selectedIntervalsModel.getSize()) {
                return true;
            }

            Enumeration<?> enumeration = selectedIntervalsModel.elements();

            while (enumeration.hasMoreElements()) {
                SubYearDateInterval dateInterval = (SubYearDateInterval) enumeration.nextElement();
                if (!this.data.getIntervalsOfYear().contains(dateInterval)) {
                    return true;
                }
            }

            // Equal size and every entry found means no change, so for example a rule holding {A,
            // B} and a list showing {B, A} compare as unmodified.
            return false;
        }
    }

    /**
     * Lays out a top row with the from and to choosers and the Add and Remove buttons, and places
     * the scrollable interval list below it.
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1));
        JScrollPane scrollPane1 = new JScrollPane();
        mainPanel.add(scrollPane1, new GridConstraints(1, 0, 1, 1, 0, 3, 5, 5, null, null, null, 0, false));
        selectedIntervalsList = new MgList();
        scrollPane1.setViewportView(selectedIntervalsList);
        JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(panel1, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 3, null, null, null, 0, false));
        addIntervalButton = new MgButton();
        addIntervalButton.setActionCommand("AddIntervalOfYear");
        addIntervalButton.setText("Add interval");
        addIntervalButton.setZz_i18n("Catalog.Price.IntervalsOfYearSubForm.AddIntervalButton");
        panel1.add(addIntervalButton, new GridConstraints(0, 1, 1, 1, 0, 1, 3, 0, null, null, null, 0, false));
        removeIntervalButton = new MgButton();
        removeIntervalButton.setActionCommand("RemoveIntervalOfYear");
        removeIntervalButton.setText("Remove interval");
        removeIntervalButton.setZz_i18n("Catalog.Price.IntervalsOfYearSubForm.RemoveIntervalButton");
        panel1.add(removeIntervalButton, new GridConstraints(0, 2, 1, 1, 0, 1, 3, 0, null, null, null, 0, false));
        JPanel panel2 = new JPanel();
        panel2.setLayout(new GridLayoutManager(1, 4, new Insets(0, 0, 0, 0), -1, -1));
        panel1.add(panel2, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null, 0, false));
        MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("From date:");
        mgLabel1.setZz_i18n("Catalog.Price.IntervalsOfYearSubForm.FromDateLabel");
        panel2.add(mgLabel1, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        fromDayOfYearChooser = new JDateChooser();
        fromDayOfYearChooser.setRequired(false);
        panel2.add(fromDayOfYearChooser, new GridConstraints(0, 1, 1, 1, 0, 0, 2, 0, null, null, null, 0, false));
        MgLabel mgLabel2 = new MgLabel();
        mgLabel2.setText("to:");
        mgLabel2.setZz_i18n("Catalog.Price.IntervalsOfYearSubForm.ToDateLabel");
        panel2.add(mgLabel2, new GridConstraints(0, 2, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        toDayOfYearChooser = new JDateChooser();
        toDayOfYearChooser.setRequired(false);
        panel2.add(toDayOfYearChooser, new GridConstraints(0, 3, 1, 1, 0, 0, 2, 0, null, null, null, 0, false));
    }

    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
