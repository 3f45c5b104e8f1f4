/*
 * Supplies the registration step for RegistrationForm. Both updateRegistrations overloads pass the
 * form's organization unit and daily offer type, the party and the caller's Hibernate session to
 * RegistrationManager.register.
 */
package si.quasara.blagajna.registration.gui;

import java.util.Date;

import org.hibernate.Session;

import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.registration.data.RegistrationManager;
import si.quasara.common.data.DateInterval;

/**
 * Adds registrations. It hides the cancel label; a single day also takes the chosen meal.
 */
public class RegisterForm extends RegistrationForm
{
    public RegisterForm()
    {
        // Hidden once in the constructor; nothing here shows it again.
        deregisterLabel.setVisible(false);
    }

    @Override
    protected void updateRegistrations(Session session, Party party, DateInterval dateInterval)
    {
        // The interval overload sends no catalog product.
        RegistrationManager.register(getOrganizationUnit(), getDailyOfferType(),
                party, dateInterval, session);
    }

    @Override
    protected void updateRegistrations(Session session, Party party, Date date)
    {
        RegistrationManager.register(getOrganizationUnit(), getDailyOfferType(),
                party, date, getSelectedCatalogProduct(), session);
    }
}
