/*
 * Hosts the kiosk inside a stack panel and chooses its first screen. When the default party's
 * isMNZ holds, it starts the day-based daily-offer flow; otherwise it shows a
 * CustomerMealRegistrationForm laid out by a PercentageLayoutManager. Touch-screen decoration is
 * applied after the content is in place. Events from the day list are turned into "Logout" events
 * for this panel's own listeners.
 */
package si.quasara.blagajna.kiosk;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import si.quasara.blagajna.mealregistration.gui.CustomerMealRegistrationForm;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.gui.panel.JStackPanel;
import si.quasara.common.gui.panel.MarginHungryPanel;
import si.quasara.common.gui.panel.PercentageLayoutManager;
import si.quasara.common.util.TouchScreenUtils;

public class KioskForm extends MarginHungryPanel {
	private JStackPanel stackPanel = new JStackPanel();
	
	public KioskForm() {
		super(80, 80);
		add(stackPanel);

		if (Party.defaultParty().isMNZ()) {
			showDailyOffersForm();
		} else {
			// The percentage layout replaces the panel's layout only in this branch.
			setLayout(new PercentageLayoutManager(98, 98));
			showCustomerMealRegistrationsForm();
		}
		
		TouchScreenUtils.decorate(this);
	}

	private void showCustomerMealRegistrationsForm() {
		CustomerMealRegistrationForm form = new CustomerMealRegistrationForm();
		stackPanel.add(form);
	}

	private void showDailyOffersForm() {
		DaysKioskForm daysKioskForm = new DaysKioskForm();
		daysKioskForm.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				// "Close" and "Logout" both become a single "Logout" event; any other command
				// throws UnsupportedOperationException from inside the listener.
				if ("Close".equals(e.getActionCommand())) {
					fireActionPerformed("Logout");
				} else if ("Logout".equals(e.getActionCommand())) {
					fireActionPerformed("Logout");
				} else {
					throw new UnsupportedOperationException("unsupported actionCommand " + e.getActionCommand());
				}
			}
		});
		stackPanel.add(daysKioskForm);
	}
	

	public void addActionListener(ActionListener actionListener) {
		listenerList.add(ActionListener.class, actionListener);
	}

	public void removeActionListener(ActionListener actionListener) {
		listenerList.remove(ActionListener.class, actionListener);
	}

	/**
	 * Uses the EventListenerList inherited from JComponent, the same dispatch scheme as
	 * KioskOptionForm.
	 */
	protected void fireActionPerformed(String actionCommand) {
		ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
		for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
			actionListener.actionPerformed(actionEvent);
		}
	}
}
