/*
 * Lets the user give an end date either directly in a date chooser or as a number of days after a
 * from date, which is held by a separate date field supplied from outside, and keeps the two
 * inputs in step. Typing in the days field only marks the end date stale. Losing focus there, or
 * calling getDays, recomputes the end date as the truncated from date plus the days, optionally
 * moved onto a working day. Picking the end date, or leaving its field, recomputes the days. The
 * from-date field must be set, through the constructor or setFromDateChooser, before any of this
 * or the offset-warning and editable methods run.
 */
package si.quasara.common.gui.date;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.Date;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.gui.mgwidget.MgIntegerField;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgSimpleDocumentListener;
import si.quasara.common.util.DateUtils;

public class JDateAndDaysField extends JPanel {

    private JDateChooser toDateField;
    private MgIntegerField daysField;
    private JDateField fromDateChooser;

    private boolean checkWorkingDay = false;

    private DateUtils.ValidWorkDay validWorkDay = DateUtils.ValidWorkDay.NEXT;

    /**
     * Set by every edit of the days field and cleared by updateToDate. It starts true so the first
     * getDays derives the end date before returning.
     */
    private boolean toDateNeedsUpdate = true;

    public JDateAndDaysField() {
        this(null);
    }

    public JDateAndDaysField(JDateChooser fromDateChooser) {
        super();
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

        this.fromDateChooser = fromDateChooser;
        toDateField = new JDateChooser();
        add(toDateField);
        add(Box.createHorizontalStrut(5));
        add(new MgLabel(I18n.widgetI18n("JDateAndDaysField.OrLabel", "or:")));
        add(Box.createHorizontalStrut(5));
        daysField = new MgIntegerField();
        daysField.setColumns(3);
        add(daysField);
        add(Box.createHorizontalStrut(3));
        add(new MgLabel(I18n.widgetI18n("JDateAndDaysField.DaysLabel", "days")));

        daysField.getDocument().addDocumentListener(new MgSimpleDocumentListener() {
            @Override
            public void documentChanged(DocumentEvent e) {
                toDateNeedsUpdate = true;
            }
        });
        daysField.addFocusListener(new FocusAdapter() {
                @Override
                public void focusLost(FocusEvent e) {
                    updateToDate(true);
                }
            });

        toDateField.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    updateDaysField();
                }
            });
        toDateField.addFocusListener(new FocusAdapter() {
                @Override
                public void focusLost(FocusEvent e) {
                    updateDaysField();
                }
            });
    }

    /**
     * Runs only when both dates are present. The from date is truncated to midnight first, so a
     * from value of 14:30 counts from the start of its day, while the end date is passed on as it
     * is.
     */
    private void updateDaysField() {
        if (getFromDate() != null && getToDate() != null) {
            daysField.setValue(DateUtils.getDaysDiff(DateUtils.truncToDate(getFromDate()),
                getToDate()));
        }
    }

    public JDateField getFromDateChooser() {
        return fromDateChooser;
    }

    public void setFromDateChooser(JDateField fromDateChooser) {
        this.fromDateChooser = fromDateChooser;
    }

    public JDateChooser getToDateField() {
        return toDateField;
    }

    public MgIntegerField getDaysField() {
        return daysField;
    }

    public Date getToDate() {
        return toDateField.getDate();
    }

    private Date getFromDate() {
        assert fromDateChooser != null : "you did not call setFromDateChooser() before calling getFromDate()";
        return fromDateChooser.getDate();
    }

    public void setToDate(Date date) {
        toDateField.setDate(getValidDay(date));
        updateDaysField();
    }

    /**
     * With checking off, the date comes back unchanged; otherwise DateUtils.getWorkDay maps it
     * using validWorkDay, which is NEXT unless changed.
     */
    private Date getValidDay(Date date) {
        return checkWorkingDay ? DateUtils.getWorkDay(date, validWorkDay) : date;
    }

    /**
     * Passes false so the day count set here lands exactly, with no working-day shift.
     */
    public void setDays(int days) {
        getDaysField().setValue(days);
        updateToDate(false);
    }

    /**
     * Applies a typed but not yet applied day count to the end date first. An empty days field
     * reads as 0.
     */
    public int getDays() {
        if (toDateNeedsUpdate) {
            updateToDate(true);
        }
        return getDaysField().getValue() == null ? 0 : getDaysField().getValue();
    }

    private void updateToDate(boolean onlyValidDay) {
        // Cleared before getDays is called below; otherwise getDays would see the flag still set
        // and call back into this method without end.
        toDateNeedsUpdate = false;
        if (getFromDate() != null) {
            toDateField.setDate(onlyValidDay
                ? getValidDay(DateUtils.addDays(DateUtils.truncToDate(getFromDate()), getDays()))
                : DateUtils.addDays(DateUtils.truncToDate(getFromDate()), getDays()));
            // Recomputing the days afterwards makes the days field show the offset of the end date
            // actually set, which differs from the typed count when a working-day shift moved it.
            updateDaysField();
        }
    }

    public boolean isExcessiveDateOffsetWarningEnabled() {
        return fromDateChooser.isExcessiveDateOffsetWarningEnabled();
    }

    public void setExcessiveDateOffsetWarningEnabled(boolean excessiveDateOffsetWarningEnabled) {
        fromDateChooser.setExcessiveDateOffsetWarningEnabled(
            excessiveDateOffsetWarningEnabled);
    }

    public int getMaximumDateOffsetDays() {
        return fromDateChooser.getMaximumDateOffsetDays();
    }

    public void setMaximumDateOffsetDays(int maximumDateOffsetDays) {
        fromDateChooser.setMaximumDateOffsetDays(maximumDateOffsetDays);
    }

    /**
     * Also toggles the from-date field, even though that field is not added to this panel.
     */
    public void setEditable(boolean editable) {
        fromDateChooser.setEditable2(editable);
        toDateField.setEditable2(editable);
        daysField.setEditable(editable);
    }

    public boolean isCheckWorkingDay() {
        return checkWorkingDay;
    }

    public void setCheckWorkingDay(boolean checkWorkingDay) {
        this.checkWorkingDay = checkWorkingDay;
    }

    public DateUtils.ValidWorkDay getValidWorkDay() {
        return validWorkDay;
    }

    public void setValidWorkDay(DateUtils.ValidWorkDay validWorkDay) {
        this.validWorkDay = validWorkDay;
    }

}
