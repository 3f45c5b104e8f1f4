/*
 * Lets the user enter a from/to range in two date fields, converting between the inclusive end
 * kept in DateTimeInterval and the exclusive end shown in the to field. Values come in through
 * setDateTimeInterval, which may first shift whole-day ranges by the organization unit's day
 * boundary and then fills both fields. Values go out through getDateTimeInterval, which rebuilds
 * the interval and, once a storage key is set, saves it in the current user's internal properties.
 * setStorageKey restores the last saved range, and a non-null organization unit id adds a sales
 * interval picker to the from field's popup.
 */
package si.quasara.common.gui.date;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Date;
import java.util.List;

import javax.swing.Action;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.hibernate.Session;
import org.joda.time.TimeOfDay;

import si.quasara.blagajna.AdvantikConstants;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.JOkCancel;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.sale.dao.SalesIntervalDAO;
import si.quasara.blagajna.sale.data.SalesInterval;
import si.quasara.blagajna.user.data.InternalUserProperties;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.data.DateInterval;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.RightAlignedPanel;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;
import si.quasara.common.gui.widget.NewBoundComponent;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.ObjectUtils;

public class JDateIntervalChooser extends JPanel implements NewBoundComponent {

    @SuppressWarnings("UnusedDeclaration")
    private static final int NUMBER_OF_DISPLAYED_SALES_INTERVALS = 5;

    /**
     * Used only to query recent sales intervals; while it is null no sales interval button is
     * added.
     */
    private Long organizationUnitId;
    /**
     * Null disables saving; when set it forms the user property keys and makes every
     * getDateTimeInterval call persist the current value.
     */
    private String storageKey;
    /**
     * When true, incoming ranges covering whole days are shifted by the organization unit's day
     * boundary before being shown.
     */
    private boolean useDefaultDayBoundary = true;

    /**
     * A FromDateField, so interval choices made through this field are routed back through the
     * chooser and update both fields.
     */
    private FromDateField fromDateField = new FromDateField();
    private JDateField toDateField = new JDateField(true, false);
    private String boundProperty;

    private JLabel toLabel;

    public JDateIntervalChooser() {
        this(null);
    }

    /**
     * Passing null leaves both fields empty through the normal setDateTimeInterval path.
     */
    public JDateIntervalChooser(DateTimeInterval dateTimeInterval) {
        super(new FlowLayout(FlowLayout.LEFT, 0, 0));
        add(fromDateField);
        toLabel = new JLabel("  " + I18n.i18n("JDateIntervalChooser.ToLabel", "to").trim() + "  ");
        add(toLabel);
        add(toDateField);
        setDateTimeInterval(dateTimeInterval);
    }

    public int getBaseline(int width, int height) {
        //overriding to align labels on components in the same row as this component
        return fromDateField.getBaseline(width, height);
    }

    public void setDateInterval(DateInterval dateInterval) {
        setDateTimeInterval(dateInterval == null ? null : new DateTimeInterval(dateInterval));
    }

    /**
     * Hiding the to field does not stop it from being read: getDateTimeInterval still uses
     * whatever date it holds.
     */
    public void setToDateFieldVisible(boolean visible) {
        toLabel.setVisible(visible);
        toDateField.setVisible(visible);
    }

    public void setDateTimeInterval(DateTimeInterval dateTimeInterval) {
        // Both fields are assigned only after their constructors return, and FromDateField
        // redirects setDateTimeInterval here, so a call arriving during that construction would
        // otherwise hit null fields.
        if(fromDateField == null || toDateField == null) return;
        dateTimeInterval = decorateWithDefaultDayBoundary(dateTimeInterval);
        // Uses setSuperDateTimeInterval because the overridden setter would call this method again
        // and recurse without end.
        fromDateField.setSuperDateTimeInterval(fromDateField.convertDateToDateInterval(dateTimeInterval == null ? null : dateTimeInterval.getFromDate()));
        // The to field shows the exclusive end computed by createToDate, not the stored inclusive
        // one.
        toDateField.setDate(createToDate(dateTimeInterval));
    }

    /**
     * Turns the inclusive end into what the to field shows: add 1 ms, and if that lands on
     * midnight, show the end's own day without time. Example: an end of 23:59:59.999 gives
     * midnight of the next day, so the field shows the same day as a plain date; an end of
     * 14:29:59.999 gives 14:30:00.000, which is shown as is.
     */
    private Date createToDate(DateTimeInterval dateTimeInterval) {
        if(dateTimeInterval == null) return null;
        if(dateTimeInterval.getToDate() == null) return null;
        Date toDatePlusOne = DateUtils.addMiliseconds(dateTimeInterval.getToDate(), 1);
        //an end at the last millisecond of a day is shown as that day without time
        return toDatePlusOne.equals(DateUtils.truncToDate(toDatePlusOne)) ? DateUtils.truncToDate(dateTimeInterval.getToDate()) : toDatePlusOne;
    }

    public DateTimeInterval getDateTimeInterval() {
        return getDateTimeInterval(true);
    }

    /**
     * Inverse of setDateTimeInterval and createToDate: reads both fields and converts the to
     * field's exclusive value back to an inclusive end.
     */
    public DateTimeInterval getDateTimeInterval(boolean returnEmptyIntervalWhenNull) {
        Date fromDate = fromDateField.getDate();
        Date toDate = toDateField.getDate();
        // Example: an entered end of 14:30 becomes 14:29:59.999, while a plain date whose field
        // interval covers the whole day takes that interval's end.
        if(toDate != null) {
            //a date without time stands for the whole day
            if(DateUtils.isDateNotTimestamp(toDate) && toDateField.getDateTimeInterval().isDayInterval()) {
                toDate = toDateField.getDateTimeInterval().getToDate();
            } else {
                //the entered end is exclusive
                toDate = DateUtils.addMiliseconds(toDate, -1);
            }
        }
        DateTimeInterval dateTimeInterval;
        // With returnEmptyIntervalWhenNull the result is never null, even when both fields are
        // empty.
        if(returnEmptyIntervalWhenNull) {
            dateTimeInterval = new DateTimeInterval(fromDate, toDate);
        } else {
            dateTimeInterval = (fromDate == null && toDate == null) ? null : new DateTimeInterval(fromDate, toDate);
        }
        // A read with a storage key also writes the user properties, so every getter that goes
        // through here, including isModified and getBoundPropertyValue, saves the current value.
        if(getStorageKey() != null) {
            storeDateInterval(dateTimeInterval);
        }
        return dateTimeInterval;
    }

    /**
     * Example with a 06:00 boundary: a range from day D 00:00 to D 23:59:59.999 becomes D 06:00 to
     * D+1 05:59:59.999, and the to field then shows D+1 06:00.
     */
    private DateTimeInterval decorateWithDefaultDayBoundary(DateTimeInterval dateTimeInterval) {
        if(isDecoratable(dateTimeInterval)) {
            TimeOfDay dayBoundary = OrganizationUnitSettings.getInstance().getDayBoundary();
            return new DateTimeInterval(
                            DateUtils.addMillis(dateTimeInterval.getFromDate(), dayBoundary),
                            DateUtils.addMillis(dateTimeInterval.getToDate(), dayBoundary));
        } else {
             return dateTimeInterval;
        }
    }

    /**
     * True only when both ends are present, the flag is on, the start is a plain date and the end
     * lies one millisecond before a plain date, meaning the range covers whole days.
     */
    private boolean isDecoratable(DateTimeInterval dateTimeInterval) {
        if(dateTimeInterval == null || dateTimeInterval.getFromDate() == null || dateTimeInterval.getToDate() == null) {
            return false;
        }
        if(isUseDefaultDayBoundary()) {
            return DateUtils.isDateNotTimestamp(dateTimeInterval.getFromDate())
                        && DateUtils.isDateNotTimestamp(DateUtils.addMiliseconds(dateTimeInterval.getToDate(), 1));
        }
        return false;
    }

    /**
     * Goes through the full read, so it also saves the interval when a storage key is set.
     */
    public Date getFromDate() {
        return getDateTimeInterval(true).getFromDate();
    }

    public Date getToDate() {
        return getToDate(false);
    }

    /**
     * With returnActualDateEntered the raw to field value is returned, without the 1 ms adjustment
     * or any saving.
     */
    public Date getToDate(boolean returnActualDateEntered) {
        if(returnActualDateEntered) {
            return toDateField.getDate();
        }
        return getDateTimeInterval(true).getToDate();
    }

    public String getStorageKey() {
        return storageKey;
    }

    /**
     * On restore the relative key wins, so a saved choice such as TODAY is recomputed against the
     * current day instead of reusing the saved dates; only when no relative value is found is the
     * absolute interval used.
     */
    public void setStorageKey(String storageKey) {
        this.storageKey = storageKey;
        //restore last interval set for the same key or pre-defined one
        Interval interval =
            (Interval)getInternalUserProperties().getEnumProperty(getRelativeIntervalStorageKey(), Interval.class, null);
        if(interval == null) {
            setDateTimeInterval(getInternalUserProperties().getDateTimeIntervalProperty(getAbsoluteIntervalStorageKey()));
        } else {
            setDateTimeInterval(interval.getDateTimeInterval());
        }
    }

    private InternalUserProperties getInternalUserProperties() {
        return User.currentUser().getInternalProperties();
    }

    /**
     * Both keys are built from the simple class name and storageKey, so choosers given the same
     * key share saved values.
     */
    private String getAbsoluteIntervalStorageKey() {
        return JDateIntervalChooser.class.getSimpleName() + "." + storageKey + ".SelectedDateInterval.Absolute";
    }

    private String getRelativeIntervalStorageKey() {
        return JDateIntervalChooser.class.getSimpleName() + "." + storageKey + ".SelectedDateInterval.Relative";
    }


    /**
     * Saves both forms; the relative form is null whenever the interval equals none of the
     * predefined ranges at the time of saving.
     */
    private void storeDateInterval(DateTimeInterval dateTimeInterval) {
        getInternalUserProperties().setProperty(getRelativeIntervalStorageKey(), Interval.fromDateTimeInterval(dateTimeInterval));
        getInternalUserProperties().setProperty(getAbsoluteIntervalStorageKey(), dateTimeInterval);
    }


    public boolean isUseDefaultDayBoundary() {
        return useDefaultDayBoundary;
    }

    public void setUseDefaultDayBoundary(boolean useDefaultDayBoundary) {
        this.useDefaultDayBoundary = useDefaultDayBoundary;
    }

    public void setOrganizationUnit(Party organizationUnit) {
        setOrganizationUnitId(organizationUnit == null ? null : organizationUnit.getId());
    }

    /**
     * Each non-null id installs a sales interval button whose dialog lists intervals for the id
     * held at the time of the click.
     */
    public void setOrganizationUnitId(Long id) {
        organizationUnitId = id;
        if(organizationUnitId != null) {
            MgButton salesIntervalsButton = new MgButton(I18n.widgetI18n("JDateIntervalChooser.SalesIntervalMenu", "Sales interval: "));
            fromDateField.setAdditionalPopupComponent(salesIntervalsButton);

            salesIntervalsButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    JPanel panel = new JPanel(new BorderLayout());
                    panel.setBorder(AdvantikConstants.CONTENT_PANE_BORDER);
                    // The DAO is queried with a count of 0 each time the button is pressed, so the
                    // list is loaded fresh per click.
                    final JList list = new JList(findSalesIntervals(0).toArray());

                    list.setCellRenderer(new DefaultListCellRenderer() {
                        @Override
                        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                            // Shows each row as its date interval's localized text instead of the
                            // object's toString.
                            value = ((SalesInterval)value).getDateInterval().toLocalizedString();
                            return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                        }
                    });
                    panel.add(new JScrollPane(list));
                    final JOkCancel okCancel = new JOkCancel();
                    panel.add(new RightAlignedPanel(okCancel), BorderLayout.SOUTH);
                    final MgDialog dialog = new MgDialog(JDateIntervalChooser.this,
                                    I18n.i18n("JDateIntervalChooser.OtherSalesIntervalDialog.Title", "Select sales interval"), true, panel);

                    // The listener disposes the dialog every time it runs; only a non-null
                    // selection changes the chooser's value.
                    okCancel.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            SalesInterval selectedSalesInterval = (SalesInterval)list.getSelectedValue();
                            if(selectedSalesInterval != null) {
                                // Applied through setDateTimeInterval, so day boundary shifting
                                // applies here as well.
                                setDateTimeInterval(selectedSalesInterval.getDateInterval());
                            }
                            dialog.dispose();
                        }
                    });
                    dialog.setVisible(true);
                }
            });
        }
    }

    public void setShowingSeconds(boolean showingSeconds) {
        // has no effect
    }

    /**
     * interval must not be null; its range is computed at call time.
     */
    public void setPredefinedDateInterval(Interval interval) {
        setDateTimeInterval(interval.getDateTimeInterval());
    }

    @SuppressWarnings("unchecked")
    private List<SalesInterval> findSalesIntervals(int count) {
        Session session = HibernateUtils.createSession();
        try {
            return SalesIntervalDAO.getInstance(session).findRecentSalesIntervals(organizationUnitId, count);
        } finally {
            session.close();
        }
    }

    public void setTimeEnabled(boolean timeEnabled) {
        fromDateField.setTimeEnabled(timeEnabled);
        toDateField.setTimeEnabled(timeEnabled);
    }

    public void setYearEnabled(boolean yearEnabled) {
        fromDateField.setYearEnabled(yearEnabled);
        toDateField.setYearEnabled(yearEnabled);
    }

    /**
     * Only the from field is consulted; this flag decides which interval type the bound property
     * methods expect and return.
     */
    public boolean isTimeEnabled() {
        return fromDateField.isTimeEnabled();
    }

    /**
     * True if either field has input, so a half-filled range counts as entered.
     */
    public boolean isEntered() {
        return fromDateField.isEntered() || toDateField.isEntered();
    }

    public void setMillisEnabled(boolean millisEnabled) {
        fromDateField.setMillisEnabled(millisEnabled);
        toDateField.setMillisEnabled(millisEnabled);
    }

    public void setSecondsEnabled(boolean secondsEnabled) {
        fromDateField.setSecondsEnabled(secondsEnabled);
        toDateField.setSecondsEnabled(secondsEnabled);
    }

    public void reset() {
        fromDateField.reset();
        toDateField.reset();
    }

    /**
     * Reflects only the from field, while setRequired sets both.
     */
    public boolean isRequired() {
        return fromDateField.isRequired();
    }

    public void setRequired(boolean required) {
        fromDateField.setRequired(required);
        toDateField.setRequired(required);
    }

    public DateInterval getDateInterval() {
        return getDateInterval(true);
    }

    /**
     * Returns null only when both fields are empty and returnEmptyIntervalWhenNull is false;
     * otherwise it converts the full interval, reading the fields twice.
     */
    public DateInterval getDateInterval(boolean returnEmptyIntervalWhenNull) {
        if(getDateTimeInterval(false) == null && !returnEmptyIntervalWhenNull) return null;
        return getDateTimeInterval().toDateInterval();
    }

    public boolean isExcessiveDateOffsetWarningEnabled() {
        return fromDateField.isExcessiveDateOffsetWarningEnabled();
    }

    public void setExcessiveDateOffsetWarningEnabled(boolean enabled) {
        fromDateField.setExcessiveDateOffsetWarningEnabled(enabled);
        toDateField.setExcessiveDateOffsetWarningEnabled(enabled);
    }

    public JLabel getLabel() {
        return MgWidgetUtils.getLabel(this);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        fromDateField.setEnabled(enabled);
        toDateField.setEnabled(enabled);
    }

    /**
     * The value must be a DateTimeInterval when time is enabled and a DateInterval otherwise, or
     * the cast fails.
     */
    public void setBoundPropertyValue(Object value) {
        if(isTimeEnabled()) {
            setDateTimeInterval((DateTimeInterval)value);
        } else {
            setDateInterval((DateInterval)value);
        }
    }

    public Object getBoundPropertyValue() {
        return isTimeEnabled() ? getDateTimeInterval() : getDateInterval();
    }

    /**
     * Uses the null-returning getters, so an empty chooser counts as unmodified against a null
     * value.
     */
    public boolean isModified(Object value) {
        return ObjectUtils.isDifferent(isTimeEnabled() ? getDateTimeInterval(false) : getDateInterval(false), value);
    }

    public String getBoundProperty() {
        return boundProperty;
    }

    public void setBoundProperty(String boundProperty) {
        this.boundProperty = boundProperty;
    }

    public void setEditable(boolean editable) {
        fromDateField.setEditable2(editable);
        toDateField.setEditable2(editable);
    }


    /**
     * Relative ranges stored by name, so they can be recomputed whenever they are restored.
     */
    public static enum Interval {

        YESTERDAY, TODAY,
        LAST_WEEK, CURRENT_WEEK,
        LAST_MONTH, CURRENT_MONTH;

        public DateTimeInterval getDateTimeInterval() {
            switch(this) {
                case YESTERDAY : return DateTimeInterval.wholeDayYesterday();
                case TODAY : return DateTimeInterval.wholeDayToday();
                case LAST_WEEK : return DateTimeInterval.wholeLastWeek();
                case CURRENT_WEEK : return DateTimeInterval.wholeCurrentWeek();
                case LAST_MONTH : return DateTimeInterval.wholeLastMonth();
                case CURRENT_MONTH : return DateTimeInterval.wholeCurrentMonth();
            }
            // Unreachable for the listed constants.
            return null;
        }

        /**
         * Compares against ranges computed now, so a range saved as TODAY matches only on the same
         * day; returns null when nothing matches.
         */
        public static Interval fromDateTimeInterval(DateTimeInterval dateTimeInterval) {
            if(DateTimeInterval.wholeDayYesterday().equals(dateTimeInterval)) return YESTERDAY;
            if(DateTimeInterval.wholeDayToday().equals(dateTimeInterval)) return TODAY;
            if(DateTimeInterval.wholeLastWeek().equals(dateTimeInterval)) return LAST_WEEK;
            if(DateTimeInterval.wholeCurrentWeek().equals(dateTimeInterval)) return CURRENT_WEEK;
            if(DateTimeInterval.wholeLastMonth().equals(dateTimeInterval)) return LAST_MONTH;
            if(DateTimeInterval.wholeCurrentMonth().equals(dateTimeInterval)) return CURRENT_MONTH;
            return null;
        }
    }

    public static void main(String[] args) {
        new JDateIntervalChooser();
    }

    /**
     * Flat, unfocusable information icon button whose click shows its tooltip at once.
     */
    private static class DayBoundaryInfoButton extends JButton {

        private DayBoundaryInfoButton() {
            setMargin(new Insets(2, 3, 2, 3));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            setContentAreaFilled(false);
            setFocusable(false);
            setBorderPainted(false);

            setIcon(new ImageIcon(getClass().getResource("/icons16/Symbol Information.png")));
            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseReleased(MouseEvent e) {
                    JButton button = (JButton)e.getSource();
                    // Triggers the tooltip display action from the button's action map when one is
                    // registered there, instead of waiting for hover.
                    Action action = button.getActionMap().get( "postTip" );
                    if (action != null) {
                        action.actionPerformed(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, "postTip"));
                    }
                };
            });
        }
    }

    /**
     * From field variant that hides the second calendar button and does not size itself for
     * interval selection.
     */
    private class FromDateField extends JDateField {

        public FromDateField() {
            super(true, true);
        }

        @Override
        protected boolean shouldSecondCalendarButtonBeVisible() {
            return false;
        }

        @Override
        protected boolean shouldPreferredSizeActLikeIntervalSelectionIsEnabled() {
            return false;
        }

        @Override
        public void setDateTimeInterval(DateTimeInterval dateTimeInterval) {
            JDateIntervalChooser.this.setDateTimeInterval(dateTimeInterval);
        }

        /**
         * Bypasses the redirect; used by the outer chooser to set only this field.
         */
        public void setSuperDateTimeInterval(DateTimeInterval dateTimeInterval) {
            super.setDateTimeInterval(dateTimeInterval);
        }
    }
}
