/*
 * Reconciles GoCrypto payments left in a transitional state, on a background daemon thread started
 * by initialize. It loads the accepted payments that carry the GoCrypto transition payment code
 * and a non-null zzLong1. A payment with no electronic payment ID is moved back to the default
 * payment method. For any other payment it asks the GoCrypto service for the status and passes the
 * response to GoCryptoPaymentStatusResolver, which reports back through OnStatusCallback; that
 * callback updates the payment via GoCryptoPlugin. One Hibernate session is shared by the query,
 * the plugin and every callback, and it is closed when the thread's work ends.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.gocrypto;

import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.common.cashregister.paymentplugin.common.AbstractPaymentPluginTaskCallback;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.PaymentTransactionData;
import si.quasara.blagajna.order.PaymentPluginMethod;
import si.quasara.blagajna.order.data.AcceptedPayment;
import si.quasara.blagajna.order.data.ElectronicPaymentSlip;
import si.quasara.blagajna.order.data.Payment;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.StringUtils;
import si.quasara.gocrypto.dto.PaymentStatusRequest;
import si.quasara.gocrypto.dto.PaymentStatusResponse;
import si.quasara.gocrypto.service.GoCryptoApi;

public class OnStartupPaymentsResolver
{
    private static final Logger LOG = Logger.getLogger(GoCryptoPlugin.class);

    public void initialize()
    {
        // The status lookups run on a separate thread so they do not hold up the caller;
        // initialize returns right after starting it.
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                LOG.info("OnStartupPaymentsResolver initialized");
                Session session = HibernateUtils.createSession();
                try {
                    // The inner joins keep only payments that have both a payment method and an
                    // order. JOIN FETCH loads the invoice in the same query, so the plugin can use
                    // it while the session is still open.
                    Query query = session.createQuery("" +
                        "SELECT ape FROM AcceptedPayment ape " +
                        "   JOIN ape.paymentMethod pm " +
                        "   JOIN ape.order o " +
                        "   JOIN FETCH ape.invoice i " +
                        "WHERE pm.code = :paymentCode " +
                        "   AND ape.zzLong1 IS NOT NULL"
                    );
                    query.setParameter(
                        "paymentCode", PaymentPluginMethod.GO_CRYPTO_TRANSITION_PAYMENT_CODE.getCode()
                    );
                    List<AcceptedPayment> payments = query.list();

                    // When no payment matches, neither the plugin nor the web service is created.
                    if (!payments.isEmpty()) {
                        GoCryptoPlugin plugin = new GoCryptoPlugin();
                        try {
                            GoCryptoApi service = GoCryptoServiceProvider.getWebService();
                            for (AcceptedPayment payment : payments) {
                                String paymentId = payment.getElectronicPaymentId();
                                // A payment without a provider ID cannot be looked up, so it goes
                                // straight back to the default payment method.
                                if (StringUtils.isEmptyOrNull(paymentId)) {
                                    LOG.info(
                                        "OnStartupPaymentsResolver no electronic payment ID on GoCrypto payment with database id " +
                                            payment.getId()
                                    );
                                    plugin.changeToDefaultPaymentMethod(payment, session);
                                } else {
                                    PaymentStatusResponse response = service.getPaymentStatus(
                                        new PaymentStatusRequest(paymentId)
                                    );
                                    LOG.info(
                                        "OnStartupPaymentsResolver received " + response.getStatus() +
                                            " status for GoCrypto payment ID " + paymentId
                                    );
                                    // A new resolver and callback are built for each payment, so
                                    // every callback acts on that one payment only.
                                    new GoCryptoPaymentStatusResolver(
                                        new OnStatusCallback(plugin, payment, session)
                                    ).resolve(response);
                                }
                            }
                        } catch (GoCryptoAuthenticatorException e) {
                            // An authentication failure means no status can be read. Every payment
                            // in the list is then moved to the default payment method, including
                            // any already handled earlier in the loop.
                            for (AcceptedPayment payment : payments) {
                                plugin.changeToDefaultPaymentMethod(payment, session);
                            }
                            LOG.error(e.getLocalizedMessage(), e);
                        }
                    }
                } finally {
                    // Closing the session in finally releases it even when a lookup or an update
                    // throws.
                    session.close();
                }

            }
        });
        // Because the thread is a daemon, it does not keep the JVM alive at shutdown.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Turns resolver outcomes into changes on one payment. Only the cancel, success and void
     * handlers act; every other outcome leaves the payment as it is.
     */
    private class OnStatusCallback extends AbstractPaymentPluginTaskCallback
    {
        private final AcceptedPayment payment;
        private final GoCryptoPlugin plugin;

        public OnStatusCallback(GoCryptoPlugin plugin, AcceptedPayment payment, Session session) {
            // The superclass keeps the session, and the handlers below read it back as session.
            super(session);
            this.plugin = plugin;
            this.payment = payment;
        }

        @Override
        public void onTransactionVoidStarted(PaymentTransactionData response, Payment payment) {

        }

        @Override
        public void onTransactionStarted(PaymentTransactionData data, Payment payment) {

        }

        @Override
        public void onTransactionStartFailure(Throwable e) {

        }

        @Override
        public void onTransactionStatusUnknown(String message) {

        }

        @Override
        public void onTerminalTimeout(String message) {

        }

        @Override
        public void onTerminalBusy() {

        }

        @Override
        public void onTerminalOffline() {

        }

        @Override
        public void onPending(String message) {

        }

        @Override
        public void onCanceled(String message) {
            plugin.changeToDefaultPaymentMethod(payment, session);
        }

        @Override
        public void onUnsuccess(String message, ElectronicPaymentSlip paymentSlip) {

        }

        @Override
        public void onSuccess(String message, String providersPaymentId, ElectronicPaymentSlip slip) {
            // On success the plugin records the provider's payment ID and the slip on the payment.
            plugin.updateToPluginPaymentMethod(session, payment, providersPaymentId, slip);
        }

        @Override
        public void onVoided(String message, String providersPaymentId, ElectronicPaymentSlip slip) {
            plugin.changeToDefaultPaymentMethod(payment, session);
        }

        @Override
        public void onException(String message) {

        }

        @Override
        public void onCancellationException(String message) {

        }

        @Override
        public void onTransactionFailedOnService(String message) {

        }
    }
}
