/*
 * Party field limited to customers by passing PartyFilter.CUSTOMERS_ONLY to JPartyField.
 */
package si.quasara.blagajna.order.gui.selectors;

import si.quasara.blagajna.party.PartyFilter;

public class JCustomerField extends JPartyField {

	public JCustomerField() {
		super(PartyFilter.CUSTOMERS_ONLY);
	}

}
