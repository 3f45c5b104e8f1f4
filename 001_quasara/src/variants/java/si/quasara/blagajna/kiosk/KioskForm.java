/*
 * A kiosk panel that shows a customer meal-registration form and swaps it for a meal consumption
 * preview of a chosen party, then back again. A JStackPanel holds the current view, and each swap
 * pops the shown component before adding the next one. The form is created once and reused, with
 * its interval starting today. As an ActionComponent, the panel relays action commands to
 * listeners kept in its inherited listener list.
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

    private JStackPanel stackPanel = new JStackPanel();

    public KioskForm() {
        super(80, 80);
        add(stackPanel);
        this.setLayout(new PercentageLayoutManager(98, 98));

        this.showCustomerMealRegistrationsForm();

        TouchScreenUtils.decorate(this);
    }

    private void showCustomerMealRegistrationsForm() {
        CustomerMealRegistrationForm form = new CustomerMealRegistrationForm() {
            @Override
            @NotNull
            public DateTimeInterval getDateInterval() {
                // A null end gives the form an interval that starts today and has no end.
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
                        // Only Close returns to the form, and any other command from the preview
                        // is ignored. The same form instance is put back, not a new one.
                        if("Close".equals(e.getActionCommand())) {
                            stackPanel.pop();
                            stackPanel.add(form);
                        }
                    }
                });
                // A new preview and a new listener are built for each party. The form is popped
                // before the preview is added, and the Close handler above does the reverse.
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
                if("Close".equals(e.getActionCommand())) {
                    fireActionPerformed("Logout");
                } else if("Logout".equals(e.getActionCommand())) {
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
        // Listeners are stored in the inherited listenerList, which fireActionPerformed walks and
        // removeActionListener edits.
        this.listenerList.add(ActionListener.class, actionListener);
    }

    public void removeActionListener(ActionListener actionListener) {
        this.listenerList.remove(ActionListener.class, actionListener);
    }

    /**
     * Every registered listener receives one shared event, with this panel as its source,
     * synchronously and in the order the listeners were added.
     */
    protected void fireActionPerformed(String actionCommand) {
        ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
        for(ActionListener actionListener : this.listenerList.getListeners(ActionListener.class)) {
            actionListener.actionPerformed(actionEvent);
        }
    }

}
