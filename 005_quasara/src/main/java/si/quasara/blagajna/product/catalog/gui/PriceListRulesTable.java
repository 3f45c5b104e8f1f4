/*
 * Shows a table of rules with a single activity column and a RuleForm for editing. Adding a rule
 * first opens a modal wizard where the user picks a rule type. Only when the wizard ends with "OK"
 * does the inherited add flow run, with the chosen type set on the new form before it is filled.
 * performDelete reports false and issues no database work.
 */
package si.quasara.blagajna.product.catalog.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.List;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.EditFormDecoratorAdapter;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.rule.data.Rule;
import si.quasara.blagajna.rule.gui.RuleForm;
import si.quasara.blagajna.rule.gui.SelectRuleTypeForm;
import si.quasara.common.data.Deletable;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;

public class PriceListRulesTable extends JTableAndEditForm<RuleForm, Rule> {

	public PriceListRulesTable() {
		super(I18n.i18n("PriceListRulesTable.Title", "Pricelist rules"), new JSuperTable(getTableColumnProviders()),
				true, false, true, true);
	}

	@Override
	protected RuleForm createEditForm() {
		return new RuleForm();
	}

	@Override
	public void handleAdd() {
		final SelectRuleTypeForm selectRuleTypeForm = new SelectRuleTypeForm();
		final MgDialog dialog = MgWidgetUtils.createDialog(this, I18n.i18n("Catalog.Price.SelectRuleTypeForm.Title", "Rule Add Wizard"), true, selectRuleTypeForm);
		dialog.setDefaultCloseOperation(MgDialog.CloseOperation.DISPOSE_ON_CLOSE);
		selectRuleTypeForm.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// The wizard is closed on every action command, so a cancel also closes it
					// without adding anything.
					dialog.dispose();
					if ("OK".equals(e.getActionCommand())) {
						handleAdd(new EditFormDecoratorAdapter<RuleForm>() {
							@Override
							public void decorateBeforeUpdateForm(RuleForm ruleForm) {
								// Runs before the inherited add flow fills the form, so the form
								// already knows its rule type when the new rule is built.
								ruleForm.setRuleType(selectRuleTypeForm.getSelectedRuleType());
							}
						});
					}
				}
			});
		dialog.setVisible(true);
	}

	private static List<? extends TableColumnProvider> getTableColumnProviders() {
		// The cell text comes from the rule's humanReadableActivityDescription property, and the
		// column id is "activity".
		return Arrays.asList(
			new PropertyPathTableColumnProvider("activity",
				I18n.i18n("Catalog.Price.RuleListForm.ActivityColumn", "Activity"),
				String.class, "humanReadableActivityDescription")
		);
	}

	@Override
	protected boolean performDelete(Deletable data, boolean hardDelete) {
		// Returns false without touching any data.
		return false;
	}

}
