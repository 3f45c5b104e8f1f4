/*
 * Wraps the remote IePos service, looked up through EposServiceProvider, for a single transaction
 * id. Each call passes javax.xml.ws.Holder out-parameters and reads the token, status or cancel
 * code back from them. Any result other than NO_ERROR becomes an EposTransactionException. The
 * initiated flag enforces call order: initiateTransaction runs at most once, and checkStatus or
 * cancelTransaction run only after it, or on a facade built around an existing id.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.epos;

import java.util.UUID;

import javax.xml.ws.Holder;

import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.epos.monetaservis.FunctionResult;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.epos.monetaservis.IePos;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.epos.monetaservis.StatusObject;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.epos.monetaservis.TransStatus;
import si.quasara.blagajna.common.data.Money;

public class EposTransactionFacade {
	private boolean initiated;
	private String transactionId;

	/**
	 * Reattaches to a transaction that is already running, so it counts as initiated: status
	 * checks and cancels work at once, and initiateTransaction throws.
	 */
	public EposTransactionFacade(String transactionId) {
		this.transactionId = transactionId;
		initiated = true;
	}

	public static final boolean TRANSACTION_DELAY_SALE = false;
	public static final int TRANSACTION_DELAY_SALE_SECONDS = 5;

	/**
	 * initiated stays false here, so initiateTransaction must be called before checkStatus or
	 * cancelTransaction.
	 */
	public EposTransactionFacade() { // new transactionId will be assigned
		this.transactionId = UUID.randomUUID().toString();
	}

	public String getTransactionId() {
		return transactionId;
	}

	public TransactionToken initiateTransaction (Money transactionAmount) throws EposTransactionException {
		if (initiated) {
			throw new IllegalStateException("initiateTransaction was called already");
		}
		// The flag is set before the remote call, so even a failed call leaves the facade
		// initiated and a retry on it throws IllegalStateException.
		initiated = true;
		Holder<String> tokenHolder = new Holder<String>();
		Holder<String> exceptionMsgHolder = new Holder<String>();
		Holder<FunctionResult> resultHolder = new Holder<FunctionResult>();

		// The same transactionId is passed as two separate arguments. The delay-sale settings come
		// from the constants above.
		getIePos().initiateTransaction(transactionAmount.getAmount(), transactionId, transactionId, TRANSACTION_DELAY_SALE, TRANSACTION_DELAY_SALE_SECONDS, tokenHolder, exceptionMsgHolder, resultHolder);
		throwExceptionIfError(exceptionMsgHolder, resultHolder);
		return new TransactionToken(tokenHolder.value);
	}

	public StatusObject checkStatus() throws EposTransactionException {
		checkInitiated();
		Holder<StatusObject> returnStatusHolder = new Holder<StatusObject>();
		Holder<String> exceptionMsgHolder = new Holder<String>();
		Holder<FunctionResult> resultHolder = new Holder<FunctionResult>();
		getIePos().statusCheck(transactionId, returnStatusHolder, exceptionMsgHolder, resultHolder);
		throwExceptionIfError(exceptionMsgHolder, resultHolder);
		return returnStatusHolder.value;
	}

	public TransStatus cancelTransaction() throws EposTransactionException {
		checkInitiated();
		Holder<Integer> returnStatusHolder = new Holder<Integer>();
		Holder<String> exceptionMsgHolder = new Holder<String>();
		Holder<FunctionResult> resultHolder = new Holder<FunctionResult>();

		getIePos().cancelTransaction(transactionId, returnStatusHolder, exceptionMsgHolder, resultHolder);
		throwExceptionIfError(exceptionMsgHolder, resultHolder);

		// The service returns an index into TransStatus.values(), so 0 maps to the first constant;
		// an index outside that range throws ArrayIndexOutOfBoundsException.
		return TransStatus.values()[returnStatusHolder.value];
	}

	private void checkInitiated() {
		if (!initiated) {
			throw new IllegalStateException("initiateTransaction has not been called yet");
		}
	}

	private void throwExceptionIfError(Holder<String> exceptionMsgHolder, Holder<FunctionResult> resultHolder) throws EposTransactionException {
		// The error message is read only when the result signals an error, and both travel in the
		// exception.
		if (resultHolder.value != FunctionResult.NO_ERROR) {
			throw new EposTransactionException(resultHolder.value, exceptionMsgHolder.value);
		}
	}

	/**
	 * Fetched from the provider on every call rather than kept in a field.
	 */
	private IePos getIePos() {
		return EposServiceProvider.getInstance().getIePos();
	}

	public boolean isInitiated() {
		return initiated;
	}
}
