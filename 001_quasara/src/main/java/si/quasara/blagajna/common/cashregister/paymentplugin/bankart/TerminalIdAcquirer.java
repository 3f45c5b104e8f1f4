/*
 * Asks a payment terminal at a given IP address for its terminal ID and passes the answer to the
 * subclass. acquire builds a PaymentTerminal record and a BankartTerminal for the IP, then sends a
 * GetTerminalIdMessage through BankartTaskExecutor. On success it passes the TID from the response
 * to onIdReceived. An error or cancellation from the terminal is raised as a UserException
 * carrying the terminal's text, and hold messages are ignored.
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
import si.quasara.blagajna.common.workstation.data.SlipPrintOption;
import si.quasara.common.UserException;

public abstract class TerminalIdAcquirer {

    private static final Logger LOG = Logger.getLogger(TerminalIdAcquirer.class);

    private String ip;

    public TerminalIdAcquirer(String ip) {
        this.ip = ip;
    }

    /**
     * Synchronized on this acquirer, so concurrent acquire calls on one instance send their
     * requests one at a time.
     */
    public synchronized void acquire(String paymentTerminalName, SlipPrintOption printOption)
        throws ProtocolException, LrcException, TerminalNotRespondingException, TerminalTimeOutException {

        // The record is built only for this request and is not stored here. Only the name, print
        // option, type and IP are set, and the empty strings leave the other fields blank.
        PaymentTerminal paymentTerminal = new PaymentTerminal("", paymentTerminalName, printOption, PaymentTerminalType.BANKART, "", ip);
        BankartTerminal terminal = new BankartTerminal(paymentTerminal, LOG);
        GetTerminalIdMessage message = new GetTerminalIdMessage();
        BankartTaskExecutor.getInstance().executeSimpleMessageTask(message, terminal, new MessagesHandler() {

            @Override
            public void onHold(HoldMessage holdMessage) {
            }

            @Override
            public void onError(ErrorMessage errorMessage) {
                // The UserException is thrown from inside the handler, so it travels through
                // whatever code calls the handler, not from acquire itself.
                throw new UserException(errorMessage.getMessage());
            }

            @Override
            public void onCancelled(String message) {
                throw new UserException(message);
            }

            @Override
            public void onSuccess(RequestTransactionResponse response) {
                onIdReceived(response.getTID());
            }
        });
    }

    /**
     * Receives the TID from the terminal's success response, on the thread that calls the message
     * handler.
     */
    public abstract void onIdReceived(String terminalId);

}
