/*
 * Holds a CustomerWorkstation together with a QuasaraCustomer, both set by the constructor and
 * only read through two getters; nothing is checked, so either may be null.
 */
package si.quasara.blagajna.party.gui;

import si.quasara.blagajna.party.data.common.CustomerWorkstation;
import si.quasara.blagajna.party.data.common.QuasaraCustomer;

public class CustomerWorkstationSummary {

    private CustomerWorkstation workstation;
    private QuasaraCustomer mgCustomer;

    public CustomerWorkstationSummary(CustomerWorkstation workstation, QuasaraCustomer mgCustomer) {
        this.workstation = workstation;
        this.mgCustomer = mgCustomer;
    }

    public CustomerWorkstation getWorkstation() {
        return workstation;
    }

    public QuasaraCustomer getMgCustomer() {
        return mgCustomer;
    }
}
