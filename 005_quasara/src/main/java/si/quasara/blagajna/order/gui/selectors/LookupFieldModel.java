/*
 * Supplies options matching the typed text, with a refresh hook.
 */
package si.quasara.blagajna.order.gui.selectors;

import java.util.Collection;

public interface LookupFieldModel<OPTION> {
    Collection<OPTION> findOptions(String text);

    void refresh();
}
