/*
 * Lets the user give an end date either directly or as a number of days after a start date held in
 * a separate date field. Typing in the days box recomputes the end date as start plus days;
 * committing or leaving the end date field recomputes days as the difference. The start field must
 * be supplied, through the constructor or setFromDateChooser, before either path runs.
 * Offset-warning settings and the maximum offset are delegated to that start field.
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

	public JDateAndDaysField() {
		this(null);
	}

	public JDateAndDaysField(JDateChooser fromDateChooser) {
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
				// Without a start date the days value has no base, so the end field is left as it
				// is.
				if (getFromDate() != null) {
					// The start date is passed through truncToDate before the days are added, so
					// for start 10 March 14:30 and 5 days the end field is set to 15 March; an
					// empty days box counts as 0.
					toDateField.setDate(DateUtils.addDays(DateUtils.truncToDate(getFromDate()), getDays()));
				}
			}
		});
		toDateField.addActionListener(new ActionListener() {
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

	private void updateDaysField() {
		// Both dates are needed, and the start is truncated the same way as in the days listener
		// so both directions share one base.
		if (getFromDate() != null && getToDate() != null) {
			daysField.setValue(DateUtils.getDaysDiff(DateUtils.truncToDate(getFromDate()), getToDate()));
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
		toDateField.setDate(date);
		// Recomputed here so the days box matches the new end date without waiting for an action
		// or focus loss on the end field.
		updateDaysField();
	}

	public void setDays(int days) {
		getDaysField().setValue(days);
	}

	public int getDays() {
		// An empty box yields 0 instead of a null value.
		return getDaysField().getValue() == null ? 0 : getDaysField().getValue().intValue();
	}

	public boolean isExcessiveDateOffsetWarningEnabled() {
		return fromDateChooser.isExcessiveDateOffsetWarningEnabled();
	}

	public void setExcessiveDateOffsetWarningEnabled(boolean excessiveDateOffsetWarningEnabled) {
		this.fromDateChooser.setExcessiveDateOffsetWarningEnabled(excessiveDateOffsetWarningEnabled);
	}

	public int getMaximumDateOffsetDays() {
		return fromDateChooser.getMaximumDateOffsetDays();
	}

	public void setMaximumDateOffsetDays(int maximumDateOffsetDays) {
		this.fromDateChooser.setMaximumDateOffsetDays(maximumDateOffsetDays);
	}
	
	public void setEditable(boolean editable) {
		// The start field is the one supplied from outside, so this changes its editability
		// wherever it is shown.
		fromDateChooser.setEditable2(editable);
		toDateField.setEditable2(editable);
		daysField.setEditable(editable);
	}

}
