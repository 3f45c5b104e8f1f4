/*
 * Declares the six operations the client exposes: subscribe, purchase, cancel, void of the last
 * transaction, refund and status lookup. Each takes one parameter object and returns its own
 * result type.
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

/**
 * Implemented both by the SOAP client and by the delegating service, so one can stand in for the
 * other behind callers.
 */
public interface MyPOSApi {

    SubscribeResult subscribe(@NotNull SubscribeParams params);

    PurchaseResult purchase(@NotNull PurchaseParams params);

    CancelResult cancel(@NotNull CancelParams params);

    LastTxnVoidResult lastTxnVoid(@NotNull LastTxnVoidParams params);

    RefundResult refund(@NotNull RefundParams params);

    GetTxnStatusResult getTxnStatus(@NotNull GetTxnStatusParams params);

}
