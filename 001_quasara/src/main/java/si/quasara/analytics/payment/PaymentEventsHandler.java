/*
 * Turns payment additions and removals into analytics events and hands them to the event producer,
 * without letting a failure reach the caller. Both public handlers build the same envelope around
 * the data from getPaymentData: legal-entity and business-unit info, a trace id derived from the
 * payment, a fresh random event id, a fixed source type and the current workstation name. All of
 * this work runs inside ExceptionSafe, so any Throwable from a lookup, the mapping or the send is
 * logged and swallowed. Callers reach the handler through a lazily created shared instance.
 */
package si.quasara.analytics.payment;

import java.util.UUID;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

import si.quasara.analytics.BusinessUnitInfoProvider;
import si.quasara.analytics.EcrEventProducer;
import si.quasara.analytics.LegaEntityInfoProvider;
import si.quasara.analytics.TraceIdGenerator;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.Payment;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.ecr.analytics.events.EcrEvent;
import si.quasara.ecr.analytics.events.SourceType;
import si.quasara.ecr.analytics.events.payment.PaymentAddedEvent;
import si.quasara.ecr.analytics.events.payment.PaymentData;
import si.quasara.ecr.analytics.events.payment.PaymentMethodType;
import si.quasara.ecr.analytics.events.payment.PaymentRemovedEvent;

public class PaymentEventsHandler {

    private static final Logger LOG = Logger.getLogger(PaymentEventsHandler.class);
    /**
     * Created on the first getInstance call; the constructor is private, so this is the only way
     * to get an instance.
     */
    private static PaymentEventsHandler instance;

    public static PaymentEventsHandler getInstance() {
        if(instance == null) {
            instance = new PaymentEventsHandler();
        }
        return instance;
    }

    private PaymentEventsHandler() {}

    public void onPaymentAdded(final Payment payment) {
        // Provider lookups and getPaymentData are evaluated inside the lambda, so exceptions
        // thrown while building the event are caught as well, not only those thrown by sendEvent.
        new ExceptionSafe().execute(() ->
                EcrEventProducer.getInstance().sendEvent(
                        (EcrEvent) new PaymentAddedEvent(
                                LegaEntityInfoProvider.getInstance().get(),
                                BusinessUnitInfoProvider.getInstance().get(),
                                TraceIdGenerator.getInstance().forPayment(payment),
                                UUID.randomUUID().toString(),
                                SourceType.ADVANTIK,
                                Workstation.currentWorkstation().getName(),
                                getPaymentData(payment))
                )
        );
    }

    /**
     * Same as onPaymentAdded except for the event class, so added and removed events carry
     * identical fields for a payment.
     */
    public void onPaymentRemoved(final Payment payment) {
        new ExceptionSafe().execute(() ->
                EcrEventProducer.getInstance().sendEvent(
                        (EcrEvent) new PaymentRemovedEvent(
                                LegaEntityInfoProvider.getInstance().get(),
                                BusinessUnitInfoProvider.getInstance().get(),
                                TraceIdGenerator.getInstance().forPayment(payment),
                                UUID.randomUUID().toString(),
                                SourceType.ADVANTIK,
                                Workstation.currentWorkstation().getName(),
                                getPaymentData(payment))
                )
        );
    }

    @NotNull
    private PaymentData getPaymentData(final Payment payment) {
        final Money paid = payment.getMoneyPaidInOrderCurrency();
        final PaymentMethod paymentMethod = payment.getPaymentMethod();
        // A missing order gives a null order id instead of failing. The paid money and payment
        // method are dereferenced directly, so a null there throws, and ExceptionSafe drops the
        // event.
        final Order order = payment.getOrder();
        // PaymentMethodType.valueOf matches by constant name, so each payment method type name
        // must also exist in PaymentMethodType; otherwise it throws IllegalArgumentException and
        // the event is only logged.
        return new PaymentData(
                order != null ? String.valueOf(order.getId()) : null,
                paid.getAmount(),
                paid.getCurrency().getCode(),
                paymentMethod.getName(),
                paymentMethod.getCode(),
                PaymentMethodType.valueOf(paymentMethod.getType().name()));
    }

    private class ExceptionSafe {

        void execute(Runnable runnable) {
            try {
                runnable.run();
            } catch (Throwable th) {
                // Catching Throwable, Errors included, keeps analytics failures out of payment
                // processing; the event is lost and only this log entry remains.
                LOG.error("Error preparing Payment event.", th);
            }
        }
    }

}
