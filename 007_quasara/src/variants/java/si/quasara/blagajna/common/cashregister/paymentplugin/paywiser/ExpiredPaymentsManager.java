/*
 * Finds pending Paywiser external payments whose invoice has no electronic payment info yet, asks
 * the Paywiser service for each one's status, and settles it. A succeeded payment gets its info
 * written and its pending flag cleared. Any other status, or a missing payment reference, sends
 * the invoice to the unsuccessful payment handler. One Hibernate session per run is shared by the
 * query, the updates and the handler, and is closed in a finally block. A service error is only
 * logged, so that payment stays pending and is picked up again on the next run.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.paywiser;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;
import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.common.cashregister.paymentplugin.InvoiceUpdater;
import si.quasara.blagajna.common.cashregister.paymentplugin.UnsuccessfulPaymentHandler;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.order.PaymentPluginMethod;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Payment;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.StringUtils;
import si.quasara.paywiser.client.dto.CheckPosPaymentStatusRequest;
import si.quasara.paywiser.client.dto.CheckPosPaymentStatusResponse;
import si.quasara.paywiser.client.dto.PaymentStatusCode;
import si.quasara.paywiser.client.service.PaywiserApi;

public class ExpiredPaymentsManager {

    private static final Logger LOG =
            Logger.getLogger(ExpiredPaymentsManager.class);

    /**
     * Created lazily by getInstance, which every caller shares.
     */
    public static ExpiredPaymentsManager instance;

    public static ExpiredPaymentsManager getInstance() {
        if (instance == null) {
            instance = new ExpiredPaymentsManager();
        }
        return instance;
    }

    private ExpiredPaymentsManager() {
    }

    /**
     * Synchronized so that two runs on the shared instance cannot process the same pending
     * payments at the same time.
     */
    public synchronized void checkStatusForExpiredPayments(
            UnsuccessfulPaymentHandler unsuccessfulPaymentHandler) {
        PaywiserApi service = PaywiserServiceProvider.getWebService();
        Session session = HibernateUtils.createSession();
        try {
            // Read once per run and passed to the handler for every invoice that fails.
            PaymentMethod defaultPaymentMethod = GlobalSettings
                    .getInstance(session)
                    .getDefaultPaymentMethod();

            // The map is keyed by invoice, so when several matching payments belong to an invoice
            // that equals an earlier key, only the last one read is kept.
            Map<Invoice, Payment> payments = findExpiredPayments(session);
            for (Map.Entry<Invoice, Payment> entry : payments.entrySet()) {
                Invoice invoice = entry.getKey();
                Payment payment = entry.getValue();

                handlePayment(unsuccessfulPaymentHandler, service, session,
                        defaultPaymentMethod, invoice, payment);
            }
        } finally {
            session.close();
        }
    }

    private void handlePayment(UnsuccessfulPaymentHandler unsuccessfulPaymentHandler,
                               PaywiserApi service, Session session,
                               PaymentMethod defaultPaymentMethod,
                               Invoice invoice, Payment payment) {
        String paywiserReference = invoice.getElectronicPaymentId();
        // Without a Paywiser reference there is nothing to query, so the payment is treated as
        // unsuccessful without any remote call.
        if (StringUtils.isEmptyOrNull(paywiserReference)) {
            unsuccessfulPaymentHandler.handle(session, invoice,
                    defaultPaymentMethod);
        } else {
            try {
                CheckPosPaymentStatusRequest request =
                        RequestFactory.createCheckPosPaymentStatusRequest(
                                paywiserReference);

                LOG.info("Sending CheckPosPaymentStatusRequest request with " +
                        "requestReferenceId " + request.getReferenceId() +
                        "(PW reference=" + paywiserReference + ")");

                CheckPosPaymentStatusResponse response =
                        service.checkPOSPaymentStatus(request);

                // A ResponseStatusException from this check lands in the catch below, leaving the
                // invoice and payment unchanged for a retry on the next run.
                PaywiserPlugin.checkResponseStatus(response);

                if (response.getPaymentStatusCode() ==
                        PaymentStatusCode.SUCCEEDED) {

                    // Writing the payment info removes the invoice from the next query's results,
                    // and clearing the pending flag means it is skipped even if it matches again.
                    new InvoiceUpdater() {
                        @Override
                        public void modify(Invoice invoice, Session session) {
                            invoice.setElectronicPaymentInfo(
                                    PaywiserPlugin.generatePaymentInfo(
                                            response));
                            payment.setPending(false);
                            payment.save(session);
                        }
                    }.update(invoice, session);

                } else {
                    // Every status other than SUCCEEDED goes to the handler here, including ones
                    // that are not yet final.
                    unsuccessfulPaymentHandler.handle(session, invoice,
                            defaultPaymentMethod);
                } }
            catch (ResponseStatusException e) {
                LOG.info(e);
            }
        }
    }

    @NotNull
    private Map<Invoice, Payment> findExpiredPayments(Session session) {
        Map<Invoice, Payment> invoices = new HashMap<>();
        // Pairs each payment with the invoice of the same order, limited to the Paywiser external
        // payment method and to invoices whose electronic payment info is still null.
        Query query = session.createQuery("SELECT i, p FROM " +
                "Payment p, Invoice i " +
                "JOIN p.paymentMethod pm " +
                "JOIN p.order o " +
                "JOIN i.order io " +
                "WHERE o.id = io.id " +
                "AND p.zzLong1 IS NOT null " +
                "AND pm.code = :paymentMethodCode " +
                "AND i.electronicPaymentInfo IS null");

        query.setParameter("paymentMethodCode",
                PaymentPluginMethod.PAYWISER_EXTERNAL_PAYMENT_METHOD_CODE
                        .getCode());

        // Each row is an Object array holding the invoice at index 0 and the payment at index 1,
        // in the order of the SELECT clause.
        Iterator iterator = query.iterate();
        while (iterator.hasNext()) {
            Object[] row = (Object[]) (Object[]) iterator.next();
            Invoice invoice = (Invoice) row[0];
            Payment payment = (Payment) row[1];

            // Non-pending payments are skipped. Only pending ones are returned.
            if (!payment.isPending()) {
                continue;
            } else {
                invoices.put(invoice, payment);
            }
        }
        return invoices;
    }
}
