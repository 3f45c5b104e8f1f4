/*
 * Reuses the registration form to cancel registrations. It hides the register label and the
 * catalog product field. Its two overrides pass the selected organization unit, daily offer type
 * and party, with either a date interval or a single date, to RegistrationManager.unregister
 * within the given session.
 */
package si.quasara.blagajna.registration.gui;

import java.util.Date;

import org.hibernate.Session;

import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.registration.data.RegistrationManager;
import si.quasara.common.data.DateInterval;

public class UnregisterForm extends RegistrationForm
{
    public UnregisterForm()
    {
        registerLabel.setVisible(false);
        // The meal choice is hidden because neither unregister call takes a catalog product.
        setCatalogProductFieldVisible(false);
    }

    @Override
    protected void updateRegistrations(Session session, Party party, DateInterval dateInterval)
    {
        RegistrationManager.unregister(getOrganizationUnit(), getDailyOfferType(),
                party, dateInterval, session);
    }

    @Override
    protected void updateRegistrations(Session session, Party party, Date date)
    {
        RegistrationManager.unregister(getOrganizationUnit(), getDailyOfferType(),
                party, date, session);
    }
}
