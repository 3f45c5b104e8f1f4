/*
 * Edits a time-of-day rule with two time choosers for its start and end. updateForm copies the
 * rule's times into the choosers, and updateData writes both chooser values back, creating the
 * rule if needed. isModified compares the choosers against the rule, or against empty when there
 * is no rule yet.
 */
package si.quasara.blagajna.rule.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.joda.time.TimeOfDay;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.ObjectAbstractEditForm;
import si.quasara.blagajna.rule.data.TimeOfDayRule;
import si.quasara.common.gui.date.JTimeChooser;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.util.ObjectUtils;

public class TimeOfDayRuleSubForm extends ObjectAbstractEditForm<TimeOfDayRule> {

	private JPanel mainPanel;
	private JTimeChooser toTimeChooser;
	private JTimeChooser fromTimeChooser;

	public TimeOfDayRuleSubForm() {
		super(I18n.i18n("TimeOfDayRuleSubForm.Title", "Time of day rule"), false);
		$$$setupUI$$$();
		add(mainPanel);
	}

	@Override
	protected void updateForm(boolean isClone) {
		// With no data, both choosers keep what they already show. A null from or to time likewise
		// leaves that chooser unchanged rather than clearing it.
		if (data != null) {
			TimeOfDay fromTime = data.getFromTime();
			if (fromTime != null) {
				fromTimeChooser.setTime(fromTime);
			}
			TimeOfDay toTime = data.getToTime();
			if (toTime != null) {
				toTimeChooser.setTime(toTime);
			}
		}
	}

	@Override
	protected void updateData() {
		// The rule is created on the first save, so a form opened without data yields a new
		// TimeOfDayRule.
		if (data == null) {
			data = new TimeOfDayRule();
		}
		// Both ends are handed over in one call rather than set separately.
		data.setFromAndToTime(fromTimeChooser.getTime(), toTimeChooser.getTime());
	}

	@Override
	public boolean isModified() {
		if (data == null) {
			// Without a rule, the form counts as modified once either chooser holds a time, for
			// example a from time of 08:00 alone.
			return fromTimeChooser.getTime() != null || toTimeChooser.getTime() != null;
		} else {
			// Each end is compared on its own with ObjectUtils.isDifferent, so changing only the
			// to time is enough.
			return ObjectUtils.isDifferent(fromTimeChooser.getTime(), data.getFromTime()) ||
					ObjectUtils.isDifferent(toTimeChooser.getTime(), data.getToTime());
		}
	}

	// GUI designer generated layout
	private void $$$setupUI$$$() {
		mainPanel = new JPanel();
		// Two rows by two columns: labels in column 0 and choosers in column 1, with from on row 0
		// and to on row 1.
		mainPanel.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1));
		MgLabel mgLabel1 = new MgLabel();
		mgLabel1.setText("From time:");
		mgLabel1.setZz_i18n("Catalog.Price.BetweenTimesRuleSubForm.FromTimeLabel");
		mainPanel.add(mgLabel1, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
		MgLabel mgLabel2 = new MgLabel();
		mgLabel2.setText("To time:");
		mgLabel2.setZz_i18n("Catalog.Price.BetweenTimesRuleSubForm.ToTimeLabel");
		mainPanel.add(mgLabel2, new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
		fromTimeChooser = new JTimeChooser();
		mainPanel.add(fromTimeChooser, new GridConstraints(0, 1, 1, 1, 8, 0, 3, 3, null, null, null, 0, false));
		toTimeChooser = new JTimeChooser();
		mainPanel.add(toTimeChooser, new GridConstraints(1, 1, 1, 1, 8, 0, 3, 3, null, null, null, 0, false));
	}

	public JComponent $$$getRootComponent$$$() {
		return mainPanel;
	}

}
