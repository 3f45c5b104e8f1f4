package si.quasara.blagajna.user.gui.worklog;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.hibernate.Transaction;
import org.joda.time.TimeOfDay;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.PolymorphicEditForm;
import si.quasara.blagajna.common.gui.SummaryAbstractEditForm;
import si.quasara.blagajna.common.workstation.dao.WorkstationDAO;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.user.WorkLogUtils;
import si.quasara.blagajna.user.data.User;
import si.quasara.blagajna.user.data.WorkLogEntry;
import si.quasara.blagajna.user.data.WorkLogEvent;
import si.quasara.blagajna.user.data.WorkLogEventType;
import si.quasara.blagajna.user.data.WorkLogInterval;
import si.quasara.blagajna.user.data.WorkLogIntervalType;
import si.quasara.blagajna.user.gui.user.UserComboBox;
import si.quasara.common.BusinessException;
import si.quasara.common.ValidationException;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.date.JDateChooser;
import si.quasara.common.gui.date.JDateTimeChooser;
import si.quasara.common.gui.date.JTimeChooser;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.mgwidget.MgIntegerField;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.gui.renderer.MgListCellRenderer;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.ObjectUtils;

public class WorkLogEntryForm extends SummaryAbstractEditForm<WorkLogEntry, WorkLogEntriesForm.WorkLogEntrySummary> implements PolymorphicEditForm {
	private UserComboBox userSelectorComboBox;
	private MgTextField descriptionTextField;
	private JPanel mainPanel;
	private WorkLogEventTypeSelectorComboBox eventTypeSelectrorComboBox;
	private MgLabel eventTypeLabel;
	private MgLabel eventTimeLabel;
	private JDateTimeChooser eventDateField;
	private JTimeChooser eventTimeField;
	private MgLabel intervalTypeLabel;
	private WorkLogIntervalTypeSelectorComboBox intervalTypeSelectorComboBox;
	private MgLabel intervalDateLabel;
	private JDateChooser intervalDateChooser;
	private MgLabel intervalDurationLabel;
	private MgIntegerField intervalDurationMinField;
	private JPanel intervalDurationPanel;
	private MgComboBox workstationComboBox;
	private JPanel eventTimestampPanel;
	private MgLabel workstationTextLabel;
	private MgIntegerField intervalDurationHourField;
	
	private Class dataClass;
	
	public WorkLogEntryForm() {
		super(I18n.i18n("WorkLogEntryForm.Title", "Work log entry"));
		$$$setupUI$$$();
		add(mainPanel);
		workstationComboBox.setRenderer(MgListCellRenderer.createNameRenderer());
		eventTypeSelectrorComboBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateWorkstationText();
			}
		});
		updateWorkstationText();
	}
	
	protected void updateForm(boolean isClone) {
		workstationComboBox.removeAllItems();
		workstationComboBox.addItems(WorkstationDAO.getInstance(session).findAll());
		workstationComboBox.setDefaultSelectedItem(Workstation.currentWorkstation());
		intervalDateChooser.setDate(null);
		eventDateField.setDate(null);
		eventDateField.setTimeEnabled(false);
		eventTimeField.setTime(null);
		
		if(data == null) {
			if(dataClass != null) {
				if(WorkLogEvent.class.isAssignableFrom(dataClass)) {
					showEventFields(true);
				} else if(WorkLogInterval.class.isAssignableFrom(dataClass)) {
					showIntervalFields(true);
				} else {
					throw new IllegalArgumentException("Unknown rule class: " + dataClass);
				}
			}
		} else {
			if(data instanceof WorkLogEvent) {
				dataClass = WorkLogEvent.class;
				WorkLogEvent event = (WorkLogEvent) data;
				eventDateField.setDate(DateUtils.truncToDate(event.getDate()));
				eventTimeField.setTime(DateUtils.dateToTimeOfDay(event.getDate()));
				eventTypeSelectrorComboBox.setSelectedItem(event.getType());
				showEventFields(true);
			} else {
				dataClass = WorkLogInterval.class;
				WorkLogInterval interval = (WorkLogInterval) data;
				intervalDateChooser.setDate(interval.getDate());
				intervalDurationHourField.setValue(getHours(interval.getDuration()));
				intervalDurationMinField.setValue(getMinutes(interval.getDuration()));
				intervalTypeSelectorComboBox.setSelectedItem(interval.getType());
				showIntervalFields(true);
			}
			userSelectorComboBox.setSelectedItem(data.getUser());
			descriptionTextField.setText(data.getDescription());
			workstationComboBox.setSelectedItem(data.getWorkstation());
		}
	}

	private int getHours(int duration) {
		return duration / 60;
	}

	private int getMinutes(int duration) {
		int hours = getHours(duration);
		return duration - hours * 60;
	}

	private int getDuration(Integer hours, Integer minutes) {
		return ObjectUtils.coalesce(hours, 0) * 60 + ObjectUtils.coalesce(minutes, 0);
	}

	private void updateWorkstationText() {
		workstationTextLabel.setVisible(Party.defaultParty().hasMultipleOrganizationUnits()
			&& (eventTypeSelectrorComboBox.getSelectedItem().equals(WorkLogEventType.CLOCK_IN)
			|| eventTypeSelectrorComboBox.getSelectedItem().equals(WorkLogEventType.CLOCK_OUT)));
	}

	@Override
	protected void updateData() {
		String description = descriptionTextField.getText();
		User selectedUser = userSelectorComboBox.getUser() == null ? null : HibernateUtils.loadInSession(session, userSelectorComboBox.getUser());
		Date intervalDate = DateUtils.applyTime(intervalDateChooser.getDate(), OrganizationUnitSettings.getInstance().getDayBoundary());
		int intervalDuration = getDuration(intervalDurationHourField.getValue(), intervalDurationMinField.getValue());
		WorkLogIntervalType intervalType = intervalTypeSelectorComboBox.isVisible() ? intervalTypeSelectorComboBox.getSelectedItem() : null;
		validateDuration(selectedUser, intervalType, intervalDuration);
		Date eventDateAndTime = getEventTimestamp();
		if(eventDateAndTime != null && new Date().before(eventDateAndTime)) {
			throw new ValidationException(I18n.i18n("WorkLogEntryForm.DateInFuture", "Date should not be later than today!"));
		}
		WorkLogEventType eventType = eventTypeSelectrorComboBox.getSelectedItem();
		Workstation workstation = (Workstation) workstationComboBox.getSelectedItem();
		if(workstation == null) {
			throw new ValidationException(I18n.i18n("WorkLogEntryForm.WorkstationEmptyExceptin", "Please select a vorkstation!"));
		}

		Transaction tx = session.beginTransaction();
		if(data == null) {
			if(WorkLogEvent.class.isAssignableFrom(dataClass)) {
				data = new WorkLogEvent(selectedUser, eventType, eventDateAndTime, workstation, description);
			} else if(WorkLogInterval.class.isAssignableFrom(dataClass)) {
				data = new WorkLogInterval(selectedUser, intervalType, intervalDate, intervalDuration, description, workstation);
			} else {
				throw new IllegalArgumentException("Unknown rule class: " + dataClass);
			}
		} else {
			if(data instanceof WorkLogEvent) {
				WorkLogEvent event = (WorkLogEvent) data;
				event.setUser(selectedUser);
				event.setDate(eventDateAndTime);
				event.setDescription(description);
				event.setType(eventType);
				event.setWorkstation(workstation);
			} else {
				WorkLogInterval interval = (WorkLogInterval) data;
				interval.setUser(selectedUser);
				interval.setDate(intervalDate);
				interval.setDuration(intervalDuration);
				interval.setDescription(description);
				interval.setType(intervalType);
				interval.setWorkstation(workstation);
			}
		}
		if(data instanceof WorkLogEvent) {
			WorkLogUtils.broadcastWorkLogEvent(session, (WorkLogEvent) data);
		}
		data.save(session);
		tx.commit();
	}

	private void validateDuration(User selectedUser, WorkLogIntervalType intervalType, int intervalDuration) {
		if(intervalType == null) {
			return;
		}
		if(intervalDuration == 0 && !(intervalType.equals(WorkLogIntervalType.INITIAL_LEAVE) || intervalType.equals(WorkLogIntervalType.INITIAL_BALANCE))) {
			throw new BusinessException(I18n.i18n("WorkLogInterval.Edit.DurationIsEmpty", "Duration should not be empty"));
		}
		if(!OrganizationUnitSettings.getInstance().isWorkLogTypeLeaveCanBeEnteredInMinutes()
			&& (intervalType.equals(WorkLogIntervalType.LEAVE)
			|| intervalType.equals(WorkLogIntervalType.LEAVE_EXTRA)
			|| intervalType.equals(WorkLogIntervalType.LEAVE_WITHOUT_PAY)
			|| intervalType.equals(WorkLogIntervalType.COVER_MINUS_WITH_LEAVE)
			|| intervalType.equals(WorkLogIntervalType.INITIAL_LEAVE))
			&& (intervalDuration == 0 && !intervalType.equals(WorkLogIntervalType.INITIAL_LEAVE)
			|| selectedUser != null && selectedUser.getWorkingTimeObligation() != 0 && intervalDuration % selectedUser.getWorkingTimeObligation() != 0)) {
			throw new ValidationException(I18n.i18n("WorkLogEntryForm.InvalidDuration", "Duration is not valid!"));
		}
	}

	private Date getEventTimestamp() {
		Date eventDate = eventDateField.getDate();
		TimeOfDay eventTime = eventTimeField.getTime();
		return DateUtils.createDate(eventDate, eventTime);
	}
	
	public boolean isModified() {
		if(data == null) {
			if(dataClass != null) {
				boolean common = (
					userSelectorComboBox.isModified()
					|| descriptionTextField.isEntered()
					|| workstationComboBox.isModified());
				if(WorkLogEvent.class.isAssignableFrom(dataClass)) {
					return common
						|| eventDateField.getDate() != null
						|| eventTypeSelectrorComboBox.isModified();
				} else if(WorkLogInterval.class.isAssignableFrom(dataClass)) {
					return common
						|| intervalDateChooser.getDate() != null
						|| intervalDurationHourField.isEntered()
						|| intervalDurationMinField.isEntered()
						|| intervalTypeSelectorComboBox.isModified();
				} else {
					throw new IllegalArgumentException("Unknown rule class: " + dataClass);
				}			
			}
		} else {
			try {
				boolean common = (ObjectUtils.isDifferent(userSelectorComboBox.getUser(), data.getUser())
					|| ObjectUtils.isDifferent(descriptionTextField.getText(), data.getDescription())
					|| ObjectUtils.isDifferent(workstationComboBox.getSelectedItem(), data.getWorkstation()));
				if(data instanceof WorkLogEvent) {
					WorkLogEvent event = (WorkLogEvent) data;
					return common 
						|| ObjectUtils.isDifferent(getEventTimestamp(), event.getDate())
						|| ObjectUtils.isDifferent(eventTypeSelectrorComboBox.getSelectedItem(), event.getType());
				} else {
					WorkLogInterval interval = (WorkLogInterval) data;
					return common 
						|| ObjectUtils.isDifferent(intervalDateChooser.getDate(), interval.getDate())
						|| ObjectUtils.isDifferent(getDuration(intervalDurationHourField.getValue(), intervalDurationMinField.getValue()), interval.getDuration())
						|| ObjectUtils.isDifferent(intervalTypeSelectorComboBox.getSelectedItem(), interval.getType());
				}
			} catch(ValidationException e) {
				return true;
			}
		}
		return false;
	}
	
	private void showIntervalFields(boolean visible) {
		if(visible) {
			showEventFields(false);
		}
		intervalDateChooser.setVisible(visible);
		intervalDateLabel.setVisible(visible);
		intervalDurationPanel.setVisible(visible);
		intervalDurationLabel.setVisible(visible);
		intervalTypeLabel.setVisible(visible);
		intervalTypeSelectorComboBox.setVisible(visible);
	}
	
	private void showEventFields(boolean visible) {
		if(visible) {
			showIntervalFields(false);
		}
		eventDateField.setVisible(visible);
		eventTimeField.setVisible(visible);
		eventTimestampPanel.setVisible(visible);
		eventTimeLabel.setVisible(visible);
		eventTypeLabel.setVisible(visible);
		eventTypeSelectrorComboBox.setVisible(visible);
	}
	
	@Override public void setDataClass(Class dataClass) {
		this.dataClass = dataClass;
	}

	@Override public void performBeforeEdit(MgDialog dialog) {
		super.performBeforeEdit(dialog);
		dialog.pack();
	}

	@Override protected WorkLogEntriesForm.WorkLogEntrySummary createDataSummary() {
		if(data instanceof WorkLogEvent) {
			return new WorkLogEntriesForm.WorkLogEntrySummary((WorkLogEvent) data);
		} else {
			return new WorkLogEntriesForm.WorkLogEntrySummary((WorkLogInterval) data);
		}
	}

	/**
	 * Method generated by IntelliJ IDEA GUI Designer
	 * >>> IMPORTANT!! <<<
	 * DO NOT edit this method OR call it in your code!
	 *
	 * @noinspection ALL
	 */
	private void $$$setupUI$$$() {
		mainPanel = new JPanel();
		mainPanel.setLayout(new GridLayoutManager(8, 2, new Insets(0, 0, 0, 0), -1, -1));
		final MgLabel mgLabel1 = new MgLabel();
		mgLabel1.setText("Username");
		mgLabel1.setZz_i18n("Worklog.EntryEditForm.UsernameLabel");
		mainPanel.add(mgLabel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		userSelectorComboBox = new UserComboBox();
		mainPanel.add(userSelectorComboBox, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
		eventTypeLabel = new MgLabel();
		eventTypeLabel.setText("Event type");
		eventTypeLabel.setZz_i18n("Worklog.EntryEditForm.EventTypeLabel");
		mainPanel.add(eventTypeLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		eventTypeSelectrorComboBox = new WorkLogEventTypeSelectorComboBox();
		mainPanel.add(eventTypeSelectrorComboBox, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
		intervalTypeLabel = new MgLabel();
		intervalTypeLabel.setText("Interval type");
		intervalTypeLabel.setZz_i18n("Worklog.EntryEditForm.IntervalTypeLabel");
		mainPanel.add(intervalTypeLabel, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		intervalTypeSelectorComboBox = new WorkLogIntervalTypeSelectorComboBox();
		mainPanel.add(intervalTypeSelectorComboBox, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
		intervalDateLabel = new MgLabel();
		intervalDateLabel.setText("On date");
		intervalDateLabel.setZz_i18n("Worklog.EntryEditForm.IntervalOnDateLabel");
		mainPanel.add(intervalDateLabel, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		intervalDateChooser = new JDateChooser();
		intervalDateChooser.setExcessiveDateOffsetWarningEnabled(true);
		mainPanel.add(intervalDateChooser, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		intervalDurationPanel = new JPanel();
		intervalDurationPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
		mainPanel.add(intervalDurationPanel, new GridConstraints(5, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
		final JPanel panel1 = new JPanel();
		panel1.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
		intervalDurationPanel.add(panel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
		intervalDurationHourField = new MgIntegerField();
		intervalDurationHourField.setColumns(3);
		panel1.add(intervalDurationHourField, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final MgLabel mgLabel2 = new MgLabel();
		mgLabel2.setText("(hours)");
		mgLabel2.setZz_i18n("Worklog.EntryEditForm.EventTimeHourLabel");
		panel1.add(mgLabel2, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final JPanel panel2 = new JPanel();
		panel2.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
		intervalDurationPanel.add(panel2, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
		intervalDurationMinField = new MgIntegerField();
		intervalDurationMinField.setColumns(2);
		panel2.add(intervalDurationMinField, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final MgLabel mgLabel3 = new MgLabel();
		mgLabel3.setText("(mins)");
		mgLabel3.setZz_i18n("Worklog.EntryEditForm.EventTimeMinLabel");
		panel2.add(mgLabel3, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		intervalDurationLabel = new MgLabel();
		intervalDurationLabel.setText("Duration");
		intervalDurationLabel.setZz_i18n("Worklog.EntryEditForm.IntervalDurationLabel");
		mainPanel.add(intervalDurationLabel, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final MgLabel mgLabel4 = new MgLabel();
		mgLabel4.setText("Workstation");
		mgLabel4.setZz_i18n("Worklog.EntryEditForm.WorkstationLabel");
		mainPanel.add(mgLabel4, new GridConstraints(7, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		eventTimestampPanel = new JPanel();
		eventTimestampPanel.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1));
		mainPanel.add(eventTimestampPanel, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
		eventDateField = new JDateTimeChooser();
		eventDateField.setExcessiveDateOffsetWarningEnabled(true);
		eventTimestampPanel.add(eventDateField, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
		eventTimeField = new JTimeChooser();
		eventTimestampPanel.add(eventTimeField, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, 0, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
		final MgLabel mgLabel5 = new MgLabel();
		mgLabel5.setText("at:");
		mgLabel5.setZz_i18n("Worklog.EntryEditForm.EventTimeAtLabel");
		eventTimestampPanel.add(mgLabel5, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		eventTimeLabel = new MgLabel();
		eventTimeLabel.setText("Event time");
		eventTimeLabel.setZz_i18n("Worklog.EntryEditForm.EventTimeLabel");
		mainPanel.add(eventTimeLabel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final JPanel panel3 = new JPanel();
		panel3.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
		mainPanel.add(panel3, new GridConstraints(7, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
		workstationComboBox = new MgComboBox();
		panel3.add(workstationComboBox, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		workstationTextLabel = new MgLabel();
		workstationTextLabel.setText("");
		workstationTextLabel.setZz_i18n("Worklog.EntryEditForm.WorkstationTextLabel");
		panel3.add(workstationTextLabel, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final MgLabel mgLabel6 = new MgLabel();
		mgLabel6.setText("Description");
		mgLabel6.setZz_i18n("Worklog.EntryEditForm.DescriptionLabel");
		mainPanel.add(mgLabel6, new GridConstraints(6, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		descriptionTextField = new MgTextField();
		mainPanel.add(descriptionTextField, new GridConstraints(6, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
		mgLabel2.setLabelFor(intervalDurationHourField);
		mgLabel3.setLabelFor(intervalDurationMinField);
		mgLabel5.setLabelFor(eventTimeField);
	}

	/** @noinspection ALL */
	public JComponent $$$getRootComponent$$$() {
		return mainPanel;
	}
}
