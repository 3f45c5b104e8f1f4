/*
 * Holds the package-private operations the plugin uses against the web service returned by
 * MbillsServiceProvider. It builds refund and void requests, validates the amount and the
 * credentials, and converts an order or invoice into a Bill that is uploaded as a base64 XML
 * multipart part. It also attaches fiscal confirmation data to a transaction and turns a sale's
 * payment token into QR code text. It keeps no instance state, so one instance per plugin is
 * enough, and operator-facing errors are raised as UserException.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.mbills;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import javax.swing.JComponent;
import javax.ws.rs.ClientErrorException;
import javax.ws.rs.core.MediaType;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.jboss.resteasy.plugins.providers.multipart.MultipartFormDataOutput;
import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.paymentplugin.VoidCallback;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.util.XmlMarshaller;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.Payment;
import si.quasara.blagajna.order.gui.touchscreen.PaymentMethodSelectionForm;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.AbortActionException;
import si.quasara.common.UserException;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.mbills.data.AbstractSaleTransaction;
import si.quasara.mbills.data.DocumentUploadResponse;
import si.quasara.mbills.data.FursConfirmationData;
import si.quasara.mbills.data.RefundRequest;
import si.quasara.mbills.data.SaleResponse;
import si.quasara.mbills.data.VoidRequest;
import si.quasara.mbills.data.document.Bill;
import si.quasara.mbills.service.QrCodeService;

public class MbillsPluginHelper
{
    private static final Logger    LOG = Logger.getLogger(MbillsPluginHelper.class);
    /**
     * The lower bound used by checkPaymentAmount; for example, an amount of 0.05 is rejected here.
     */
    protected static final Money MIN_PAYMENT_AMOUNT = new Money("0.1");

    @NotNull
    RefundRequest getRefundRequest(Payment pluginPayment)
    {
        // A refund always covers the full amount the payment recorded in the order currency.
        return getRefundRequest(pluginPayment.getMoneyPaidInOrderCurrency());
    }

    @NotNull
    RefundRequest getRefundRequest(Money amount)
    {
        RefundRequest refundRequest = new RefundRequest();
        Money refundAmount = amount;
        // Amount and currency code are copied straight from the Money value, with no conversion.
        refundRequest.setAmount(refundAmount.getAmount());
        refundRequest.setCurrency(refundAmount.getCurrency().getCode());
        return refundRequest;
    }

    void voidElectronicPayment(JComponent owner, Invoice invoice, Payment pluginPayment, Session session, VoidCallback callback)
    {
        // The dialog offers only OK; any other answer, such as closing it, aborts with
        // AbortActionException and nothing is refunded.
        MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(owner, I18n.i18n("MbillsPlugin.VoidingPaymentMessage", "Mbills payment will be voided now."),
                I18n.i18n("MbillsPlugin.VoidingPaymentTitle", "Mbills payment void"), MgOptionPane.OptionType.OK_OPTION, MgOptionPane.MessageType.INFORMATION_MESSAGE);
        if(answer == MgOptionPaneAnswer.OK)
        {
            try
            {
                String electronicPaymentId = pluginPayment.getElectronicPaymentId();
                RefundRequest refundRequest = getRefundRequest(pluginPayment);
                // The refund is sent first, and only after it succeeds are the invoice info set,
                // the invoice saved and the callback told the void succeeded. A
                // ClientErrorException becomes a UserException, while other exceptions propagate
                // unchanged.
                MbillsServiceProvider.getWebService().refund(electronicPaymentId, refundRequest);
                invoice.setElectronicPaymentInfo(new PaymentInfoText(electronicPaymentId).createVoidInfoText());
                invoice.save(session, true);
                callback.performAfterVoid(true);
            }
            catch(ClientErrorException ex)
            {
                LOG.error(ex);
                throw new UserException(ex, I18n.i18n("MbillsPlugin.RefundErrorMessage", "Error occurred while refunding mBills transaction."));
            }
        }
        else
        {
            throw new AbortActionException();
        }
    }

    String getPurpose()
    {
        return Party.currentOrganizationUnit().getName();
    }

    void checkPaymentAmount(Money amount)
    {
        // Null is handled like a too-small amount, so callers need no separate null check.
        if(amount == null || amount.lessThan(MIN_PAYMENT_AMOUNT))
            throw new UserException(I18n.i18n("MbillsPlugin.AmountToLow", "Minimum payment amount for mBills is {0}.", new Object[]{I18n.i18n(MIN_PAYMENT_AMOUNT)}));
    }

    void handleDocument(AbstractSaleTransaction saleTransaction, MultipartFormDataOutput document)
    {
        // With a null document nothing is uploaded and the sale transaction's document id is left
        // as it was.
        if(document != null)
        {
            DocumentUploadResponse documentUploadResponse = MbillsServiceProvider.getWebService().uploadDocument(document);
            saleTransaction.setDocumentId(documentUploadResponse.getDocumentId());
        }
    }

    void validateCredentialsSet()
    {
        String apiKey = OrganizationUnitSettings.getInstance().getMbillsApiKey();
        String secretKey = OrganizationUnitSettings.getInstance().getMbillsSecretKey();
        // Null or empty in either key fails; a value of only spaces passes this check.
        if(apiKey == null || secretKey == null || apiKey.length() == 0 || secretKey.length() == 0)
            throw new UserException(I18n.i18n("MBillsPlugin.UsernamePasswordNotSet.Message", "mBills API key or secretKey is not set."));
    }

    MultipartFormDataOutput makeUploadDocument(Order order, List<OrderLine> orderLines, Money paymentAmount, List<PaymentMethodSelectionForm.MethodAndAmount> selectedPayments)
    {
        // Both public overloads convert their input through BillConverter and share the private
        // marshalling step below.
        return makeUploadDocument(new BillConverter().convert(order, orderLines, paymentAmount, selectedPayments));
    }


    MultipartFormDataOutput makeUploadDocument(Invoice invoice)
    {
        return makeUploadDocument(new BillConverter().convert(invoice));
    }

    private MultipartFormDataOutput makeUploadDocument(Bill bill)
    {
        XmlMarshaller<Bill> marshaller = new XmlMarshaller<>();
        MultipartFormDataOutput multipartFormDataOutput = new MultipartFormDataOutput();
        try
        {
            // The bill is marshalled to XML, encoded as UTF-8 bytes, then base64, and added as a
            // part named document with XML media type and a fixed file name.
            multipartFormDataOutput.addFormData("document",
                    Base64.encodeBase64(marshaller.marshal(bill).getBytes("UTF-8")), MediaType.APPLICATION_XML_TYPE, "racun.xml");
            return multipartFormDataOutput;
        }
        catch(UnsupportedEncodingException e)
        {
            // The Java platform always supports UTF-8, so this branch is not expected and is only
            // wrapped as unchecked.
            throw new RuntimeException(e);
        }
    }

    void sendFursDataToSevice(String transactionId, Invoice invoice)
    {
        LOG.info("Adding FURS data to mBills (sending to service, transaction id " + transactionId + ")");
        FursConfirmationData fursConfirmationData = FursConfirmationDataCreator.create(invoice);
        // A null result means the data could not be built (the log below names a missing EOR);
        // that is logged as a warning rather than treated as an error.
        if(fursConfirmationData != null)
        {
            MbillsServiceProvider.getWebService().addFursData(transactionId, fursConfirmationData);
            LOG.info("FURS data added to mBills service, transactionId = " + transactionId);
        }
        else
            LOG.warn("Missing EOR, so FURS data couldn't be added to mBills service, transactionId = " + transactionId);
    }

    void voidTransaction(String transactionId)
    {
        VoidRequest voidRequest = new VoidRequest();
        // Every void request carries the same localized message saying the operator cancelled the
        // action.
        voidRequest.setMessage(I18n.i18n("MbillsPlugin.VoidTransactionMessage", "Action cancelled by sales operator."));
        MbillsServiceProvider.getWebService().voidTransaction(transactionId, voidRequest);
    }

    String getQrCodeContent(SaleResponse saleResponse) throws IOException
    {
        int paymentTokenNumber = saleResponse.getPaymentTokenNumber();

        // The QR text is derived only from the sale's payment token number, using a QrCodeService
        // built with the PRODUCTION setting.
        return new QrCodeService(MbillsServiceProvider.PRODUCTION).getQrCodeText(paymentTokenNumber);
    }

}
