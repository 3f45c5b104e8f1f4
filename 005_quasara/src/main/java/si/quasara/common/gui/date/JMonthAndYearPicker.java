/*
 * Shows the current month as a button caption next to left and right arrows, which step the stored
 * date by one month or, in year mode, by one year. Clicking the caption toggles year mode. The
 * date is kept truncated to its month. Every change goes through setDate, which refreshes the
 * caption and fires a date property change; only the arrows also fire a MonthAndYearChanged action
 * event.
 */
package si.quasara.common.gui.date;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JPanel;

import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.util.DateUtils;

public class JMonthAndYearPicker extends JPanel {

	private Date date;
	private MgButton button;
	private JLeftRightButtons leftRightButtons;

	/**
	 * When true, the arrows step whole years and the caption shows only the year; it has an effect
	 * only while yearEnabled is true.
	 */
	private boolean isYearMode;

	/** ali je na voljo tudi opcija izbire leta */
	private boolean yearEnabled = true;

	public JMonthAndYearPicker() {
		super(new BorderLayout());

		button = new MgButton();
		button.setMargin(new Insets(2, 2, 2, 2));
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Toggles year mode without changing the date or firing an action event.
				setYearMode(!isYearMode());
			}
		});

		leftRightButtons = new JLeftRightButtons();
		leftRightButtons.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if ("Left".equals(e.getActionCommand())) {
					handleLeftRight(-1);
				} else if ("Right".equals(e.getActionCommand())) {
					handleLeftRight(+1);
				}
			}

			private void handleLeftRight(int delta) {
				if (isYearEnabled()) {
					setDate(isYearMode ? DateUtils.addYears(getDate(), delta) : DateUtils.addMonths(getDate(), delta));
				} else {
					// ponastavim leto na zeljenega
					int year = DateUtils.getYear(getDate());
					Date newDate = DateUtils.addMonths(getDate(), delta);
					newDate = DateUtils.setYear(newDate, year);
					setDate(newDate);
				}

				fireMonthAndYearChanged();
			}
		});

		add(button, BorderLayout.CENTER);
		add(leftRightButtons, BorderLayout.EAST);

		// Runs last because updateButtonText formats into button, which must already exist.
		setDate(new Date());
	}

	public boolean isYearEnabled() {
		return yearEnabled;
	}

	public void setYearEnabled(boolean yearEnabled) {
		this.yearEnabled = yearEnabled;
		// Only the caption changes; the stored date keeps its year.
		updateButtonText();
	}

	private void fireMonthAndYearChanged() {
		fireActionPerformed("MonthAndYearChanged");
	}

	public int getMonth() {
		return DateUtils.getMonth(getDate());
	}

	public void setMonth(int month) {
		// setMonth and setYear fire only the date property change, not the MonthAndYearChanged
		// action.
		setDate(DateUtils.setMonth(getDate(), month));
	}

	public int getYear() {
		return DateUtils.getYear(getDate());
	}

	public void setYear(int year) {
		setDate(DateUtils.setYear(getDate(), year));
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		// Checked only when assertions are enabled; updateButtonText then formats this date.
		assert date != null : "date should not be null";
		Date oldDate = this.date;
		this.date = DateUtils.truncToMonth(date);
		updateButtonText();
		firePropertyChange("date", oldDate, date);
	}

	private void updateButtonText() {
		SimpleDateFormat dateFormat;
		if (isYearEnabled()) {
			// The caption shows the year alone in year mode, month and year otherwise, and the
			// month alone when year selection is off.
			dateFormat = isYearMode ? new SimpleDateFormat("yyyy") : new SimpleDateFormat("MMMM yyyy");
		} else {
			dateFormat = new SimpleDateFormat("MMMM");
		}
		button.setText(dateFormat.format(date));
	}

	@Override
	public void setFocusable(boolean focusable) {
		button.setFocusable(focusable);
		leftRightButtons.setFocusable(focusable);
	}

	public boolean isYearMode() {
		return isYearMode;
	}

	public void setYearMode(boolean yearMode) {
		boolean oldYearMode = isYearMode;
		isYearMode = yearMode;
		firePropertyChange("yearMode", oldYearMode, yearMode);
		updateButtonText();
	}

	public void addActionListener(ActionListener actionListener) {
		listenerList.add(ActionListener.class, actionListener);
	}

	public void removeActionListener(ActionListener actionListener) {
		listenerList.remove(ActionListener.class, actionListener);
	}

	protected void fireActionPerformed(String actionCommand) {
		ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
		for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
			actionListener.actionPerformed(actionEvent);
		}
	}
}
