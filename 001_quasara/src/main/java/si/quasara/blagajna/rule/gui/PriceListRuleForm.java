/*
 * Builds a Swing form that edits the activation conditions of a price list, kept as a set of Rule
 * objects. updateForm checks a rule set and loads it into the widgets. updateData clears a
 * caller's set and refills it from the widgets, throwing ValidationException when a ticked
 * condition has no usable input. Three exclusive radio buttons choose the mode: an empty set means
 * always, a set holding only a ManualRule means manual activation, and anything else means one
 * rule per ticked condition row. One FormFieldEnabler listens to every checkbox and radio button
 * and recomputes which widgets can be edited. The constructor must build the widgets before it
 * adds the day widgets and the listeners.
 */
package si.quasara.blagajna.rule.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.hibernate.Session;
import org.joda.time.TimeOfDay;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.EntityMultiComboBox;
import si.quasara.blagajna.common.gui.RoleMultiComboBox;
import si.quasara.blagajna.common.gui.ServicePointMultiComboBox;
import si.quasara.blagajna.common.gui.UserMultiComboBox;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.gui.selectors.JPartyField;
import si.quasara.blagajna.party.data.common.Customer;
import si.quasara.blagajna.party.data.common.CustomerClass;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.gui.CustomerClassComboBox;
import si.quasara.blagajna.rule.data.CustomerClassRule;
import si.quasara.blagajna.rule.data.CustomerRule;
import si.quasara.blagajna.rule.data.DateIntervalRule;
import si.quasara.blagajna.rule.data.DayOfMonthRule;
import si.quasara.blagajna.rule.data.DayOfWeekRule;
import si.quasara.blagajna.rule.data.ManualRule;
import si.quasara.blagajna.rule.data.OrRule;
import si.quasara.blagajna.rule.data.RoleRule;
import si.quasara.blagajna.rule.data.Rule;
import si.quasara.blagajna.rule.data.RuleSet;
import si.quasara.blagajna.rule.data.RuleSetNormalizer;
import si.quasara.blagajna.rule.data.ServicePointRule;
import si.quasara.blagajna.rule.data.TimeOfDayRule;
import si.quasara.blagajna.rule.data.UserRule;
import si.quasara.blagajna.rule.data.WorkstationRule;
import si.quasara.blagajna.sale.data.ServicePoint;
import si.quasara.blagajna.user.data.Role;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.ValidationException;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.data.DayOfWeek;
import si.quasara.common.gui.date.JDateIntervalTimeHideableChooser;
import si.quasara.common.gui.date.JTimeChooser;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgRadioButton;
import si.quasara.common.gui.mgwidget.MgToggleButton;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;

public class PriceListRuleForm extends JPanel {
    /**
     * Start of the first time-of-day interval, paired with to1TimeChooser. The from2/to2 pair is
     * optional and together with this pair forms an OrRule.
     */
    private JTimeChooser from1TimeChooser;
    /**
     * Date range for the period condition. Either end may be left empty, but not both.
     */
    private JDateIntervalTimeHideableChooser dateIntervalChooser;
    /**
     * Generic multi-select box. Its entity class is set in the constructor, after it is built.
     */
    private EntityMultiComboBox<Workstation> workstationComboBox;
    private UserMultiComboBox userComboBox;
    private RoleMultiComboBox roleComboBox;
    /**
     * Root panel holding all rows. It is built in $$$setupUI$$$ and placed at the centre of this
     * panel's BorderLayout.
     */
    private JPanel mainPanel;
    /**
     * The three mode buttons share one ButtonGroup, so exactly one of them is selected at a time.
     * updateData reads them in the order always, manual, only-when.
     */
    private MgRadioButton alwaysRadioBtn;
    private MgRadioButton onlyWhenManuallyActivatedRadioBtn;
    /**
     * Every condition row is editable only while this button is selected. FormFieldEnabler ANDs
     * its state into every enable rule.
     */
    private MgRadioButton onlyWhenRadioBtn;
    private MgCheckBox periodCheckBox;
    private MgCheckBox daysCheckBox;
    /**
     * weekRadioBtn and monthRadioBtn choose whether the days row yields a DayOfWeekRule or a
     * DayOfMonthRule.
     */
    private MgRadioButton weekRadioBtn;
    private MgRadioButton monthRadioBtn;
    private MgCheckBox hoursCheckBox;
    private MgCheckBox usersGroupsCheckBox;
    private MgRadioButton usersRadioBtn;
    private MgRadioButton groupsRadioBtn;
    private JTimeChooser to1TimeChooser;
    /**
     * Holds one checkbox per DayOfWeek; the constructor adds them. It is enabled as a whole
     * through MgWidgetUtils.setEnabledDeep.
     */
    private JPanel weekdaysPanel;
    /**
     * Holds the 31 day-of-month toggle buttons and one filler label, all added in the constructor.
     */
    private JPanel monthdaysPanel;
    private MgCheckBox workstationsCheckBox;
    private JTimeChooser from2TimeChooser;
    private JTimeChooser to2TimeChooser;
    /**
     * Shown only when Party.defaultParty().isMNZ() is true, together with customerClassRadioBtn.
     */
    private CustomerClassComboBox customerClassComboBox;
    private MgCheckBox customersCheckBox;
    private MgRadioButton customerRadioBtn;
    private MgRadioButton customerClassRadioBtn;
    /**
     * Holds the selected Party. addCustomerRules turns it into a Customer, creating the customer
     * role if the party has none.
     */
    private JPartyField customerField;
    private ServicePointMultiComboBox servicePointComboBox;
    private MgCheckBox servicePointsCheckBox;

    {
        // Runs before the constructor body. The declarations below have no initializers of their
        // own, so these values are kept; adding "= null" to those declarations would overwrite
        // them, because initializers run in textual order.
        dayOfWeekCheckBoxes = new HashMap<>();
        dayOfMonthButtons = new ArrayList<>(31);
    }

    /**
     * Maps each DayOfWeek to its checkbox. It is a HashMap, so iterating it gives no week order;
     * the on-screen order comes from DayOfWeek.values() in the constructor.
     */
    private Map<DayOfWeek, MgCheckBox> dayOfWeekCheckBoxes;
    /**
     * Position i holds the button for day i + 1. Both getSelectedDaysOfMonth and
     * updateDayOfMonthRuleFields depend on this position-to-day mapping.
     */
    private List<MgToggleButton> dayOfMonthButtons;


    /**
     * One shared listener on every mode and condition control. It rebuilds all enabled states from
     * the current selections each time, so the order in which events arrive does not matter.
     */
    private class FormFieldEnabler implements ItemListener {

        @Override
        public void itemStateChanged(ItemEvent e) {
            // The constructor calls this method directly with a null event to apply the initial
            // state, so the event is used only when present.
            if (e != null) {
                System.out.println("e.getSource() = " + e.getSource());
                System.out.println("e.getStateChange() = " + e.getStateChange());
                System.out.println("");
            }
            // Each condition row follows the same pattern. The row checkbox needs only-when mode,
            // and the row's editor also needs the row checkbox ticked.
            periodCheckBox.setEnabled(onlyWhenRadioBtn.isSelected());
            dateIntervalChooser.setEnabled(onlyWhenRadioBtn.isSelected() && periodCheckBox.isSelected());

            daysCheckBox.setEnabled(onlyWhenRadioBtn.isSelected());
            weekRadioBtn.setEnabled(onlyWhenRadioBtn.isSelected() && daysCheckBox.isSelected());
            // setEnabledDeep is used for the day panels because their checkboxes and toggle
            // buttons are child components. Disabling only the JPanel would leave them clickable.
            MgWidgetUtils.setEnabledDeep(weekdaysPanel, onlyWhenRadioBtn.isSelected() && daysCheckBox.isSelected() && weekRadioBtn.isSelected());
            monthRadioBtn.setEnabled(onlyWhenRadioBtn.isSelected() && daysCheckBox.isSelected());
            // Week and month editors are exclusive. For example, with only-when, days and month
            // selected, monthdaysPanel is enabled and weekdaysPanel is disabled.
            MgWidgetUtils.setEnabledDeep(monthdaysPanel, onlyWhenRadioBtn.isSelected() && daysCheckBox.isSelected() && monthRadioBtn.isSelected());

            hoursCheckBox.setEnabled(onlyWhenRadioBtn.isSelected());
            from1TimeChooser.setEnabled(onlyWhenRadioBtn.isSelected() && hoursCheckBox.isSelected());
            to1TimeChooser.setEnabled(onlyWhenRadioBtn.isSelected() && hoursCheckBox.isSelected());
            from2TimeChooser.setEnabled(onlyWhenRadioBtn.isSelected() && hoursCheckBox.isSelected());
            to2TimeChooser.setEnabled(onlyWhenRadioBtn.isSelected() && hoursCheckBox.isSelected());

            workstationsCheckBox.setEnabled(onlyWhenRadioBtn.isSelected());
            workstationComboBox.setEnabled(onlyWhenRadioBtn.isSelected() && workstationsCheckBox.isSelected());

            servicePointsCheckBox.setEnabled(onlyWhenRadioBtn.isSelected());
            servicePointComboBox.setEnabled(onlyWhenRadioBtn.isSelected() && servicePointsCheckBox.isSelected());

            usersGroupsCheckBox.setEnabled(onlyWhenRadioBtn.isSelected());
            usersRadioBtn.setEnabled(onlyWhenRadioBtn.isSelected() && usersGroupsCheckBox.isSelected());
            // There are three levels here. With only-when and usersGroupsCheckBox selected and
            // groupsRadioBtn chosen, roleComboBox is enabled and userComboBox is disabled.
            userComboBox.setEnabled(onlyWhenRadioBtn.isSelected() && usersGroupsCheckBox.isSelected() && usersRadioBtn.isSelected());
            groupsRadioBtn.setEnabled(onlyWhenRadioBtn.isSelected() && usersGroupsCheckBox.isSelected());
            roleComboBox.setEnabled(onlyWhenRadioBtn.isSelected() && usersGroupsCheckBox.isSelected() && groupsRadioBtn.isSelected());

            customersCheckBox.setEnabled(onlyWhenRadioBtn.isSelected());
            customerRadioBtn.setEnabled(onlyWhenRadioBtn.isSelected() && customersCheckBox.isSelected());
            // The customer row mirrors the users row: customerField needs customerRadioBtn, and
            // customerClassComboBox needs customerClassRadioBtn.
            customerField.setEnabled(onlyWhenRadioBtn.isSelected() && customersCheckBox.isSelected() && customerRadioBtn.isSelected());
            customerClassRadioBtn.setEnabled(onlyWhenRadioBtn.isSelected() && customersCheckBox.isSelected());
            customerClassComboBox.setEnabled(onlyWhenRadioBtn.isSelected() && customersCheckBox.isSelected() && customerClassRadioBtn.isSelected());
        }
    }

    /**
     * The form lays out mainPanel inside a BorderLayout, so the whole form fills whatever space
     * the parent gives this panel.
     */
    public PriceListRuleForm() {
        super(new BorderLayout());
        // Must run first, because every widget field is still null until $$$setupUI$$$ creates it.
        $$$setupUI$$$();
        add(this.mainPanel);
        //noinspection unchecked
        workstationComboBox.setEntityClass(Workstation.class);

        // Adds one checkbox per day in DayOfWeek.values() order and stores the day as a client
        // property on the box. The map keeps the day-to-checkbox link that updateForm and
        // updateData use.
        for (DayOfWeek day : DayOfWeek.values()) {
            MgCheckBox checkBox = new MgCheckBox(day.toLocalizedString());
            checkBox.putClientProperty(DayOfWeek.class, day);
            dayOfWeekCheckBoxes.put(day, checkBox);
            weekdaysPanel.add(checkBox);
        }

        // Replaces the layout set in $$$setupUI$$$. A GridLayout with 2 rows and 0 columns derives
        // the column count from the cell count: 31 buttons plus 1 filler gives 32 cells, so 16
        // columns.
        Insets margin = new Insets(1, 1, 1, 1);
        monthdaysPanel.setLayout(new GridLayout(2, 0, 1, 1));
        for (int i = 1; i <= 31; i++) {
            // Each button is labelled with its day number followed by a dot, for example "15.".
            // Buttons are added in day order, so list position matches the day minus one.
            MgToggleButton monthdayBtn = new MgToggleButton(i + ".");
            monthdayBtn.setHorizontalAlignment(SwingConstants.RIGHT);
            monthdayBtn.setMargin(margin);
            dayOfMonthButtons.add(monthdayBtn);
            monthdaysPanel.add(monthdayBtn);
            if (i == 15) {
//                empty filler cell after day 15, so the grid splits into two rows of 16 cells
                monthdaysPanel.add(new JLabel());
            }
        }

        FormFieldEnabler fieldEnabler = new FormFieldEnabler();
        // For each radio pair or trio only one member needs the listener, except where both are
        // listed below. Selecting alwaysRadioBtn deselects onlyWhenRadioBtn, which fires an
        // ItemEvent on it, so listening to onlyWhenRadioBtn covers all three modes.
        onlyWhenRadioBtn.addItemListener(fieldEnabler);
        periodCheckBox.addItemListener(fieldEnabler);
        daysCheckBox.addItemListener(fieldEnabler);
        weekRadioBtn.addItemListener(fieldEnabler);
        monthRadioBtn.addItemListener(fieldEnabler);
        hoursCheckBox.addItemListener(fieldEnabler);
        workstationsCheckBox.addItemListener(fieldEnabler);
        servicePointsCheckBox.addItemListener(fieldEnabler);
        usersGroupsCheckBox.addItemListener(fieldEnabler);
        usersRadioBtn.addItemListener(fieldEnabler);
        groupsRadioBtn.addItemListener(fieldEnabler);
        customersCheckBox.addItemListener(fieldEnabler);
        customerRadioBtn.addItemListener(fieldEnabler);
        customerClassRadioBtn.addItemListener(fieldEnabler);

        // $$$setupUI$$$ disables only some widgets statically. This direct call brings every
        // widget into line with the default selections, always mode, so all condition rows start
        // disabled.
        fieldEnabler.itemStateChanged(null);

        // The customer-class choice is shown or hidden as a pair, based on the default party's
        // isMNZ flag.
        customerClassComboBox.setVisible(Party.defaultParty().isMNZ());
        customerClassRadioBtn.setVisible(Party.defaultParty().isMNZ());
    }

    /**
     * Updates the form to show the specified rule set.
     *
     * @param ruleSet Rule set to show. Only supported rule sets can be shown.
     * @throws RuleSetNormalizer.UnsupportedRuleSetException when an unsupported rule set parameter is given.
     */
    public void updateForm(Set<Rule> ruleSet) throws RuleSetNormalizer.UnsupportedRuleSetException {
        // Validation runs before any widget is touched. An unsupported set therefore leaves the
        // form exactly as it was.
        RuleSetNormalizer.checkIfRuleSetSupported(ruleSet);

        // Clears whatever the previous rule set put into the widgets.
        MgWidgetUtils.resetComponentModes(this);
        MgWidgetUtils.resetComponent(this);
        // Day widgets are added in the constructor rather than in $$$setupUI$$$ and are cleared
        // explicitly here, so days from a previously shown rule set do not carry over.
        for (MgCheckBox checkBox : dayOfWeekCheckBoxes.values()) {
            checkBox.setSelected(false);
        }
        for (MgToggleButton button : dayOfMonthButtons) {
            button.setSelected(false);
        }

        // Chooses the mode. For example, an empty set selects always, a set holding just a
        // ManualRule selects manual, and a set with a DayOfWeekRule and a UserRule selects
        // only-when.
        if (ruleSet.isEmpty()) {
            alwaysRadioBtn.setSelected(true);
        } else if (new RuleSet(ruleSet).containsOnlyManualRule()) {
            onlyWhenManuallyActivatedRadioBtn.setSelected(true);
        } else {
            onlyWhenRadioBtn.setSelected(true);
        }

        // Each setSelected call in the helpers fires ItemEvents, so FormFieldEnabler enables the
        // matching editors as rows are filled. Rule types not listed here, such as ManualRule,
        // leave the fields unchanged.
        for (Rule rule : ruleSet) {
            if (rule instanceof UserRule) {
                updateUserRuleFields((UserRule) rule);
            } else if (rule instanceof RoleRule) {
                updateRoleRuleFields((RoleRule) rule);
            } else if (rule instanceof CustomerRule) {
                updateCustomerRuleFields((CustomerRule) rule);
            } else if (rule instanceof CustomerClassRule) {
                updateCustomerClassRuleFields((CustomerClassRule) rule);
            } else if (rule instanceof WorkstationRule) {
                updateWorkstationRuleFields((WorkstationRule) rule);
            } else if (rule instanceof ServicePointRule) {
                updateServicePointRuleFields((ServicePointRule) rule);
            } else if (rule instanceof DateIntervalRule) {
                updateDateIntervalRuleFields((DateIntervalRule) rule);
            } else if (rule instanceof DayOfMonthRule) {
                updateDayOfMonthRuleFields((DayOfMonthRule) rule);
            } else if (rule instanceof DayOfWeekRule) {
                updateDayOfWeekRuleFields((DayOfWeekRule) rule);
            } else if (rule instanceof TimeOfDayRule) {
                updateTimeOfDayRuleFields((TimeOfDayRule) rule);
            } else if (rule instanceof OrRule) {
                updateOrRuleFields((OrRule) rule);
            }
        }
    }

    /**
     * Ticks the row checkbox and selects the users option of the users/roles pair, then loads the
     * users. Only one of the pair can be shown, so a set holding both a UserRule and a RoleRule
     * ends with whichever one is processed last.
     */
    private void updateUserRuleFields(UserRule userRule) {
        usersGroupsCheckBox.setSelected(true);
        usersRadioBtn.setSelected(true);
        userComboBox.setSelectedUsers(userRule.getUsers());
    }

    private void updateRoleRuleFields(RoleRule roleRule) {
        usersGroupsCheckBox.setSelected(true);
        groupsRadioBtn.setSelected(true);
        roleComboBox.setSelectedEntities(roleRule.getRoles());
    }

    /**
     * Shows the customer's underlying Party in the party field. This is the reverse of
     * addCustomerRules, which wraps a Party in a Customer.
     */
    private void updateCustomerRuleFields(CustomerRule customerRule) {
        customersCheckBox.setSelected(true);
        customerRadioBtn.setSelected(true);
        customerField.setParty(customerRule.getCustomer().getParty());
    }

    /**
     * The class selector may be hidden by the isMNZ check in the constructor, but it is still
     * filled here.
     */
    private void updateCustomerClassRuleFields(CustomerClassRule customerClassRule) {
        customersCheckBox.setSelected(true);
        customerClassRadioBtn.setSelected(true);
        customerClassComboBox.setCustomerClass(customerClassRule.getCustomerClass());
    }

    private void updateWorkstationRuleFields(WorkstationRule workstationRule) {
        workstationsCheckBox.setSelected(true);
        workstationComboBox.setSelectedEntities(workstationRule.getWorkstations());
    }

    private void updateServicePointRuleFields(ServicePointRule servicePointRule) {
        servicePointsCheckBox.setSelected(true);
        servicePointComboBox.setSelectedServicePoints(servicePointRule.getServicePoints());
    }

    /**
     * Passes the rule's interval straight to the chooser, including any open end that
     * addDateTimeRules allowed.
     */
    private void updateDateIntervalRuleFields(DateIntervalRule dateIntervalRule) {
        periodCheckBox.setSelected(true);
        dateIntervalChooser.setDateTimeInterval(dateIntervalRule.getDateInterval());
    }

    private void updateDayOfMonthRuleFields(DayOfMonthRule dayOfMonthRule) {
        daysCheckBox.setSelected(true);
        monthRadioBtn.setSelected(true);
        // The counter starts at 1 because position 0 in dayOfMonthButtons is day 1.
        int dayCounter = 1;
        for (MgToggleButton button : dayOfMonthButtons) {
            if (dayOfMonthRule.isDayIncluded(dayCounter)) {
                System.out.println("day = " + dayCounter);
            }
            // The post-increment queries the current day before advancing. For example, the third
            // button asks about day 3, and the counter then becomes 4.
            button.setSelected(dayOfMonthRule.isDayIncluded(dayCounter++));
        }
    }

    private void updateDayOfWeekRuleFields(DayOfWeekRule dayOfWeekRule) {
        daysCheckBox.setSelected(true);
        weekRadioBtn.setSelected(true);
        // Every weekday checkbox is set explicitly, true or false, from the rule.
        for (Map.Entry<DayOfWeek, MgCheckBox> dayOfWeekCheckBoxEntry : dayOfWeekCheckBoxes.entrySet()) {
            dayOfWeekCheckBoxEntry.getValue().setSelected(dayOfWeekRule.isDayIncluded(dayOfWeekCheckBoxEntry.getKey()));
        }
    }

    /**
     * A single interval fills only the first time pair. The second pair stays as reset, so
     * updateData later sees both ends empty and produces a TimeOfDayRule again.
     */
    private void updateTimeOfDayRuleFields(TimeOfDayRule timeOfDayRule) {
        hoursCheckBox.setSelected(true);
        from1TimeChooser.setTime(timeOfDayRule.getFromTime());
        to1TimeChooser.setTime(timeOfDayRule.getToTime());
    }

    /**
     * Expects an OrRule made of two TimeOfDayRule operands, as addDateTimeRules builds it. A
     * different operand type makes the casts throw ClassCastException.
     */
    private void updateOrRuleFields(OrRule orRule) {
        hoursCheckBox.setSelected(true);
        TimeOfDayRule timeOfDayRule1 = (TimeOfDayRule) orRule.getRule1();
        from1TimeChooser.setTime(timeOfDayRule1.getFromTime());
        to1TimeChooser.setTime(timeOfDayRule1.getToTime());
        TimeOfDayRule timeOfDayRule2 = (TimeOfDayRule) orRule.getRule2();
        from2TimeChooser.setTime(timeOfDayRule2.getFromTime());
        to2TimeChooser.setTime(timeOfDayRule2.getToTime());
    }

    /**
     * Updates the rule set to match the rules that correspond to the current state of the form.
     *
     * @param ruleSet Rule set to be updated.
     */
    public void updateData(Set<Rule> ruleSet) {
        // The caller's set is changed in place. If a ValidationException is thrown later, the set
        // keeps only the rules added before the failing check.
        ruleSet.clear();
        if (alwaysRadioBtn.isSelected()) {
            return;
        }
        // Manual mode stores a single ManualRule. updateForm recognises that shape through
        // containsOnlyManualRule.
        if (onlyWhenManuallyActivatedRadioBtn.isSelected()) {
            ruleSet.add(new ManualRule());
            return;
        }

        // The call order decides which validation message the user sees first: time, period, days,
        // workstations, service points, users or roles, then customers.
        addDateTimeRules(ruleSet);
        addWorkstationRules(ruleSet);
        addServicePointRules(ruleSet);
        addUsersAndRolesRules(ruleSet);
        addCustomerRules(ruleSet);
    }

    private void addDateTimeRules(Set<Rule> ruleSet) {
        // The first pair is mandatory. For the second pair, both empty gives a single
        // TimeOfDayRule, one empty is an error, and both set gives an OrRule. For example,
        // 08:00–12:00 plus 14:00–18:00 becomes OrRule(TimeOfDayRule(08:00, 12:00),
        // TimeOfDayRule(14:00, 18:00)).
        if (hoursCheckBox.isSelected()) {
            TimeOfDay from1 = from1TimeChooser.getTime();
            TimeOfDay to1 = to1TimeChooser.getTime();
            if (from1 == null || to1 == null) {
                throw new ValidationException(I18n.i18n("PriceListRuleForm.NoTimeEnteredError", "Please enter the from and to time, when this pricelist should be active."));
            }
            TimeOfDay from2 = from2TimeChooser.getTime();
            TimeOfDay to2 = to2TimeChooser.getTime();
            if (from2 == null && to2 == null) {
                ruleSet.add(new TimeOfDayRule(from1, to1));
            } else if (from2 == null || to2 == null) {
                throw new ValidationException(I18n.i18n("PriceListRuleForm.No2TimeEnteredError", "Please enter the second from and to time, when this pricelist should be active."));
            } else if (timesOverlap(from1, to1, from2, to2)) {
                throw new ValidationException(I18n.i18n("PriceListRuleForm.TimesOverlapError", "The two time intervals you entered overlap. Please make sure they do not overlap."));
            } else {
                ruleSet.add(new OrRule(new TimeOfDayRule(from1, to1), new TimeOfDayRule(from2, to2)));
            }
        }
        if (periodCheckBox.isSelected()) {
            DateTimeInterval dateTimeInterval = dateIntervalChooser.getDateTimeInterval();
            // Only a missing interval, or one with both ends null, is rejected. A one-sided range
            // such as a from-date with no to-date is passed on with its null end.
            if (dateTimeInterval == null || (dateTimeInterval.getFromDate() == null && dateTimeInterval.getToDate() == null)) {
                throw new ValidationException(I18n.i18n("PriceListRuleForm.NoDateIntervalEnteredError", "Please enter the from and to date, when this pricelist should be active."));
            }
            ruleSet.add(new DateIntervalRule(dateTimeInterval.getFromDate(), dateTimeInterval.getToDate()));
        }
        if (daysCheckBox.isSelected()) {
            // The week and month buttons share a ButtonGroup, so the else branch handles the month
            // choice.
            if (weekRadioBtn.isSelected()) {
                Set<DayOfWeek> daysOfWeek = getSelectedDaysOfWeek();
                if (daysOfWeek.isEmpty()) {
                    throw new ValidationException(I18n.i18n("PriceListRuleForm.NoDaysSelectedError", "Please select the days you want this pricelist to be active on."));
                }
                // Copies the set into an array sized exactly to its element count for the
                // varargs-style constructor.
                ruleSet.add(new DayOfWeekRule(daysOfWeek.toArray(new DayOfWeek[daysOfWeek.size()])));
            } else {
                Set<Integer> daysOfMonth = getSelectedDaysOfMonth();
                if (daysOfMonth.isEmpty()) {
                    throw new ValidationException(I18n.i18n("PriceListRuleForm.NoDaysSelectedError", "Please select the days you want this pricelist to be active on."));
                }
                ruleSet.add(new DayOfMonthRule(daysOfMonth));
            }
        }
    }

    /**
     * Returns an unordered set, possibly empty. The caller treats empty as a validation error.
     */
    private Set<DayOfWeek> getSelectedDaysOfWeek() {
        Set<DayOfWeek> daysOfWeek = new HashSet<>();
        for (Map.Entry<DayOfWeek, MgCheckBox> dayOfWeekCheckBoxEntry : dayOfWeekCheckBoxes.entrySet()) {
            if (dayOfWeekCheckBoxEntry.getValue().isSelected()) {
                daysOfWeek.add(dayOfWeekCheckBoxEntry.getKey());
            }
        }
        return daysOfWeek;
    }

    /**
     * For example, with the buttons for days 1 and 15 pressed the result is {1, 15}. The counter
     * advances on every button, so positions stay aligned with day numbers.
     */
    private Set<Integer> getSelectedDaysOfMonth() {
        Set<Integer> daysOfMonth = new HashSet<>();
        int dayCounter = 1;
        for (MgToggleButton button : dayOfMonthButtons) {
            if (button.isSelected()) {
                daysOfMonth.add(dayCounter);
            }
            dayCounter++;
        }
        return daysOfMonth;
    }

    private boolean timesOverlap(TimeOfDay from1, TimeOfDay to1, TimeOfDay from2, TimeOfDay to2) {
        return false;
    }

    private void addWorkstationRules(Set<Rule> ruleSet) {
        if (workstationsCheckBox.isSelected()) {
            // Entity selection is resolved through the Hibernate session found for this form, and
            // the same session lookup is used for roles below.
            Session session = MgWidgetUtils.getSession(PriceListRuleForm.this);
            Set<Workstation> workstations = workstationComboBox.getSelectedEntities(session);
            if (workstations.isEmpty()) {
                throw new ValidationException(I18n.i18n("PriceListRuleForm.NoWorkstationSelectedError", "Please select the workstations this pricelist should be active on."));
            }
            ruleSet.add(new WorkstationRule(workstations));
        }
    }

    private void addServicePointRules(Set<Rule> ruleSet) {
        if (servicePointsCheckBox.isSelected()) {
            // Service points come from the box without a session, unlike workstations and roles.
            Set<ServicePoint> servicePoints = servicePointComboBox.getSelectedObjectsAsSet();
            if (servicePoints.isEmpty()) {
                throw new ValidationException(I18n.i18n("PriceListRuleForm.NoServicePointSelectedError", "Please select the service points this pricelist should be active on."));
            }
            ruleSet.add(new ServicePointRule(servicePoints));
        }
    }

    private void addUsersAndRolesRules(Set<Rule> ruleSet) {
        if (usersGroupsCheckBox.isSelected()) {
            if (usersRadioBtn.isSelected()) {
                List<User> selectedUsers = userComboBox.getSelectedUsers();
                // A null list and an empty list are both rejected. The list is then copied into a
                // HashSet, which drops any duplicate users.
                if (selectedUsers == null || selectedUsers.isEmpty()) {
                    throw new ValidationException(I18n.i18n("PriceListRuleForm.NoUserSelectedError", "Please select the users this pricelist should be active for."));
                }
                ruleSet.add(new UserRule(new HashSet<>(selectedUsers)));
            } else {
                Session session = MgWidgetUtils.getSession(PriceListRuleForm.this);
                Set<Role> selectedRoles = roleComboBox.getSelectedEntities(session);
                if (selectedRoles.isEmpty()) {
                    throw new ValidationException(I18n.i18n("PriceListRuleForm.NoRoleSelectedError", "Please select the user roles this pricelist should be active for."));
                }
                ruleSet.add(new RoleRule(selectedRoles));
            }
        }
    }

    private void addCustomerRules(Set<Rule> ruleSet) {
        if (customersCheckBox.isSelected()) {
            if (customerRadioBtn.isSelected()) {
                // A null party means nothing was chosen in the field and is reported to the user.
                Party selectedParty = customerField.getParty();
                if (selectedParty == null) {
                    throw new ValidationException(I18n.i18n("PriceListRuleForm.NoCustomerSelectedError", "Please select the customer this pricelist should be active for."));
                }
                Customer customer = selectedParty.getCustomer();
                // A party without a customer role gets a new Customer. It is also added to the
                // party's roles, so the rule refers to a customer attached to that Party object;
                // the object returned by the field is changed.
                if (customer == null) {
                    customer = new Customer(selectedParty);
                    selectedParty.addRole(customer);
                }
                ruleSet.add(new CustomerRule(customer));
            } else {
                // Used when customerClassRadioBtn is selected. A null class means nothing was
                // picked.
                CustomerClass selectedCustomerClass = customerClassComboBox.getCustomerClass();
                if (selectedCustomerClass == null) {
                    throw new ValidationException(I18n.i18n("PriceListRuleForm.NoCustomerClassSelectedError", "Please select the customer class this pricelist should be active for."));
                }
                ruleSet.add(new CustomerClassRule(selectedCustomerClass));
            }
        }
    }

    /**
     * Builds the form's components and layout.
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        // Twelve rows in one column: label, always, manual, only-when, then period, days, hours,
        // workstations, service points, users and customers, with a growing spacer last that
        // pushes the rows to the top. Condition rows are indented by 4 and mode buttons by 2.
        mainPanel.setLayout(new GridLayoutManager(12, 1, new Insets(0, 0, 0, 0), -1, -1));
        final Spacer spacer1 = new Spacer();
        mainPanel.add(spacer1, new GridConstraints(11, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        final JPanel panel1 = new JPanel();
        // Days row grid: column 0 is the checkbox, column 1 the week/month buttons and column 2
        // the day widgets. Row 0 holds the week choice and row 1 the month choice.
        panel1.setLayout(new GridLayoutManager(2, 3, new Insets(0, 0, 0, 0), 0, -1));
        mainPanel.add(panel1, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, 3, 3, null, null, null, 4, false));
        daysCheckBox = new MgCheckBox();
        daysCheckBox.setText("On the following days");
        daysCheckBox.setZz_i18n("PriceListRuleForm.DaysCheckBox");
        panel1.add(daysCheckBox, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        weekRadioBtn = new MgRadioButton();
        // Week starts selected, so ticking the days row defaults to weekdays. The radio buttons
        // start disabled because the form opens in always mode.
        weekRadioBtn.setEnabled(false);
        weekRadioBtn.setSelected(true);
        weekRadioBtn.setText("of the week:");
        weekRadioBtn.setZz_i18n("PriceListRuleForm.WeekRadioBtn");
        panel1.add(weekRadioBtn, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        weekdaysPanel = new JPanel();
        weekdaysPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));
        panel1.add(weekdaysPanel, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        monthRadioBtn = new MgRadioButton();
        monthRadioBtn.setEnabled(false);
        monthRadioBtn.setText("of the month:");
        monthRadioBtn.setZz_i18n("PriceListRuleForm.MonthRadioBtn");
        panel1.add(monthRadioBtn, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        monthdaysPanel = new JPanel();
        // This layout is replaced in the constructor by a 2-row GridLayout for the 31 day buttons.
        monthdaysPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), 2, 2));
        panel1.add(monthdaysPanel, new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, 3, 3, null, null, null, 0, false));
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new GridLayoutManager(2, 3, new Insets(0, 0, 0, 0), 0, -1));
        mainPanel.add(panel2, new GridConstraints(9, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, 3, 3, null, null, null, 4, false));
        usersGroupsCheckBox = new MgCheckBox();
        usersGroupsCheckBox.setText("For the following");
        usersGroupsCheckBox.setZz_i18n("PriceListRuleForm.UsersGroupsCheckBox");
        panel2.add(usersGroupsCheckBox, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        usersRadioBtn = new MgRadioButton();
        usersRadioBtn.setEnabled(false);
        // Users is the default of the users/roles pair, just as customer is the default of the
        // customer pair below.
        usersRadioBtn.setSelected(true);
        usersRadioBtn.setText("users:");
        usersRadioBtn.setZz_i18n("PriceListRuleForm.UsersRadioBtn");
        panel2.add(usersRadioBtn, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        userComboBox = new UserMultiComboBox();
        panel2.add(userComboBox, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        roleComboBox = new RoleMultiComboBox();
        panel2.add(roleComboBox, new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        groupsRadioBtn = new MgRadioButton();
        groupsRadioBtn.setEnabled(false);
        groupsRadioBtn.setText("user roles:");
        groupsRadioBtn.setZz_i18n("PriceListRuleForm.GroupsRadioBtn");
        panel2.add(groupsRadioBtn, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel3 = new JPanel();
        panel3.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), 0, 0));
        mainPanel.add(panel3, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_VERTICAL, 3, 3, null, null, null, 4, false));
        periodCheckBox = new MgCheckBox();
        periodCheckBox.setText("During this period:");
        periodCheckBox.setZz_i18n("PriceListRuleForm.PeriodCheckBox");
        panel3.add(periodCheckBox, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        dateIntervalChooser = new JDateIntervalTimeHideableChooser();
        panel3.add(dateIntervalChooser, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("This pricelist is active:");
        mgLabel1.setZz_i18n("PriceListRuleForm.PriceListActiveLabel");
        mainPanel.add(mgLabel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        alwaysRadioBtn = new MgRadioButton();
        // Always is the initial mode, matching updateData's first check and an empty rule set.
        alwaysRadioBtn.setSelected(true);
        alwaysRadioBtn.setText("always");
        alwaysRadioBtn.setZz_i18n("PriceListRuleForm.AlwaysRadioBtn");
        mainPanel.add(alwaysRadioBtn, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 2, false));
        onlyWhenRadioBtn = new MgRadioButton();
        onlyWhenRadioBtn.setText("only when:");
        onlyWhenRadioBtn.setZz_i18n("PriceListRuleForm.OnlyWhenRadioBtn");
        mainPanel.add(onlyWhenRadioBtn, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 2, false));
        final JPanel panel4 = new JPanel();
        panel4.setLayout(new GridLayoutManager(1, 4, new Insets(0, 0, 0, 0), 0, 0));
        mainPanel.add(panel4, new GridConstraints(6, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_VERTICAL, 3, 3, null, null, null, 4, false));
        hoursCheckBox = new MgCheckBox();
        hoursCheckBox.setText("During these hours:");
        hoursCheckBox.setZz_i18n("PriceListRuleForm.HoursCheckBox");
        panel4.add(hoursCheckBox, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel5 = new JPanel();
        // Eight columns in order: "from" label, from1, "to" label, to1, "and from" label, from2,
        // "to" label, to2.
        panel5.setLayout(new GridLayoutManager(1, 8, new Insets(0, 0, 0, 0), 5, -1));
        panel4.add(panel5, new GridConstraints(0, 1, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, 3, 3, null, null, null, 0, false));
        from1TimeChooser = new JTimeChooser();
        panel5.add(from1TimeChooser, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 3, 3, null, null, null, 0, false));
        to1TimeChooser = new JTimeChooser();
        panel5.add(to1TimeChooser, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 3, 3, null, null, null, 0, false));
        final MgLabel mgLabel2 = new MgLabel();
        mgLabel2.setHorizontalTextPosition(0);
        mgLabel2.setText("to");
        mgLabel2.setZz_i18n("PriceListRuleForm.ToLabel");
        panel5.add(mgLabel2, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel3 = new MgLabel();
        mgLabel3.setHorizontalTextPosition(0);
        mgLabel3.setText("from");
        mgLabel3.setZz_i18n("PriceListRuleForm.FromLabel");
        panel5.add(mgLabel3, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel4 = new MgLabel();
        mgLabel4.setHorizontalTextPosition(0);
        mgLabel4.setText("and from");
        mgLabel4.setZz_i18n("PriceListRuleForm.AndFromLabel");
        panel5.add(mgLabel4, new GridConstraints(0, 4, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        from2TimeChooser = new JTimeChooser();
        panel5.add(from2TimeChooser, new GridConstraints(0, 5, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 3, 3, null, null, null, 0, false));
        to2TimeChooser = new JTimeChooser();
        panel5.add(to2TimeChooser, new GridConstraints(0, 7, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 3, 3, null, null, null, 0, false));
        final MgLabel mgLabel5 = new MgLabel();
        mgLabel5.setHorizontalTextPosition(0);
        mgLabel5.setText("to");
        mgLabel5.setZz_i18n("PriceListRuleForm.ToLabel");
        panel5.add(mgLabel5, new GridConstraints(0, 6, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel6 = new JPanel();
        panel6.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), 0, 0));
        mainPanel.add(panel6, new GridConstraints(7, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_VERTICAL, 3, 3, null, null, null, 4, false));
        workstationsCheckBox = new MgCheckBox();
        workstationsCheckBox.setText("On the following workstations:");
        workstationsCheckBox.setZz_i18n("PriceListRuleForm.WorkstationsCheckBox");
        panel6.add(workstationsCheckBox, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        workstationComboBox = new EntityMultiComboBox<>();
        panel6.add(workstationComboBox, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        onlyWhenManuallyActivatedRadioBtn = new MgRadioButton();
        onlyWhenManuallyActivatedRadioBtn.setText("only when manually activated in POS");
        onlyWhenManuallyActivatedRadioBtn.setZz_i18n("PriceListRuleForm.OnlyWhenManuallyActivatedRadioBtn");
        mainPanel.add(onlyWhenManuallyActivatedRadioBtn, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 2, false));
        final JPanel panel7 = new JPanel();
        panel7.setLayout(new GridLayoutManager(2, 3, new Insets(0, 0, 0, 0), 0, -1));
        mainPanel.add(panel7, new GridConstraints(10, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, 3, 3, null, null, null, 4, false));
        customerRadioBtn = new MgRadioButton();
        customerRadioBtn.setEnabled(false);
        customerRadioBtn.setSelected(true);
        customerRadioBtn.setText("customer:");
        customerRadioBtn.setZz_i18n("PriceListRuleForm.CustomerRadioBtn");
        panel7.add(customerRadioBtn, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        customerField = new JPartyField();
        panel7.add(customerField, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        customerClassRadioBtn = new MgRadioButton();
        customerClassRadioBtn.setEnabled(false);
        customerClassRadioBtn.setText("customer class:");
        customerClassRadioBtn.setZz_i18n("PriceListRuleForm.CustomerClassRadioBtn");
        panel7.add(customerClassRadioBtn, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        customersCheckBox = new MgCheckBox();
        customersCheckBox.setText("For the following");
        customersCheckBox.setZz_i18n("PriceListRuleFormCustomersCheckBox");
        panel7.add(customersCheckBox, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        customerClassComboBox = new CustomerClassComboBox();
        panel7.add(customerClassComboBox, new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel8 = new JPanel();
        panel8.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), 0, 0));
        mainPanel.add(panel8, new GridConstraints(8, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_VERTICAL, 3, 3, null, null, null, 4, false));
        servicePointsCheckBox = new MgCheckBox();
        servicePointsCheckBox.setText("On the following service points:");
        servicePointsCheckBox.setZz_i18n("PriceListRuleForm.ServicePointsCheckBox");
        panel8.add(servicePointsCheckBox, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        servicePointComboBox = new ServicePointMultiComboBox();
        panel8.add(servicePointComboBox, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        // Each new ButtonGroup makes its radio buttons exclusive. There are four groups: mode,
        // week/month, users/roles and customer/customer class.
        ButtonGroup buttonGroup;
        buttonGroup = new ButtonGroup();
        buttonGroup.add(alwaysRadioBtn);
        buttonGroup.add(onlyWhenRadioBtn);
        buttonGroup.add(onlyWhenManuallyActivatedRadioBtn);
        buttonGroup = new ButtonGroup();
        buttonGroup.add(weekRadioBtn);
        buttonGroup.add(monthRadioBtn);
        buttonGroup = new ButtonGroup();
        buttonGroup.add(usersRadioBtn);
        buttonGroup.add(groupsRadioBtn);
        buttonGroup = new ButtonGroup();
        buttonGroup.add(customerRadioBtn);
        buttonGroup.add(customerRadioBtn);
        buttonGroup.add(customerClassRadioBtn);
    }

    /**
     * Returns the same mainPanel the constructor has already added to this form.
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
