/*
 * Contract for objects that report whether they may currently be closed.
 */
package si.quasara.blagajna.common.gui;

public interface ConditionallyCloseable {

    public boolean canClose();

}
