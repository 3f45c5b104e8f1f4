/*
 * Facade that forwards each API call unchanged to a wrapped MyPOSApi and returns its result. By
 * default the wrapped API is the SOAP client bound to a chosen endpoint, and a second constructor
 * accepts any other implementation. Nothing runs before or after delegation, so exceptions from
 * the wrapped API reach the caller as they are.
 */
package si.quasara.mypos;

import javax.validation.constraints.NotNull;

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
import si.quasara.mypos.data.SubscribeParams;
import si.quasara.mypos.data.SubscribeResult;
import si.quasara.mypos.service.EndpointType;

public class MyPOSService implements MyPOSApi {

    public static final int KEY_INDEX =  1;
    public static final String VERSION = "3.0";
    public static final String LOGIN = "development@company.example";

    private MyPOSApi api;

    public MyPOSService(EndpointType endpointType) {
        // Builds a SOAP client for the given endpoint; that client fixes the endpoint address on
        // its port during construction.
        this(new MyPOSSoapApi(endpointType));
    }

    public MyPOSService(MyPOSApi api) {
        // The reference is stored as given and is not checked here, so a null only fails, with a
        // NullPointerException, on the first delegated call.
        this.api = api;
    }

    @Override
    public SubscribeResult subscribe(@NotNull SubscribeParams params) throws MyPOSServiceApiException {
        return api.subscribe(params);
    }

    @Override
    public PurchaseResult purchase(@NotNull PurchaseParams params) throws MyPOSServiceApiException {
        return api.purchase(params);
    }

    @Override
    public CancelResult cancel(@NotNull CancelParams params) throws MyPOSServiceApiException {
        return api.cancel(params);
    }

    @Override
    public LastTxnVoidResult lastTxnVoid(@NotNull LastTxnVoidParams params) throws MyPOSServiceApiException {
        return api.lastTxnVoid(params);
    }

    @Override
    public RefundResult refund(@NotNull RefundParams params) throws MyPOSServiceApiException {
        return api.refund(params);
    }

    @Override
    public GetTxnStatusResult getTxnStatus(@NotNull GetTxnStatusParams params) throws MyPOSServiceApiException {
        return api.getTxnStatus(params);
    }
}
