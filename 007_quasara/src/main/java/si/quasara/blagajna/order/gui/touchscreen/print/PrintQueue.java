/*
 * Queues documents with their print options and later prints every queued one against an owner
 * component.
 */
package si.quasara.blagajna.order.gui.touchscreen.print;

import javax.swing.JComponent;

public interface PrintQueue<DOCUMENT> {
    void add(DOCUMENT document);
    void add(DOCUMENT document, Boolean a4Print, boolean increaseCount);
    void processAll(JComponent owner);
}
