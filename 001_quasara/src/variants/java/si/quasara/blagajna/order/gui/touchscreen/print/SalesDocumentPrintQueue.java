package si.quasara.blagajna.order.gui.touchscreen.print;

import java.util.ArrayDeque;
import java.util.Deque;

import javax.swing.JComponent;

import org.apache.log4j.Logger;
import org.hibernate.Session;

import si.quasara.blagajna.order.OrderPrintUtils;
import si.quasara.blagajna.order.data.SalesDocument;
import si.quasara.common.hibernate.HibernateUtils;

public class SalesDocumentPrintQueue implements PrintQueue<SalesDocument> {

    public static final Logger LOG = Logger.getLogger(SalesDocumentPrintQueue.class);

    private Deque<Print> deque = new ArrayDeque<>();

    @Override
    public void add(SalesDocument salesDocument) {
        // A null a4Print leaves the printer choice to the document type, and the count is
        // increased.
        add(salesDocument, null, true);
    }

    @Override
    public void add(SalesDocument salesDocument, Boolean a4Print, boolean increaseCount) {
        deque.add(new Print(salesDocument, a4Print, increaseCount));
    }

    @Override
    public void processAll(JComponent owner) {
        // One session serves every print in this run and is closed in finally even if a print
        // throws; entries not yet taken stay queued.
        Session session = HibernateUtils.createSession();
        try {
            while (!deque.isEmpty()) {
                // pollFirst takes the earliest added entry first, so documents print in
                // order of adding.
                Print print = deque.pollFirst();
                // A missing or closed order session is only logged; the print still runs with this
                // method's own session.
                if (print.getDocument().getOrder().getSession() == null || !print.getDocument().getOrder().getSession().isOpen()) {
                    LOG.info("Session is null or closed.");
                }
                OrderPrintUtils.printDocumentInPOSMode(owner, print.getDocument(), print.isA4Print(), print.isIncreaseCount(), session);
            }
        } finally {
            session.close();
        }

    }

    /**
     * Print data in queue element
     */
    private class Print {
        private SalesDocument document;
        private Boolean a4Print;
        boolean increaseCount;

        /**
         * Constructor.
         * @param document document to print
         * @param a4Print if true than print should be directed to A4 printer, otherwise POS printer.
         *  If null than mapping should be made based on document type
         * @param increaseCount if false it does not increase count on compact bill documents.
         */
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
