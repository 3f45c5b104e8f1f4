/*
 * Strategy for turning a value of type E into display text.
 */
package si.quasara.blagajna.common.gui;

public interface TextRenderer<E> {

    String render(E obj);
}
