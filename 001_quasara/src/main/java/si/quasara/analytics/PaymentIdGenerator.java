/*
 * A lazily created single instance builds a payment id by joining a trace id and a payment id with
 * "-".
 */
package si.quasara.analytics;

import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.order.data.Payment;

public class PaymentIdGenerator {

    public static final String DELIMITER = "-";

    private static PaymentIdGenerator instance;

    public static PaymentIdGenerator getInstance() {
        if (instance == null) {
            instance = new PaymentIdGenerator();
        }
        return instance;
    }

    private PaymentIdGenerator() {

    }

    /**
     * This overload delegates using the id of the given payment.
     */
    public String get(
            Payment payment,
            String traceId
    ) {
        return get(
                payment.getId(),
                traceId
        );
    }

    @NotNull
    public String get(
            Long paymentId,
            String traceId
    ) {
        // For example, trace "T" and payment 42 give "T-42", while a null trace id gives
        // "null-42".
        return traceId + DELIMITER + paymentId;
    }
}
