/*
 * Waits up to 12 seconds for the receipt issued for a tip on one transaction, then loads that
 * invoice and writes it as the response. It registers a listener with the tip-event holder. The
 * listener runs at once on the calling thread if the event is already pending, or later on
 * whichever thread adds the event. The calling thread polls a shared flag until it is set or the
 * deadline passes.
 */
package si.quasara.android.actions.paymentplugin;

import com.csvreader.CsvWriter;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.hibernate.Session;

import si.quasara.android.actions.InvoiceAction;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.common.hibernate.HibernateUtils;

public class RetrieveReceiptForTipAction extends InvoiceAction {

    private static final int TIMEOUT_SECONDS = 12;

    private String transactionId;
    private AtomicBoolean eventConsumed = new AtomicBoolean(false);

    public RetrieveReceiptForTipAction(String transactionId, CsvWriter writer, Map<String, String> attributes) {
        super(writer, attributes);
        this.transactionId = transactionId;
    }


    @Override
    public void execute() throws IOException {
        long timeoutTimeMillis = System.currentTimeMillis() + TIMEOUT_SECONDS * 1000L;
        ReceiptForTipEventsHolder.Listener listener = new ReceiptForTipEventsHolder.Listener(transactionId) {
            @Override
            void consume(ReceiptForTipEvent event) {
                Session session = HibernateUtils.createSession();
                try {
                    Invoice invoice = (Invoice) session.createQuery("SELECT i FROM Invoice i JOIN FETCH i.order o LEFT JOIN " +
                                    "o.salesAgent sa WHERE i.id = :invoiceId ")
                            .setParameter("invoiceId", Long.valueOf(event.getInvoiceId()))
                            .setMaxResults(1)
                            .uniqueResult();

                    convertToResponse(invoice);
                } catch (IOException ex) {
                    // An IOException while writing is reported as the error attribute; the flag is
                    // still set afterwards, so execute returns without replacing that message.
                    attributes.put("error", ex.getLocalizedMessage());
                } finally {
                    session.close();
                }
                eventConsumed.set(true);
            }
        };
        ReceiptForTipEventsHolder.getInstance().addListener(listener);
        while (System.currentTimeMillis() < timeoutTimeMillis) {
            if (eventConsumed.get()) {
                return;
            }
        }
        // An error already in the map is kept; otherwise the generic timeout text is added.
        if (!attributes.containsKey("error")) {
            attributes.put("error", "Can not retrieve receipt for tip. Please go to cash register and check status.");
        }
    }
}
