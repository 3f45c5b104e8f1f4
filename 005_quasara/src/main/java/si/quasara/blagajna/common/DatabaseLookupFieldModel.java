/*
 * Supplies lookup-field options by filtering the customer databases from
 * QuasaraCustomerDatabaseManager against the typed text.
 */
package si.quasara.blagajna.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import si.quasara.blagajna.order.gui.selectors.LookupFieldModel;

class DatabaseLookupFieldModel implements LookupFieldModel {

    private List<QuasaraCustomerDatabaseManager.CustomerDatabase> options;

    public Collection findOptions(String searchString) {
        // The list is fetched on the first search and reused by every later search on this
        // instance.
        if(options == null) {
            options = QuasaraCustomerDatabaseManager.getAllDatabaseIps();
        }
        List<QuasaraCustomerDatabaseManager.CustomerDatabase> results = new ArrayList<QuasaraCustomerDatabaseManager.CustomerDatabase>();
        // Matches keep the source order and go into a new list on each call.
        for(QuasaraCustomerDatabaseManager.CustomerDatabase option : options) {
            if(option.matches(searchString)) {
                results.add(option);
            }
        }
        return results;
    }

    public void refresh() {

    }
}
