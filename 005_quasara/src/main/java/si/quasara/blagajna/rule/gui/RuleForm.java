/*
 * Edits one rule of any supported type by hosting a matching sub form and passing data, save and
 * modified checks through to it. The rule type comes from the rule being edited, or from
 * setRuleType when there is none. updateForm must run before updateData or isModified, because it
 * is the only place that builds and stores the sub form. Each update clears the panel and adds a
 * fresh sub form, and the enclosing dialog is packed before editing so it fits that sub form.
 */
package si.quasara.blagajna.rule.gui;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.AbstractEditForm;
import si.quasara.blagajna.common.gui.ObjectAbstractEditForm;
import si.quasara.blagajna.rule.data.DateIntervalRule;
import si.quasara.blagajna.rule.data.DayOfMonthRule;
import si.quasara.blagajna.rule.data.DayOfWeekRule;
import si.quasara.blagajna.rule.data.DayOfYearRule;
import si.quasara.blagajna.rule.data.RoleRule;
import si.quasara.blagajna.rule.data.Rule;
import si.quasara.blagajna.rule.data.TimeOfDayRule;
import si.quasara.blagajna.rule.data.UserRule;
import si.quasara.blagajna.rule.data.WorkstationRule;
import si.quasara.common.gui.MgDialog;

public class RuleForm extends ObjectAbstractEditForm<Rule> {

	/**
	 * Sub form currently shown. It is assigned only in updateForm, so updateData and isModified
	 * depend on updateForm having run first.
	 */
	private AbstractEditForm<Rule> subForm;
	/**
	 * Rule type used when there is no data to edit. It is set through setRuleType and read only by
	 * addSubForm.
	 */
	private Class<? extends Rule> ruleClass;

	public RuleForm() {
		super(I18n.i18n("RuleForm.Title", "Rule"), false);

	}

	@Override
	public void updateForm(boolean isClone) {
		// Clears the previous sub form so repeated updates never stack sub forms inside this
		// panel.
		removeAll();
		subForm = addSubForm(data);
	}

	private AbstractEditForm addSubForm(Rule data) {
		// With no data, as when adding a new rule, the type comes from setRuleType. If that was
		// never called, ruleClass is null and the first isAssignableFrom call throws
		// NullPointerException.
		final Class<? extends Rule> ruleClass = (data == null) ? this.ruleClass : data.getClass();
		// Checks run in this order and the first match wins, so a class extending two of these
		// types gets the earlier sub form. Each branch adds its sub form before loading the
		// possibly null data into it.
		if (DayOfWeekRule.class.isAssignableFrom(ruleClass)) {
			final DayOfWeekRuleSubForm subForm = new DayOfWeekRuleSubForm();
			add(subForm);
			subForm.setDataAndUpdateForm((DayOfWeekRule) data);
			return subForm;
		}
		if (DayOfMonthRule.class.isAssignableFrom(ruleClass)) {
			final DayOfMonthRuleSubForm subForm = new DayOfMonthRuleSubForm();
			add(subForm);
			subForm.setDataAndUpdateForm((DayOfMonthRule) data);
			return subForm;
		}
		if (TimeOfDayRule.class.isAssignableFrom(ruleClass)) {
			TimeOfDayRuleSubForm subForm = new TimeOfDayRuleSubForm();
			add(subForm);
			subForm.setDataAndUpdateForm((TimeOfDayRule) data);
			return subForm;
		}
		if (DateIntervalRule.class.isAssignableFrom(ruleClass)) {
			DateIntervalRuleSubForm subForm = new DateIntervalRuleSubForm();
			add(subForm);
			subForm.setDataAndUpdateForm((DateIntervalRule) data);
			return subForm;
		}
		if (DayOfYearRule.class.isAssignableFrom(ruleClass)) {
			DayOfYearRuleSubForm subForm = new DayOfYearRuleSubForm();
			add(subForm);
			subForm.setDataAndUpdateForm((DayOfYearRule) data);
			return subForm;
		}
		if (UserRule.class.isAssignableFrom(ruleClass)) {
			UserRuleSubForm subForm = new UserRuleSubForm();
			add(subForm);
			subForm.setDataAndUpdateForm((UserRule) data);
			return subForm;
		}
		if (RoleRule.class.isAssignableFrom(ruleClass)) {
			RoleRuleSubForm subForm = new RoleRuleSubForm();
			add(subForm);
			subForm.setDataAndUpdateForm((RoleRule) data);
			return subForm;
		}
		if (WorkstationRule.class.isAssignableFrom(ruleClass)) {
			WorkstationRuleSubForm subForm = new WorkstationRuleSubForm();
			add(subForm);
			subForm.setDataAndUpdateForm((WorkstationRule) data);
			return subForm;
		}
		// Reached for a Rule subclass that no branch covers, so a new rule type needs its own
		// branch here.
		throw new IllegalArgumentException("Unknown rule class: " + ruleClass);
	}

	@Override
	public void updateData() {
		// Replaces data with the sub form's result, which may be a newly created rule when the sub
		// form started without one.
		data = subForm.getUpdatedData(false, true);
	}

	@Override
	public boolean isModified() {
		return subForm.isModified();
	}

	public void setRuleType(Class<? extends Rule> ruleClass) {
		this.ruleClass = ruleClass;
	}

	@Override
	public void performBeforeEdit(MgDialog dialog) {
		super.performBeforeEdit(dialog);
		// Packing after the base setup resizes the dialog to the chosen sub form, whose size
		// differs by rule type.
		dialog.pack();
	}
}
