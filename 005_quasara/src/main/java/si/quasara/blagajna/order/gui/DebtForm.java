/*
 * Edit form for one debt row that shows the party behind it, person or organization, with that
 * party's documents up to a chosen date. updateForm loads the party, swaps in a PartyForm of the
 * matching kind and makes it current; updateData and isModified then delegate to that current
 * form, so updateForm must have run first.
 */
package si.quasara.blagajna.order.gui;

import java.util.Date;

import si.quasara.blagajna.common.gui.ObjectAbstractEditForm;
import si.quasara.blagajna.party.data.DebtSummary;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.organization.Organization;
import si.quasara.blagajna.party.data.person.Person;
import si.quasara.blagajna.party.gui.PartyForm;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.util.DateUtils;

public class DebtForm extends ObjectAbstractEditForm<DebtSummary> {

    /**
     * One form per party kind, created on first need and reused for later rows of the same kind.
     */
    private PartyForm<Person> personForm;
    private PartyForm<Organization> organizationForm;
    private Date date;
    private PartyForm currentForm;

    public DebtForm() {
        // title will be set in updateForm()
        super("");
    }

    @Override
    protected void updateForm(boolean isClone) {
        // The id is looked up as an organization first, and as a person only when that finds
        // nothing.
        Party party = (Organization) session.get(Organization.class, data.getPartyId());
        if (party == null) {
            party = (Person) session.get(Person.class, data.getPartyId());
        }

        // The previous form is removed before the new one is added, so only one party form is
        // shown at a time.
        if (currentForm != null) {
            remove(currentForm);
        }

        currentForm = getPartyForm(party);
        currentForm.setDataAndUpdateForm(party);
        add(currentForm);
        setTitle(currentForm.getTitle());

        // The interval has an open start and ends at the end of the day of date, or of today when
        // no date is set. setDate must therefore run before updateForm.
        currentForm.showPartyDocuments( new DateTimeInterval(null, DateUtils.getEndOfTheDay(date != null ? date : new Date())),
                    false, true);
    }

    private PartyForm getPartyForm(Party party) {
        // Anything that is not a Person, including a party found by neither lookup, gets the
        // organization form.
        if (party instanceof Person) {
            if (personForm == null) {
                personForm = new PartyForm<Person>(true, null);
            }
            return personForm;
        } else {
            if (organizationForm == null) {
                organizationForm = new PartyForm<Organization>(false, null);
            }
            return organizationForm;
        }
    }

    @Override
    public void updateData() {
        if (personForm != null && currentForm == personForm) {
            data.update(personForm.getUpdatedData());
        } else if (organizationForm != null && currentForm == organizationForm) {
            data.update(organizationForm.getUpdatedData());
        }
    }

    @Override
    public boolean isModified() {
        return currentForm.isModified();
    }

    public void setDate(Date date) {
        this.date = date;
    }
}
