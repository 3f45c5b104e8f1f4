/*
 * Shows a rule set in one of two views. If PriceListRuleForm accepts the set, that form is shown.
 * If it throws UnsupportedRuleSetException, a PriceListRulesTable is shown instead; the table is
 * created on first need and reused after that.
 */
package si.quasara.blagajna.product.catalog.gui;

import java.awt.BorderLayout;
import java.util.Set;

import javax.swing.JPanel;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.rule.data.Rule;
import si.quasara.blagajna.rule.data.RuleSetNormalizer;
import si.quasara.blagajna.rule.gui.PriceListRuleForm;

public class RulesForm extends JPanel {

	private PriceListRulesTable rulesTable;
	private PriceListRuleForm ruleForm = new PriceListRuleForm();

	public RulesForm() {
		super(new BorderLayout());
	}

	public void updateForm(Set<Rule> ruleSet) {
		if(rulesTable != null)
			remove(rulesTable);
		// Both views are removed first, so only one child remains. updateData relies on this when
		// it reads component 0.
		remove(ruleForm);
		try {
			ruleForm.updateForm(ruleSet);
			add(ruleForm);
		} catch (RuleSetNormalizer.UnsupportedRuleSetException ex) {
			if(rulesTable == null)
				rulesTable = new PriceListRulesTable();
			add(rulesTable);
			rulesTable.updateTable(ruleSet);
		}
	}

	public void updateData(Set<Rule> ruleSet) {
		// Writes back only when the form is the shown view; with the table shown, ruleSet is left
		// as it is. Call this only after updateForm, because getComponent(0) throws when there are
		// no children.
		if(getComponent(0) == ruleForm)
			ruleForm.updateData(ruleSet);
	}

	public String getTitle() {
		return I18n.i18n("RulesForm.Title", "Rules");
	}

}
