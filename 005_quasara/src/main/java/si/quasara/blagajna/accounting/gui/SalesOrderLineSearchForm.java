/*
 * Configures OrderLineSearch with its two constructor flags set to true and false.
 */
package si.quasara.blagajna.accounting.gui;

public class SalesOrderLineSearchForm extends OrderLineSearch {

    public SalesOrderLineSearchForm() {
        super(true, false);
    }
}
