/*
 * A lazily created single instance builds trace id strings joined with "-". Order and invoice
 * traces combine the vendor VAT number, the order id and the workstation UUID. Payment traces use
 * the default party's tax number, the current workstation and the payment time.
 */
package si.quasara.analytics;

import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.Payment;
import si.quasara.blagajna.party.data.common.Party;

public class TraceIdGenerator {

    public static final String DELIMITER = "-";

    private static TraceIdGenerator instance;

    public static TraceIdGenerator getInstance() {
        if (instance == null) {
            instance = new TraceIdGenerator();
        }
        return instance;
    }

    private TraceIdGenerator() {

    }

    /**
     * A null order yields null, and a missing vendor or workstation passes null down so that part
     * is left out.
     */
    public String forOrder(Order order) {
        if (order == null) {
            return null;
        }
        return forOrder(
                order.getId(),
                (order.getVendor() != null) ? order.getVendor().getVatNumber() : null,
                (order.getWorkstation() != null) ? order.getWorkstation().getQuasaraUuid() : null
        );
    }

    /**
     * The delimiter before the order id is always written. For example, "SI1", 7 and "u1" give
     * "SI1-7-u1", no VAT number gives "-7-u1", and no UUID gives "SI1-7".
     */
    public String forOrder(
            Long orderId,
            String vatNumber,
            String workstationQuasaraUuid
    ) {
        StringBuilder sb = new StringBuilder();
        if (vatNumber != null) {
            sb.append(vatNumber);
        }
        sb.append(DELIMITER).append(orderId);
        if (workstationQuasaraUuid != null) {
            sb.append(DELIMITER).append(workstationQuasaraUuid);
        }
        return sb.toString();
    }

    /**
     * The invoice shares the trace id of its order.
     */
    public String forInvoice(Invoice invoice) {
        return forOrder(invoice.getOrder());
    }

    /**
     * This trace does not depend on any order: it is the tax number, the current workstation's
     * UUID and the timestamp in milliseconds, so two payments with the same timestamp on one
     * workstation get the same value.
     */
    public String forPayment(Payment payment) {
        return Party.defaultParty().getTaxNumber() + DELIMITER +
                Workstation.currentWorkstation().getQuasaraUuid() + DELIMITER +
                payment.getTimestamp().getTime();
    }
}
