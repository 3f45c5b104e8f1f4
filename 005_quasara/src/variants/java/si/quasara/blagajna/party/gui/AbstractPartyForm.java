/*
 * Base edit form for a party type: subclasses must accept a party name, or a code, name and
 * address, and pass their title and optional create-new flag to the superclass.
 */
package si.quasara.blagajna.party.gui;

import si.quasara.blagajna.common.gui.ObjectAbstractEditForm;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.address.GeographicAddress;

public abstract class AbstractPartyForm<PARTY extends Party> extends ObjectAbstractEditForm<PARTY> {

    public abstract void setPartyName(String partyName);

    public AbstractPartyForm(String title) {
        super(title);
    }

    public AbstractPartyForm(String title, boolean createNew) {
        super(title, createNew);
    }

    public abstract void setFields(String code, String name, GeographicAddress address);
}
