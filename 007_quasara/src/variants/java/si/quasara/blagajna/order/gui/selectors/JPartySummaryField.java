/*
 * Party input field whose bound value is a PartySummary, a party combined with one of its
 * addresses. It lists one entry per address and shows the selected party's address.
 * setPartySummary stores the bound value as a baseline and displays it. getPartySummary returns
 * that baseline unchanged unless isModified finds the name, party id or address differs; otherwise
 * it builds a new summary from the selection or rejects unmatched text. The bound-property methods
 * route through these two.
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

/**
 * Input field for {@link PartySummary}.
 */
public class JPartySummaryField extends JPartyField {

    public static final String ACTION_COMMAND = "partySummaryChanged";

    /**
     * Last value given to setPartySummary; isModified compares the field against it.
     */
    private PartySummary partySummary;

    public JPartySummaryField() {
        setAddressOfSelectedPartyVisible(true);
        setShowOneEntryForEachAddress(true);
        setActionCommand(ACTION_COMMAND);
        setColumns(30);
    }

    @Override
    protected List<? extends TableColumnProvider> createTableColumnProviders() {
        final List<? extends TableColumnProvider> list = super.createTableColumnProviders();
        // Assumes the first column provider is the name column. Blanking repeated values keeps one
        // party's name from repeating on each of its address rows.
        AbstractTableColumnProvider nameColumnProvider = (AbstractTableColumnProvider) list.get(0);
        nameColumnProvider.setShowRepeatedValuesAsBlank(true);
        return list;
    }

    @Override
    public void setParty(Party party) {
        // Changes only the display. The stored summary stays as the baseline, so isModified will
        // usually report a change.
        setSelectedItem(party == null ? null : new PartyDataSummary(party));
    }

    public void setPartySummary(PartySummary partySummary) {
        this.partySummary = partySummary;
        if (partySummary == null) {
            setSelectedItem(null);
        } else {
            // The displayed values come from the checked summary, while the field keeps the object
            // as it was passed in.
            partySummary = PartySummary.checkSession(partySummary);
            setSelectedItem(new PartyDataSummary(partySummary.getParty().getId(), (String) null, partySummary.getName(),
                    partySummary.getParty().getCode(), partySummary.getGeographicAddress(),
                    partySummary.getParty().getPhoneNumbersString()));
        }
    }

    /**
     * Returns the selected party combined with the selected address.
     */
    public PartySummary getPartySummary() {
        // An unchanged field returns the very instance that was set, not a rebuilt summary.
        if (!isModified()) {
            return partySummary;
        }
        final PartyDataSummary selected = (PartyDataSummary) getSelectedItem();
        if (selected == null) {
            // No selection with empty text means the field was cleared. Non-empty text that
            // matches no entry raises a validation error quoting that text.
            if (getText().isEmpty()) {
                return null;
            }
            throw new FieldValidationException("'" + getText() + "' ni pravilna stranka.", this);
        }

        return PartySummary.create(getParty(), selected.getAddress());
    }

    @Override
    public boolean isModified() {
        // With no selection, empty text counts as modified only if a summary was set; any typed
        // text counts as modified. A selection with no stored summary is always modified.
        // Otherwise the name, party id and address are compared.
        final PartyDataSummary selected = (PartyDataSummary) getSelectedItem();
        if (selected == null) {
            if (getText().isEmpty()) {
                return this.partySummary != null;
            }
            return true;
        }
        if (partySummary == null) {
            return true;
        }
        return ObjectUtils.isDifferent(removeSpecialCharacters(getPartyName()), removeSpecialCharacters(partySummary.getName()))
                || ObjectUtils.isDifferent(selected.getId(), partySummary.getParty().getId())
                || ObjectUtils.isDifferent(selected.getAddress(), partySummary.getGeographicAddress());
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
    public boolean isModified(Object comparedValue) {
        // May throw FieldValidationException, since getPartySummary rejects unmatched text.
        return ObjectUtils.isDifferent(getPartySummary(), comparedValue);
    }

    @Override
    public void reset() {
        // Clearing through setPartySummary resets both the display and the baseline, so the field
        // reads as unmodified afterwards.
        if (isResettable()) {
            setPartySummary(null);
        }
    }

    public static void main(String args[]) {
        new JPartySummaryField();
    }

    private String removeSpecialCharacters(String readableString) {
        // Turns newlines, carriage returns and tabs into spaces, so "A\nB" and "A B" compare
        // equal. Under ORGANIZATION_UNITS_ONLY the text is kept as is; null passes through.
        if (readableString != null && getFilter() != PartyFilter.ORGANIZATION_UNITS_ONLY) {
            readableString = readableString.replaceAll("[\n\r\t]", " ");
        }
        return readableString;
    }
}
