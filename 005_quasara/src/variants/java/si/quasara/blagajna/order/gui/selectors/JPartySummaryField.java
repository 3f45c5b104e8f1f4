/*
 * Party lookup field whose bound value is a PartySummary, i.e. a party plus an address, with one
 * option listed for each address. It keeps the last summary set from outside and compares it with
 * the current selection and text to decide whether the user changed anything. Only when something
 * changed does getPartySummary build a new summary, and it throws if the typed text matches no
 * party.
 */
package si.quasara.blagajna.order.gui.selectors;

import java.util.List;

import si.quasara.blagajna.common.gui.AbstractTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.party.PartyFilter;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.common.FieldValidationException;
import si.quasara.common.util.ObjectUtils;

public class JPartySummaryField extends JPartyField {
    public static final String ACTION_COMMAND = "partySummaryChanged";

    public JPartySummaryField() {
        setAddressOfSelectedPartyVisible(true);
        setShowOneEntryForEachAddress(true);
        setActionCommand(ACTION_COMMAND);
        setColumns(30);
    }

    @Override
    protected List<? extends TableColumnProvider> createTableColumnProviders() {
        List<? extends TableColumnProvider> list = super.createTableColumnProviders();
        AbstractTableColumnProvider nameColumnProvider = (AbstractTableColumnProvider) list.get(0);
        // The first provider is cast as the name column; blanking repeated names keeps the rows of
        // one party, listed once per address, visually grouped.
        nameColumnProvider.setShowRepeatedValuesAsBlank(true);
        return list;
    }

    public void setParty(Party party) {
        setSelectedItem(party==null ? null : new PartyDataSummary(party));
    }

    private PartySummary partySummary;

    public void setPartySummary(PartySummary partySummary) {
        this.partySummary = partySummary;
        // The summary is stored before the selection changes, so isModified compares against this
        // new value; null clears the selection.
        if (partySummary == null)
            setSelectedItem(null);
        else
            setSelectedItem(new PartyDataSummary(partySummary.getParty().getId(), (String) null,
                    partySummary.getName(), partySummary.getParty().getCode(),
                    partySummary.getGeographicAddress(), partySummary.getParty().getPhoneNumbersString()));
    }

    public PartySummary getPartySummary() {
        // An unchanged field returns the stored summary instance itself instead of building a new
        // one.
        if (!isModified())
            return partySummary;

        PartyDataSummary partyDataSummary = (PartyDataSummary)getSelectedItem();
        if (partyDataSummary==null) {
            // Empty text with no selection means the party was cleared. Any other text without a
            // selection is not a valid party and raises FieldValidationException with this field
            // as source.
            if (getText().isEmpty())
                return null;
            throw new FieldValidationException("'" + getText() + "' ni pravilna stranka.", this);
        } else {
            return PartySummary.create(getParty(), partyDataSummary.getAddress());
        }
    }

    @Override
    public boolean isModified() {
        PartyDataSummary dataSummary = (PartyDataSummary)getSelectedItem();
        // No selection and empty text count as modified only if a summary was stored, and no
        // selection with text always counts as modified. A selection counts as modified if nothing
        // is stored or if the name, id or address differs. Names are compared after
        // removeSpecialCharacters, so outside ORGANIZATION_UNITS_ONLY a stored "A\nB" equals a
        // selected "A B".
        if (dataSummary==null) {
            if (getText().isEmpty())
                return partySummary != null;
            return true;
        } else {
            if (partySummary==null)
                return true;
            return ObjectUtils.isDifferent(removeSpecialCharacters(getPartyName()), removeSpecialCharacters(partySummary.getName())) ||
            ObjectUtils.isDifferent(dataSummary.getId(), partySummary.getParty().getId()) ||
            ObjectUtils.isDifferent(dataSummary.getAddress(), partySummary.getGeographicAddress());
        }
    }

    @Override
    public void setBoundPropertyValue(Object value) {
        setPartySummary((PartySummary)value);
    }

    @Override
    public Object getBoundPropertyValue() {
        return getPartySummary();
    }

    @Override
    public boolean isModified(Object value) {
        // Goes through getPartySummary, so invalid typed text throws here as well.
        return ObjectUtils.isDifferent(getPartySummary(), value);
    }

    @Override
    public void reset() {
        // Fields that are not resettable keep their value.
        if (isResettable())
            setPartySummary(null);
    }

    public static void main(String[] args) {
        new JPartySummaryField();
    }

    // replaces line breaks and tabs with spaces unless only organization units are listed
    private String removeSpecialCharacters(String input) {
        // Each line break or tab becomes one space, so "A\r\nB" turns into "A  B";
        // organization-unit names are left untouched.
        if (input != null && getFilter() != PartyFilter.ORGANIZATION_UNITS_ONLY) {
            input = input.replaceAll("[\n\r\t]", " ");
        }
        return input;
    }
}
