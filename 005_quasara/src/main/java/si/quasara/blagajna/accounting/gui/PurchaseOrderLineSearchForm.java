/*
 * Configures OrderLineSearch with its two constructor flags set to false and true.
 */
package si.quasara.blagajna.accounting.gui;

public class PurchaseOrderLineSearchForm extends OrderLineSearch {

    public PurchaseOrderLineSearchForm() {
        super(false, true);
    }
}
