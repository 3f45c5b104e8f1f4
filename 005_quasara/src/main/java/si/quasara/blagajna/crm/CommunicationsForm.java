package si.quasara.blagajna.crm;

import java.util.Arrays;

import si.quasara.blagajna.common.gui.JFilter;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.data.DateInterval;
import si.quasara.common.i18n.I18n;
import si.quasara.crm.data.common.Communication;

/**
 * Communications log. Opened from the menu it has a CommunicationFilterForm; inside a case form
 * it has no filter and shows the case's communications, saved with the case.
 */
public class CommunicationsForm extends JTableAndEditForm<CommunicationForm, Communication> {
    private final CaseForm caseForm;

    public CommunicationsForm() {
        this(null);
        setCreateNewSession(true);
    }

    public CommunicationsForm(CaseForm caseForm) {
        super(I18n.i18nPlural(Communication.class),
                new JSuperTable(Communication.class, Arrays.asList(
                        "timestamp::dateTime",
                        "type",
                        "initiator.name",
                        "recipient.name",
                        "customer.name",
                        "caze.name",
                        "duration",
                        "transcript"
                )),
                caseForm == null ? new CommunicationFilterForm() : (JFilter<Communication>) null,
                true, true, true, true);
        this.caseForm = caseForm;
    }

    /**
     * Shows the communications of the party in the interval.
     */
    public void showCommunicationsFor(Party party, DateInterval dateInterval) {
        ((CommunicationFilterForm) getFilter()).init(party, dateInterval);
        doSearch();
    }

    @Override
    protected CommunicationForm createEditForm() {
        return caseForm == null ? new CommunicationForm() : new CommunicationForm(caseForm);
    }
}
