/*
 * Base for filters over a party type that carries a PartyFilter, which callers set and read back;
 * the result limit goes unchanged to JFilter.
 */
package si.quasara.blagajna.party.gui;

import si.quasara.blagajna.common.gui.JFilter;
import si.quasara.blagajna.party.PartyFilter;
import si.quasara.blagajna.party.data.common.Party;

public abstract class AbstractPartyFilter<PARTY extends Party> extends JFilter<PARTY> {

	protected PartyFilter partyFilter;

	public AbstractPartyFilter(Integer maximumResultsCount) {
		super(maximumResultsCount);
	}

	public void setPartyFilter(PartyFilter partyFilter) {
		this.partyFilter = partyFilter;
	}

	public PartyFilter getPartyFilter() {
		return partyFilter;
	}
}
