/*
 * Kiosk panel that shows one of two touch-screen flows inside a stack panel, choosing the flow
 * once in the constructor from the default party's isMNZ() result. In one flow a customer meal
 * registration form and a meal consumption preview replace each other on the stack. In the other,
 * a DaysKioskForm's Close and Logout commands are passed on to this panel's own action listeners
 * as "Logout".
 */
package si.quasara.blagajna.kiosk;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.mealregistration.MealConsumptionPreview;
import si.quasara.blagajna.mealregistration.MealConsumptionPreviewListener;
import si.quasara.blagajna.mealregistration.gui.CustomerMealRegistrationForm;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.mgwidget.ActionComponent;
import si.quasara.common.gui.panel.JStackPanel;
import si.quasara.common.gui.panel.MarginHungryPanel;
import si.quasara.common.gui.panel.PercentageLayoutManager;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.TouchScreenUtils;

public class KioskForm extends MarginHungryPanel implements ActionComponent {
	
	/**
	 * Holds the visible view; each swap pops the current view before adding the next, so views
	 * replace one another instead of piling up.
	 */
	private JStackPanel stackPanel = new JStackPanel();
	
	public KioskForm() {
		super(80, 80);
		add(stackPanel);
		if (Party.defaultParty().isMNZ()) {
			showDailyOffersForm();
		} else {
			// Only the registration flow gets the 98 by 98 percentage layout; the isMNZ() flow
			// keeps the layout the panel already had.
			setLayout(new PercentageLayoutManager(98, 98));
			showCustomerMealRegistrationsForm();
		}
		TouchScreenUtils.decorate(this);
	}
	
	private void showCustomerMealRegistrationsForm() {
		CustomerMealRegistrationForm form = new CustomerMealRegistrationForm() {
			@NotNull
			@Override
			public DateTimeInterval getDateInterval() {
				// The interval starts today and is given a null end.
				return new DateTimeInterval(DateUtils.today(), null);
			}
		};
		form.setMealConsumptionPreviewListener(new MealConsumptionPreviewListener() {
			@Override
			public void showPreview(Party party) {
				MealConsumptionPreview preview = new MealConsumptionPreview(party);
				preview.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						// Closing the preview puts the registration form back in its place.
						if ("Close".equals(e.getActionCommand())) {
							stackPanel.pop();
							stackPanel.add(form);
						}
					}
				});
				// The form is popped first so the preview replaces it.
				stackPanel.pop();
				stackPanel.add(preview);
			}
		});
		stackPanel.add(form);
	}
	
	private void showDailyOffersForm() {
		DaysKioskForm daysKioskForm = new DaysKioskForm();
		daysKioskForm.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Close and Logout end the kiosk session the same way; any other command throws,
				// so each new command DaysKioskForm can fire needs a branch here.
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
	
	@Override
	public void addActionListener(ActionListener actionListener) {
		listenerList.add(ActionListener.class, actionListener);
	}
	
	public void removeActionListener(ActionListener actionListener) {
		listenerList.remove(ActionListener.class, actionListener);
	}
	
	/**
	 * One event with this panel as its source is delivered in turn to every listener registered
	 * through addActionListener.
	 */
	protected void fireActionPerformed(String actionCommand) {
		ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
		for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
			actionListener.actionPerformed(actionEvent);
		}
	}
}
