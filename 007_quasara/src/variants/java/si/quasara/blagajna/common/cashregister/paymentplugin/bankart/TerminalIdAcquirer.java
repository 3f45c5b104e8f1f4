/*
 * Asks a Bankart terminal at a given IP address for its terminal ID and hands the answer to a
 * subclass through onIdReceived. acquire builds a terminal description with only the IP filled in
 * and sends a GetTerminalIdMessage through BankartTaskExecutor. Its handler passes the TID on when
 * the request succeeds, raises a UserException carrying the terminal's message on an error or
 * cancellation, and ignores a hold message.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.bankart;

import org.apache.log4j.Logger;

import si.quasara.bankart.communication.LrcException;
import si.quasara.bankart.communication.MessagesHandler;
import si.quasara.bankart.communication.ProtocolException;
import si.quasara.bankart.communication.TerminalNotRespondingException;
import si.quasara.bankart.communication.TerminalTimeOutException;
import si.quasara.bankart.protocol.ErrorMessage;
import si.quasara.bankart.protocol.GetTerminalIdMessage;
import si.quasara.bankart.protocol.HoldMessage;
import si.quasara.bankart.protocol.RequestTransactionResponse;
import si.quasara.blagajna.common.workstation.data.PaymentTerminal;
import si.quasara.blagajna.common.workstation.data.PaymentTerminalType;
import si.quasara.common.UserException;

public abstract class TerminalIdAcquirer {
	private static final Logger LOG = Logger.getLogger(TerminalIdAcquirer.class);

	private String ip;

	public TerminalIdAcquirer(String ip) {
		this.ip = ip;
	}

	/**
	 * Synchronized, so one instance sends at most one ID request at a time.
	 */
	public synchronized void acquire() throws ProtocolException, LrcException, TerminalNotRespondingException, TerminalTimeOutException {
		// Every PaymentTerminal field except the IP is an empty string; the address is the only
		// value this object supplies.
		BankartTerminal terminal = new BankartTerminal(new PaymentTerminal("", "", PaymentTerminalType.BANKART, "", ip), LOG);
		GetTerminalIdMessage message = new GetTerminalIdMessage();
		BankartTaskExecutor.getInstance().executeSimpleMessageTask(message, terminal, new MessagesHandler() {
			@Override
			public void onError(ErrorMessage errorMessage) {
				throw new UserException(errorMessage.getMessage());
			}

			@Override
			public void onSuccess(RequestTransactionResponse response) {
				onIdReceived(response.getTID());
			}

			@Override
			public void onHold(HoldMessage holdMessage) {
				// do nothing
			}

			@Override
			public void onCancelled(String message) {
				throw new UserException(message);
			}
		});
	}

	/**
	 * Called from the success handler with the TID from the terminal's response; the subclass
	 * decides what to do with it.
	 */
	public abstract void onIdReceived(String terminalId);
}
