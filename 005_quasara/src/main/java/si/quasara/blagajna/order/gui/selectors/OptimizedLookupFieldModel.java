/*
 * Lookup model that also tells whether searching a text is immediate.
 */
package si.quasara.blagajna.order.gui.selectors;

public interface OptimizedLookupFieldModel<OPTION> extends LookupFieldModel<OPTION> {
    boolean willBeImmediate(String text);
}
