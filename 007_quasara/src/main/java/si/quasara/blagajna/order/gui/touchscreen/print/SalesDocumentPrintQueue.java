/*
 * Holds sales documents, each with its print options, in a first-in first-out deque. When
 * processAll runs, it hands them one at a time to OrderPrintUtils for printing in POS mode and
 * leaves the queue empty.
 */
package si.quasara.blagajna.order.gui.touchscreen.print;

import java.util.ArrayDeque;
import java.util.Deque;

import javax.swing.JComponent;

import si.quasara.blagajna.order.OrderPrintUtils;
import si.quasara.blagajna.order.data.SalesDocument;

public class SalesDocumentPrintQueue implements PrintQueue<SalesDocument> {
    private Deque<Print> deque = new ArrayDeque<>();

    @Override
    public void add(SalesDocument salesDocument) {
        // The one-argument form leaves the A4 choice as null and always asks for the count to be
        // increased.
        add(salesDocument, null, true);
    }

    @Override
    public void add(SalesDocument salesDocument, Boolean a4Print, boolean increaseCount) {
        deque.add(new Print(salesDocument, a4Print, increaseCount));
    }

    @Override
    public void processAll(JComponent owner) {
        // Emptiness is checked again on every pass, so a document added to this same queue while
        // printing runs is also printed before the method returns.
        while (!deque.isEmpty()) {
            // Taking from the head prints documents in the order they were added.
            Print print = deque.pollFirst();
            OrderPrintUtils.printDocumentInPOSMode(owner, print.getDocument(), print.isA4Print(), print.isIncreaseCount(), null);
        }
    }

    /**
     * Pairs one document with the options that were passed to add, until processAll consumes it.
     */
    private class Print {
        private SalesDocument document;
        private Boolean a4Print;
        boolean increaseCount;

        public Print(SalesDocument document, Boolean a4Print, boolean increaseCount) {
            this.document = document;
            this.a4Print = a4Print;
            this.increaseCount = increaseCount;
        }

        public SalesDocument getDocument() {
            return document;
        }

        public Boolean isA4Print() {
            return a4Print;
        }

        public boolean isIncreaseCount() {
            return increaseCount;
        }
    }
}
