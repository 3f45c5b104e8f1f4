/*
 * Edit form for one debt summary row. It resolves the row's party id to an Organization or a
 * Person and shows the matching PartyForm, and that form lists the party's documents up to the
 * date given through setDate. Both PartyForms are created lazily and reused, and the shown one is
 * swapped whenever the row's party type changes. The date must be set before updateForm runs, and
 * updateData writes back only from the form currently shown.
 */
package si.quasara.blagajna.party.gui;

import java.util.Date;

import si.quasara.blagajna.common.gui.ObjectAbstractEditForm;
import si.quasara.blagajna.party.data.DebtSummary;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.organization.Organization;
import si.quasara.blagajna.party.data.person.Person;
import si.quasara.common.data.DateTimeInterval;

public class IndebtedPartyForm extends ObjectAbstractEditForm<DebtSummary> {
    // cache both forms, but only show one at a time (depending on data)
    private PartyForm<Person> personForm;
    private PartyForm<Organization> organizationForm;
    /**
     * End of the document interval. It stays null until setDate is called.
     */
    private Date date;
    /**
     * The PartyForm currently added to this panel. It is null until the first updateForm.
     */
    private PartyForm currentForm;

    public IndebtedPartyForm() {
        super("");
    }

    @Override
    protected void updateForm(boolean isClone) {
        // The same id is looked up as an Organization first and as a Person only when no
        // Organization is found.
        Party party = (Organization) session.get(Organization.class, data.getPartyId());
        if (party == null) {
            party = (Person) session.get(Person.class, data.getPartyId());
        }

        // The previous child is removed so that switching between person and organization rows
        // never leaves two forms shown.
        if (currentForm != null) {
            remove(currentForm);
        }

        currentForm = getPartyForm(party);
        // The data is loaded before the title is read, so the title reflects this party.
        currentForm.setDataAndUpdateForm(party);
        add(currentForm);

        setTitle(currentForm.getTitle());

        currentForm.showPartyDocuments(new DateTimeInterval(null, date), true, false);
    }

    private PartyForm getPartyForm(Party party) {
        // Any party that is not a Person, including null, gets the organization form.
        if (party instanceof Person) {
            if (personForm == null) {
                personForm = new PartyForm<>(true, null);
            }
            return personForm;
        }

        if (organizationForm == null) {
            organizationForm = new PartyForm<>(false, null);
        }
        return organizationForm;
    }

    @Override
    public void updateData() {
        // Only the visible form's data is copied back. Before any updateForm, nothing is copied.
        if (personForm != null && currentForm == personForm) {
            data.update(personForm.getUpdatedData());
        } else if (organizationForm != null && currentForm == organizationForm) {
            data.update(organizationForm.getUpdatedData());
        }
    }

    @Override
    public boolean isModified() {
        // This assumes updateForm has already run, since currentForm is set only there.
        return currentForm.isModified();
    }

    public void setDate(Date date) {
        this.date = date;
    }
}
