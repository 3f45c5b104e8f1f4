/*
 * Supplies a print queue of type T to whoever asks for one.
 */
package si.quasara.blagajna.order.gui.touchscreen.print;

public interface PrintQueueProvider<T> {
    T getPrintQueue();
}
