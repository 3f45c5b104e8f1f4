/*
 * Client that performs the six API operations over SOAP through a JAX-WS port. Every operation
 * takes the same path: its params converter turns the domain object into a DTO, and the DTO's
 * getters supply the port method's positional arguments. The reply's status is then checked, and
 * only a zero status lets the result converter build the domain result. A non-zero status becomes
 * a MyPOSServiceApiException instead. The port and its endpoint are set once in the constructor
 * and shared by all calls on the instance.
 */
package si.quasara.mypos;

import java.util.Map;

import javax.validation.constraints.NotNull;
import javax.xml.ws.BindingProvider;

import si.quasara.mypos.converters.CancelParamsConverter;
import si.quasara.mypos.converters.CancelResultConverter;
import si.quasara.mypos.converters.GetTxnStatusParamsConverter;
import si.quasara.mypos.converters.GetTxnStatusResultConverter;
import si.quasara.mypos.converters.LastTxnVoidParamsConverter;
import si.quasara.mypos.converters.LastTxnVoidResultConverter;
import si.quasara.mypos.converters.PurchaseParamsConverter;
import si.quasara.mypos.converters.PurchaseResultConverter;
import si.quasara.mypos.converters.RefundParamsConverter;
import si.quasara.mypos.converters.RefundResultConverter;
import si.quasara.mypos.converters.SubscribeParamsConverter;
import si.quasara.mypos.converters.SubscribeResultConverter;
import si.quasara.mypos.data.CancelParams;
import si.quasara.mypos.data.CancelResult;
import si.quasara.mypos.data.GetTxnStatusParams;
import si.quasara.mypos.data.GetTxnStatusResult;
import si.quasara.mypos.data.LastTxnVoidParams;
import si.quasara.mypos.data.LastTxnVoidResult;
import si.quasara.mypos.data.PurchaseParams;
import si.quasara.mypos.data.PurchaseResult;
import si.quasara.mypos.data.RefundParams;
import si.quasara.mypos.data.RefundResult;
import si.quasara.mypos.data.ResultStatusMessage;
import si.quasara.mypos.data.SubscribeParams;
import si.quasara.mypos.data.SubscribeResult;
import si.quasara.mypos.service.EndpointType;
import si.quasara.mypos.service.ICMPRCancelResult;
import si.quasara.mypos.service.ICMPRGetTxnStatusResult;
import si.quasara.mypos.service.ICMPRLastTxnVoidResult;
import si.quasara.mypos.service.ICMPRPurchaseResult;
import si.quasara.mypos.service.ICMPRRefundResult;
import si.quasara.mypos.service.ICMPRSubscribeResult;
import si.quasara.mypos.service.IPayCRRService;
import si.quasara.mypos.service.IiPayCRRRequest;
import si.quasara.mypos.service.dto.MprCancelParams;
import si.quasara.mypos.service.dto.MprGetTxnStatusParams;
import si.quasara.mypos.service.dto.MprLastTxnVoidParams;
import si.quasara.mypos.service.dto.MprPurchaseParams;
import si.quasara.mypos.service.dto.MprRefundParams;
import si.quasara.mypos.service.dto.MprSubscribeParams;

public class MyPOSSoapApi implements MyPOSApi {

    /**
     * Fixed per instance and read by initRequestContext to choose the address that every call goes
     * to.
     */
    private final EndpointType endpointType;
    /**
     * Generated port proxy. Every operation is sent through this one object, so the request
     * context set on it applies to all of them.
     */
    private final IiPayCRRRequest request;

    /**
     * One converter pair per operation. The params converter builds the request DTO, and the
     * result converter maps the reply. Both are created with the client and held for its lifetime.
     */
    private final SubscribeParamsConverter subscribeParamsConverter = new SubscribeParamsConverter();
    private final SubscribeResultConverter subscribeResultConverter = new SubscribeResultConverter();
    private final PurchaseParamsConverter purchaseParamsConverter = new PurchaseParamsConverter();
    private final PurchaseResultConverter purchaseResultConverter = new PurchaseResultConverter();
    private final LastTxnVoidParamsConverter lastTxnVoidParamsConverter = new LastTxnVoidParamsConverter();
    private final LastTxnVoidResultConverter lastTxnVoidResultConverter = new LastTxnVoidResultConverter();
    private final RefundParamsConverter refundParamsConverter = new RefundParamsConverter();
    private final RefundResultConverter refundResultConverter = new RefundResultConverter();
    private final CancelParamsConverter cancelParamsConverter = new CancelParamsConverter();
    private final CancelResultConverter cancelResultConverter = new CancelResultConverter();
    private final GetTxnStatusParamsConverter getTxnStatusParamsConverter = new GetTxnStatusParamsConverter();
    private final GetTxnStatusResultConverter getTxnStatusResultConverter = new GetTxnStatusResultConverter();

    public MyPOSSoapApi(EndpointType endpointType) {
        this.endpointType = endpointType;
        // Obtains the port from the generated service; the address the port would use by default
        // is replaced in the next step.
        this.request = new IPayCRRService().getBasicHttpBindingIiPayCRRRequest();
        // Must run after endpointType is assigned, because initRequestContext reads that field.
        // The cast holds because JAX-WS port proxies implement BindingProvider.
        initRequestContext((BindingProvider) request);
    }

    private void initRequestContext(BindingProvider request) {
        Map<String, Object> requestContext = request.getRequestContext();
        // ENDPOINT_ADDRESS_PROPERTY is the standard JAX-WS key that overrides the target address
        // for requests from this port, so the EndpointType alone decides where requests go.
        requestContext.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, endpointType.getEndpointUri());
    }

    @Override
    public SubscribeResult subscribe(@NotNull SubscribeParams params) throws MyPOSServiceApiException {
        // The DTO supplies every positional argument, from version and login through to the
        // signature. The call below must list them in the port method's parameter order, because
        // swapping two arguments of the same type would still compile but send wrong values.
        MprSubscribeParams mprParams = subscribeParamsConverter.toDto(params);

        ICMPRSubscribeResult mprResult = request.mprSubscribe(
                mprParams.getVersion(),
                mprParams.getLogin(),
                mprParams.getKeyIndex(),
                mprParams.getTid(),
                mprParams.getTxnUid(),
                mprParams.getCurrency(),
                mprParams.getAction(),
                mprParams.getSignature());
        // Checked before conversion, so a failed reply never reaches the result converter; the
        // reply's status message text becomes the exception's detail.
        throwExceptionIfError(mprResult.getStatus(), mprResult.getStatusMsg().getValue());

        return subscribeResultConverter.fromDto(mprResult);
    }

    @Override
    public PurchaseResult purchase(@NotNull PurchaseParams params) throws MyPOSServiceApiException {
        // Besides the common fields, a purchase sends the amount as a string taken from the DTO,
        // plus a reference number and its type.
        MprPurchaseParams mprParams = purchaseParamsConverter.toDto(params);

        ICMPRPurchaseResult mprResult = request.mprPurchase(
                mprParams.getVersion(),
                mprParams.getLogin(),
                mprParams.getKeyIndex(),
                mprParams.getTid(),
                mprParams.getTxnUid(),
                mprParams.getStringAmount(),
                mprParams.getReferenceNumber(),
                mprParams.getReferenceNumberType(),
                mprParams.getSignature());
        // Same status gate as subscribe: a non-zero status throws before purchaseResultConverter
        // runs.
        throwExceptionIfError(mprResult.getStatus(), mprResult.getStatusMsg().getValue());
        return purchaseResultConverter.fromDto(mprResult);
    }

    @Override
    public CancelResult cancel(@NotNull CancelParams params) throws MyPOSServiceApiException {
        MprCancelParams mprParams = cancelParamsConverter.toDto(params);

        // The transaction to cancel is named by its own UID, separate from this request's txnUid.
        ICMPRCancelResult mprResult = request.mprCancel(
                mprParams.getVersion(),
                mprParams.getLogin(),
                mprParams.getKeyIndex(),
                mprParams.getTid(),
                mprParams.getTxnUid(),
                mprParams.getTxnUidToCancel(),
                mprParams.getSignature());
        throwExceptionIfError(mprResult.getStatus(), mprResult.getStatusMsg().getValue());
        return cancelResultConverter.fromDto(mprResult);
    }

    @Override
    public LastTxnVoidResult lastTxnVoid(@NotNull LastTxnVoidParams params) throws MyPOSServiceApiException {
        MprLastTxnVoidParams mprParams = lastTxnVoidParamsConverter.toDto(params);

        // A void carries both the UID of the transaction to void and an amount string.
        ICMPRLastTxnVoidResult mprResult = request.mprLastTxnVoid(
                mprParams.getVersion(),
                mprParams.getLogin(),
                mprParams.getKeyIndex(),
                mprParams.getTid(),
                mprParams.getTxnUid(),
                mprParams.getTxnUidToVoid(),
                mprParams.getStringAmount(),
                mprParams.getSignature());
        throwExceptionIfError(mprResult.getStatus(), mprResult.getStatusMsg().getValue());
        return lastTxnVoidResultConverter.fromDto(mprResult);
    }

    @Override
    public RefundResult refund(@NotNull RefundParams params) throws MyPOSServiceApiException {
        MprRefundParams mprParams = refundParamsConverter.toDto(params);

        // Refund sends only an amount string with the common fields and names no earlier
        // transaction.
        ICMPRRefundResult mprResult = request.mprRefund(
                mprParams.getVersion(),
                mprParams.getLogin(),
                mprParams.getKeyIndex(),
                mprParams.getTid(),
                mprParams.getTxnUid(),
                mprParams.getStringAmount(),
                mprParams.getSignature());
        throwExceptionIfError(mprResult.getStatus(), mprResult.getStatusMsg().getValue());
        return refundResultConverter.fromDto(mprResult);
    }

    @Override
    public GetTxnStatusResult getTxnStatus(@NotNull GetTxnStatusParams params) throws MyPOSServiceApiException {
        MprGetTxnStatusParams mprParams = getTxnStatusParamsConverter.toDto(params);

        // Passes the UID to check in addition to this request's own UID. The reply's status is
        // gated like every other call, so a non-zero code throws rather than being returned as a
        // result.
        ICMPRGetTxnStatusResult mprResult = request.mprGetTxnStatus(
                mprParams.getVersion(),
                mprParams.getLogin(),
                mprParams.getKeyIndex(),
                mprParams.getTid(),
                mprParams.getTxnUid(),
                mprParams.getTxnUidToCheck(),
                mprParams.getSignature());
        throwExceptionIfError(mprResult.getStatus(), mprResult.getStatusMsg().getValue());
        return getTxnStatusResultConverter.fromDto(mprResult);
    }

    private void throwExceptionIfError(int resultCode, String msg) throws MyPOSServiceApiException {
        // Zero is the only success code. For example, status 0 returns silently, while any other
        // value throws with that code, the name that ResultStatusMessage.get maps it to, and the
        // server's message as detail.
        if(resultCode != 0) {
            throw new MyPOSServiceApiException(resultCode, ResultStatusMessage.get(resultCode).name(), msg);
        }
    }
}
