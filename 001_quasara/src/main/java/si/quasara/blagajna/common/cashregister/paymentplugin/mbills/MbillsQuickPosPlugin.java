/*
 * Charges a customer's mobile-wallet token through the quick POS sale call, both before an invoice
 * is issued and before payments on an existing invoice change. Each path validates settings, asks
 * the cashier for the scanned token, has MbillsPluginHelper build an upload document, and sends a
 * request built by createQuickSaleTransaction through the proxy from MbillsServiceProvider. A PAID
 * response stores its transaction id in the instance field transactionId.
 * performAfterInvoiceIssued and performAfterInvoiceSaved later read that field, so they depend on
 * a sale having succeeded earlier on the same instance. Failures reach the cashier as
 * UserException through the inner Executor wrapper.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.mbills;

import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.swing.JComponent;
import javax.ws.rs.NotFoundException;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.jboss.resteasy.plugins.providers.multipart.MultipartFormDataOutput;
import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.paymentplugin.DummyPaymentPluginCallback;
import si.quasara.blagajna.common.cashregister.paymentplugin.PaymentPlugin;
import si.quasara.blagajna.common.cashregister.paymentplugin.PaymentPluginCallback;
import si.quasara.blagajna.common.cashregister.paymentplugin.VoidCallback;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.device.cardreader.CardReaderListener;
import si.quasara.blagajna.order.PaymentPluginMethod;
import si.quasara.blagajna.order.data.AcceptedPayment;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.Payment;
import si.quasara.blagajna.order.gui.touchscreen.PaymentMethodSelectionForm;
import si.quasara.blagajna.order.gui.touchscreen.openordersform.OpenOrdersForm;
import si.quasara.common.AbortActionException;
import si.quasara.common.UserException;
import si.quasara.common.gui.NotNullValidator;
import si.quasara.common.gui.TextInputDialog;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.mbills.data.SalePosQuickResponse;
import si.quasara.mbills.data.SalePosQuickTransaction;
import si.quasara.mbills.data.TransactionStatus;

public class MbillsQuickPosPlugin extends PaymentPlugin {
    private static final Logger LOG = Logger.getLogger(MbillsQuickPosPlugin.class);

    /**
     * Static, so it is shared by every instance and guarded by the class lock below; if
     * createPaymentMethodIfNeeded throws, the flag stays false and the next call tries again.
     */
    private static boolean initializeDatabaseCalled = false;
    private final MbillsPluginHelper helper = new MbillsPluginHelper();
    /**
     * Id of the latest PAID sale. Each successful sale overwrites it, and it stays null on an
     * instance where no sale has succeeded.
     */
    private String transactionId;

    public void initializeDatabase() {
        // Locks on the class object rather than on this, because the flag it guards is static and
        // an instance lock would not keep two instances apart.
        synchronized (MbillsQuickPosPlugin.class) {
            if (initializeDatabaseCalled) {
                return;
            }
            createPaymentMethodIfNeeded();
            initializeDatabaseCalled = true;
        }
    }

    @Override
    protected boolean isPluginEnabled() {
        return OrganizationUnitSettings.getInstance().isMbillsQuickPaymentsInUse();
    }

    @Override
    public void afterInvoicePrinted(JComponent parent, Invoice invoice, Session session) {
    }

    @Override
    public boolean isNegativePaymentAllowed() {
        return false;
    }

    @Override
    public int getTransactionTimeoutSeconds() {
        return 0;
    }

    @Override
    public Logger getLogger() {
        return LOG;
    }

    @Override
    public void onApplicationStartup() {
    }

    @Override
    public PaymentPluginMethod getPaymentPluginMethod() {
        return PaymentPluginMethod.MBILLS_QUICKPOS_EXTERNAL_PAYMENT_METHOD_CODE;
    }

    @Override
    public String getName() {
        return "mBillsQuickPos";
    }

    @Override
    public boolean isVoidPossible(Date invoiceTimestamp) {
        return false;
    }

    @Override
    public void showElectronicPaymentVoidConfirmation(JComponent owner) {
        // Only an OK answer lets the void go ahead; any other answer aborts the surrounding action
        // through AbortActionException.
        MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(owner,
                I18n.i18n("MbillsPlugin.VoidingPaymentMessage", "Mbills payment will be voided now."),
                I18n.i18n("MbillsPlugin.VoidingPaymentTitle", "Mbills payment void"),
                MgOptionPane.OptionType.OK_OPTION,
                MgOptionPane.MessageType.INFORMATION_MESSAGE);
        if (answer != MgOptionPaneAnswer.OK) {
            throw new AbortActionException();
        }
    }

    @Override
    public void voidElectronicPayment(JComponent owner, Invoice invoice, Set<AcceptedPayment> paymentsToVoid, Session session, VoidCallback callback) {
        // Looks up the plugin's payment among the invoice's accepted payments and hands it to the
        // helper, which performs the void and reports through callback.
        Payment pluginPayment = findPluginPayment(invoice.getAcceptedPayments());
        helper.voidElectronicPayment(owner, invoice, pluginPayment, session, callback);
    }

    @Override
    public void performAfterInvoiceSaved(JComponent parent, Invoice invoice, Session session) {
        // Passes the id stored by the last successful sale, so this relies on
        // performBeforeInvoiceIssued having succeeded earlier on this instance.
        helper.sendFursDataToSevice(transactionId, invoice);
    }

    @Override
    public void performAfterPaymentChanged(OpenOrdersForm parent, Invoice invoice, Session session) {
    }

    @Override
    public void performBeforeInvoiceIssued(final JComponent parent, final Money pluginPaymentAmount, final Order order, final List<OrderLine> orderLines, final List<PaymentMethodSelectionForm.MethodAndAmount> selectedPayments, Session session, final PaymentPluginCallback callback) {
        // All settings and amount checks run before the token dialog is shown.
        validateUserTaxNumber();
        helper.validateCredentialsSet();
        helper.checkPaymentAmount(pluginPaymentAmount);

        String tokenId = getTokenId(parent);
        // A null token ends the attempt with callback.onError, without any request to the service.
        if (tokenId != null) {
            new Executor() {
                protected void perform() {
                    MultipartFormDataOutput document = helper.makeUploadDocument(order, orderLines, pluginPaymentAmount, selectedPayments);
                    String orderId = handleOrderId(order);
                    SalePosQuickResponse salePosQuickResponse = makeSale(pluginPaymentAmount, document, tokenId, orderId);
                    // Statuses are compared by their numeric code, and only the PAID code counts
                    // as success.
                    if (salePosQuickResponse.getStatus() == TransactionStatus.PAID.getCode()) {
                        transactionId = salePosQuickResponse.getTransactionId();
                        callback.onSuccess();
                    } else {
                        // onError is reported here, before handleUnsuccessfulResponse throws;
                        // Executor then rethrows that UserException unchanged, so onError is not
                        // called a second time.
                        callback.onError();
                        handleUnsuccessfulResponse(salePosQuickResponse);
                    }
                }
            }.execute(callback);
        } else {
            callback.onError();
        }
    }

    /**
     * Always throws a UserException. Insufficient funds and a too-low amount get fixed messages,
     * and any other non-PAID status gets a generic message followed by the response's status
     * description.
     */
    private void handleUnsuccessfulResponse(SalePosQuickResponse salePosQuickResponse) {
        if (salePosQuickResponse.getStatus() == TransactionStatus.INSUFFICIENT_FUNDS.getCode()) {
            throw new UserException("V mobilni denarnici stranke ni dovolj sredstev za plačilo računa.");
        } else if (salePosQuickResponse.getStatus() == TransactionStatus.AMOUNT_TO_LOW.getCode()) {
            throw new UserException("Plačilo zneskov nižjih od 0,10 EUR z mBills ni podprto.");
        } else {
            throw new UserException("Prišlo je do napake pri procesiranju plačila.\n" + salePosQuickResponse.getStatusDescription());
        }
    }

    @NotNull
    private String handleOrderId(Order order) {
        String orderId;
        if (order.getId() != null) {
            orderId = String.valueOf(order.getId());
        } else {
            orderId = UUID.randomUUID().toString();
            order.setAmendReason("");
            order.setTermsAndConditions("mBills QuickPos orderId: " + orderId);
        }
        return orderId;
    }

    @Override
    public void performBeforePaymentChanged(OpenOrdersForm parent, final Invoice invoice, final Money pluginPaymentAmount, List<PaymentMethodSelectionForm.MethodAndAmount> selectedPayments,
                                            Session session, final PaymentsUpdateHandler paymentsUpdateHandler) {
        helper.validateCredentialsSet();
        helper.checkPaymentAmount(pluginPaymentAmount);

        String tokenId = getTokenId(parent);

        if (tokenId != null) {
            // Same flow as performBeforeInvoiceIssued, but the document is built from the existing
            // invoice and success is reported through paymentsUpdateHandler.updateData. Executor
            // is given a DummyPaymentPluginCallback because nothing here waits on a callback, and
            // a null token simply returns with no update.
            new Executor() {
                protected void perform() {
                    MultipartFormDataOutput document = helper.makeUploadDocument(invoice);
                    String orderId = handleOrderId(invoice.getOrder());
                    SalePosQuickResponse salePosQuickResponse = makeSale(pluginPaymentAmount, document, tokenId, String.valueOf(orderId));
                    if (salePosQuickResponse.getStatus() == TransactionStatus.PAID.getCode()) {
                        transactionId = salePosQuickResponse.getTransactionId();
                        paymentsUpdateHandler.updateData();
                    } else {
                        handleUnsuccessfulResponse(salePosQuickResponse);
                    }
                }
            }.execute(new DummyPaymentPluginCallback());
        }
    }

    private String getTokenId(JComponent parent) {
        // Opens a text dialog with an empty default and a NotNullValidator, and returns the code
        // the cashier scanned or typed.
        return TextInputDialog.showTextInputDialog(parent,
                "mBills QuickPos",
                "S čitalcem poskenirajte črtno kodo z zaslona strankinega mobilnega telefona\n(ali pa jo ročno vpišite v polje, če skener kode ne prebere).",
                "",
                new NotNullValidator());
    }

    @Override
    public void performAfterInvoiceIssued(Invoice invoice, Session session, Money paymentPluginAmount) {
        Payment pluginPayment = findPluginPayment(invoice.getAcceptedPayments());
        // Stores the id from the most recent successful sale on the accepted plugin payment, which
        // is saved with its order.
        pluginPayment.setElectronicPaymentId(transactionId);
    }

    @NotNull
    public SalePosQuickTransaction createQuickSaleTransaction(Money grossTotal, String userTokenId, String orderId) {
        SalePosQuickTransaction saleTransaction = new SalePosQuickTransaction();
        saleTransaction.setUserTokenId(userTokenId.toUpperCase().replaceFirst("^MB", ""));
        saleTransaction.setAmount(grossTotal.getAmount());
        saleTransaction.setOrderId(orderId);
        saleTransaction.setCapture(true);
        saleTransaction.setChannelId("");
        saleTransaction.setCurrency(grossTotal.getCurrency().getCode());
        saleTransaction.setPurpose(helper.getPurpose());
        return saleTransaction;
    }

    /**
     * Builds the request, lets the helper attach the upload document, and sends it through a newly
     * built proxy. The response is returned unchecked, and transport errors propagate to Executor.
     */
    public SalePosQuickResponse makeSale(Money grossTotal, MultipartFormDataOutput document, String userTokenId, String orderId) {
        SalePosQuickTransaction request = createQuickSaleTransaction(grossTotal, userTokenId, orderId);
        helper.handleDocument(request, document);
        return MbillsServiceProvider.getWebService().makeSalePosQuick(request);
    }

    @Override
    public CardReaderListener getPaymentMethodSelectionFormCardReaderListener() {
        return null;
    }

    @Override
    public void showIssueConfirmation(JComponent owner) {

    }

    /**
     * Gives both sale paths the same error handling. A JAX-RS NotFoundException reports onError
     * and is turned into an invalid-code message. A UserException passes through untouched, and
     * its catch must come before the general Exception catch, or it would be replaced by the
     * generic message. Any other exception reports onError, is logged, and becomes a generic
     * processing-error UserException.
     */
    private abstract class Executor {

        public void execute(PaymentPluginCallback callback) {
            try {
                perform();
            } catch (NotFoundException e) {
                callback.onError();
                LOG.error(e);
                throw new UserException("Vnesli ste neveljavno kodo. Stranka naj osveži črtno kodo v mobilni aplikaciji\n" +
                                        "mBills in jo znova predloži/pokaže. Nato ponovite postopek.");
            } catch (UserException e) {
                throw e;
            } catch (Exception e) {
                callback.onError();
                LOG.error(e);
                throw new UserException("Prišlo je do napake pri procesiranju plačila.");
            }
        }

        protected abstract void perform();

    }

}
