/*
 * A party selection field whose bound value is a PartySummary, meaning a party together with one
 * chosen geographic address. setPartySummary remembers the last bound value and displays it as a
 * PartyDataSummary item. isModified compares the current selection or typed text with that
 * remembered value. getPartySummary returns the remembered value when nothing changed; otherwise
 * it builds a new summary from the selected party and address.
 */
package si.quasara.blagajna.order.gui.selectors;

import java.util.List;

import org.hibernate.Session;

import si.quasara.blagajna.common.gui.AbstractTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.party.PartyFilter;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.common.FieldValidationException;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.ObjectUtils;

public class JPartySummaryField extends JPartyField {

    public static final String ACTION_COMMAND = "partySummaryChanged";

    private PartySummary partySummary;

    public JPartySummaryField() {
        super();
        setAddressOfSelectedPartyVisible(true);
        // Each address of a party is listed as its own entry, so one party can appear on several
        // rows.
        setShowOneEntryForEachAddress(true);
        setActionCommand(ACTION_COMMAND);
        setColumns(30);
    }

    @Override
    protected List<? extends TableColumnProvider> createTableColumnProviders() {
        List<? extends TableColumnProvider> tableColumnProviders = super.createTableColumnProviders();
        // The cast requires the first provider to be the name column. Repeated names are blanked
        // so that a party with several addresses shows its name only once.
        AbstractTableColumnProvider nameColumnProvider = (AbstractTableColumnProvider) tableColumnProviders.get(0);
        nameColumnProvider.setShowRepeatedValuesAsBlank(true);
        return tableColumnProviders;
    }

    @Override
    public void setParty(Party party) {
        setSelectedItem(party == null ? null : new PartyDataSummary(party));
    }

    public void setPartySummary(PartySummary partySummary) {
        // The field keeps the argument as passed. The checkSession result below is assigned only
        // to the parameter.
        this.partySummary = partySummary;
        if (partySummary == null) {
            setSelectedItem(null);
        } else {
            partySummary = PartySummary.checkSession(partySummary);
            setSelectedItem(new PartyDataSummary(partySummary.getParty().getId(), (String) null, partySummary.getName(), partySummary.getParty().getCode(),
                    partySummary.getGeographicAddress(), partySummary.getParty().getPhoneNumbersString()));
        }
    }

    public PartySummary getPartySummary() {
        return getPartySummary(null);
    }

    public PartySummary getPartySummary(Session session) {
        if (isModified()) {
            PartyDataSummary selectedItem = (PartyDataSummary) getSelectedItem();
            if (selectedItem == null) {
                // No selection with empty text means the field was cleared. Text that matched no
                // item fails validation instead.
                if (getText().isEmpty()) {
                    return null;
                } else {
                    throw new FieldValidationException("'" + getText() + "' ni pravilna stranka.", this);
                }
            } else {
                // With a session, the newly built summary is loaded into it.
                return session == null ?
                        PartySummary.create(getParty(), selectedItem.getAddress()) :
                        HibernateUtils.loadInSession(session, PartySummary.create(getParty(), selectedItem.getAddress()));
            }
        } else {
            return partySummary;
        }
    }

    @Override
    public boolean isModified() {
        PartyDataSummary selectedItem = (PartyDataSummary) getSelectedItem();
        if (selectedItem == null) {
            if (getText().isEmpty()) {
                // A cleared field counts as changed only if a summary had been bound.
                return partySummary != null;
            } else {
                return true;
            }
        } else {
            if (partySummary == null) {
                return true;
            } else {
                // Names are compared after normalising whitespace, so differing only by line
                // breaks or tabs is not a change. The party id and the address are compared as
                // they are.
                return ObjectUtils.isDifferent(removeSpecialCharacters(getPartyName()), removeSpecialCharacters(partySummary.getName())) ||
                        ObjectUtils.isDifferent(selectedItem.getId(), partySummary.getParty().getId()) ||
                        ObjectUtils.isDifferent(selectedItem.getAddress(), partySummary.getGeographicAddress());
            }
        }
    }

    @Override
    public void setBoundPropertyValue(Object value) {
        setPartySummary((PartySummary) value);
    }

    @Override
    public Object getBoundPropertyValue() {
        return getPartySummary();
    }

    @Override
    public boolean isModified(Object value) {
        // This can throw FieldValidationException through getPartySummary when the typed text
        // matches no party.
        return ObjectUtils.isDifferent(getPartySummary(), value);
    }

    @Override
    public void reset() {
        if (isResettable()) {
            setPartySummary(null);
        }
    }

    public static void main(String[] args) {
        // This only constructs an instance and never displays it.
        new JPartySummaryField();
    }

    private String removeSpecialCharacters(String string) {
        // For example, "A\tB" becomes "A B", except under the ORGANIZATION_UNITS_ONLY filter,
        // where the string is returned unchanged.
        if (string != null && getFilter() != PartyFilter.ORGANIZATION_UNITS_ONLY) {
            return string.replaceAll("[\n\r\t]", " ");
        }
        return string;
    }
}
