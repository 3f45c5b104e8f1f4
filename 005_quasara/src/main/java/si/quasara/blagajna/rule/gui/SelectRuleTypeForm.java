/*
 * Offers one button per rule type and reports the user's choice to registered listeners. A click
 * stores the matching rule class and then fires an "OK" action event to every listener added
 * through addActionListener. Those listeners read the choice back through getSelectedRuleType. The
 * layout is built in $$$setupUI$$$, which the constructor must call before wiring the buttons.
 */
package si.quasara.blagajna.rule.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

import si.quasara.blagajna.rule.data.DateIntervalRule;
import si.quasara.blagajna.rule.data.DayOfMonthRule;
import si.quasara.blagajna.rule.data.DayOfWeekRule;
import si.quasara.blagajna.rule.data.DayOfYearRule;
import si.quasara.blagajna.rule.data.RoleRule;
import si.quasara.blagajna.rule.data.Rule;
import si.quasara.blagajna.rule.data.TimeOfDayRule;
import si.quasara.blagajna.rule.data.UserRule;
import si.quasara.blagajna.rule.data.WorkstationRule;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;

public class SelectRuleTypeForm extends JPanel {

	/**
	 * Root panel built in $$$setupUI$$$ and added to this panel. It is null until that method
	 * runs.
	 */
	private JPanel mainPanel;
	private MgButton rule2Button;
	private MgButton rule3Button;
	private MgButton rule4Button;
	private MgButton rule5Button;
	private MgButton rule6Button;
	private MgButton rule7Button;
	private MgButton rule8Button;
	private MgButton roleRuleButton;
	/**
	 * Type chosen by the last click. It stays null until a button is pressed, so callers of
	 * getSelectedRuleType must handle null.
	 */
	private Class<? extends Rule> ruleClass;

	public SelectRuleTypeForm() {
		// Must run first, because the buttons and mainPanel it creates are null before this call
		// and the registrations below dereference them.
		$$$setupUI$$$();
		add(mainPanel);
		// Called after setup so the titled border created there already exists on mainPanel.
		MgWidgetUtils.i18nTitledBorders(mainPanel);
		ruleClass = null;
		// Each handler stores its rule class before firing, so a listener calling
		// getSelectedRuleType during the event already sees the new choice. For example, clicking
		// Role sets RoleRule.class and then fires "OK".
		rule2Button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				ruleClass = DayOfWeekRule.class;
				fireActionPerformed("OK");
			}
		});
		rule3Button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				ruleClass = DayOfMonthRule.class;
				fireActionPerformed("OK");
			}
		});
		rule4Button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				ruleClass = TimeOfDayRule.class;
				fireActionPerformed("OK");
			}
		});
		rule5Button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				ruleClass = DateIntervalRule.class;
				fireActionPerformed("OK");
			}
		});
		rule6Button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				ruleClass = DayOfYearRule.class;
				fireActionPerformed("OK");
			}
		});
		rule7Button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				ruleClass = UserRule.class;
				fireActionPerformed("OK");
			}
		});
		roleRuleButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				ruleClass = RoleRule.class;
				fireActionPerformed("OK");
			}
		});
		rule8Button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				ruleClass = WorkstationRule.class;
				fireActionPerformed("OK");
			}
		});
	}

	/**
	 * Listeners live in the listenerList inherited from JComponent, separate from the buttons' own
	 * listeners. They receive only events raised by fireActionPerformed.
	 */
	public void addActionListener(ActionListener l) {
		listenerList.add(ActionListener.class, l);
	}

	public void removeActionListener(ActionListener l) {
		listenerList.remove(ActionListener.class, l);
	}

	/**
	 * Every event carries this panel as its source and the given command. All handlers pass "OK",
	 * so the command does not say which button was pressed, and listeners must ask
	 * getSelectedRuleType.
	 */
	protected void fireActionPerformed(String actionCommand) {
		ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
		// getListeners returns a new array, so a listener that removes itself while being notified
		// does not disturb this loop.
		ActionListener[] listeners = listenerList.getListeners(ActionListener.class);
		for (ActionListener l : listeners) {
			l.actionPerformed(e);
		}
	}

	/**
	 * Returns the latest choice, or null before any click. Repeated clicks overwrite it.
	 */
	public Class<? extends Rule> getSelectedRuleType() {
		return ruleClass;
	}

	// GUI designer generated layout
	private void $$$setupUI$$$() {
		mainPanel = new JPanel();
		// Eight rows in one column, one row per button.
		mainPanel.setLayout(new GridLayoutManager(8, 1, new Insets(0, 0, 0, 0), -1, -1));
		mainPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
				"Select rule to add $$Catalog.Price.RuleAddWizardForm.SelectRuleBorder"));
		rule2Button = new MgButton();
		rule2Button.setActionCommand("selectRule2");
		rule2Button.setText("Day Of Week");
		rule2Button.setZz_i18n("Catalog.Price.RuleAddWizardForm.SelectRule2Button");
		// The first two GridConstraints arguments are row and column, so the buttons fill rows 0
		// to 7 of column 0.
		mainPanel.add(rule2Button, new GridConstraints(0, 0, 1, 1, 0, 1, 3, 0, null, null, null, 0, false));
		rule3Button = new MgButton();
		rule3Button.setActionCommand("selectRule3");
		rule3Button.setText("Day Of Month");
		rule3Button.setZz_i18n("Catalog.Price.RuleAddWizardForm.SelectRule3Button");
		mainPanel.add(rule3Button, new GridConstraints(1, 0, 1, 1, 0, 1, 3, 0, null, null, null, 0, false));
		rule4Button = new MgButton();
		rule4Button.setActionCommand("selectRule4");
		rule4Button.setLineWrap(true);
		rule4Button.setText("Time Of Day");
		rule4Button.setZz_i18n("Catalog.Price.RuleAddWizardForm.SelectRule4Button");
		mainPanel.add(rule4Button, new GridConstraints(2, 0, 1, 1, 0, 1, 3, 0, null, null, null, 0, false));
		rule5Button = new MgButton();
		rule5Button.setActionCommand("selectRule5");
		rule5Button.setText("Date Interval");
		rule5Button.setZz_i18n("Catalog.Price.RuleAddWizardForm.SelectRule5Button");
		mainPanel.add(rule5Button, new GridConstraints(3, 0, 1, 1, 0, 1, 3, 0, null, null, null, 0, false));
		rule6Button = new MgButton();
		rule6Button.setActionCommand("selectRule6");
		rule6Button.setText("Day Of Year");
		rule6Button.setZz_i18n("Catalog.Price.RuleAddWizardForm.SelectRule6Button");
		mainPanel.add(rule6Button, new GridConstraints(4, 0, 1, 1, 0, 1, 3, 0, null, null, null, 0, false));
		rule7Button = new MgButton();
		rule7Button.setActionCommand("selectRule6");
		rule7Button.setText("User");
		rule7Button.setZz_i18n("Catalog.Price.RuleAddWizardForm.SelectRule7Button");
		mainPanel.add(rule7Button, new GridConstraints(5, 0, 1, 1, 0, 1, 3, 0, null, null, null, 0, false));
		rule8Button = new MgButton();
		rule8Button.setText("Workstation");
		rule8Button.setZz_i18n("Catalog.Price.RuleAddWizardForm.SelectRule8Button");
		// Workstation takes row 7 and Role row 6, so Role appears above Workstation even though it
		// is built later. The grid row, not the add order, sets the position.
		mainPanel.add(rule8Button, new GridConstraints(7, 0, 1, 1, 0, 1, 3, 0, null, null, null, 0, false));
		roleRuleButton = new MgButton();
		roleRuleButton.setActionCommand("selectRoleRule");
		roleRuleButton.setText("Role");
		roleRuleButton.setZz_i18n("Catalog.Price.RuleAddWizardForm.SelectRoleRuleButton");
		mainPanel.add(roleRuleButton, new GridConstraints(6, 0, 1, 1, 0, 1, 3, 0, null, null, null, 0, false));
	}

	/**
	 * Exposes the designer-built panel as this form's root component.
	 */
	public JComponent $$$getRootComponent$$$() {
		return mainPanel;
	}

}
