package si.quasara.bankart.terminal;

import si.quasara.bankart.LrcCalculator;

public class LrcValidator {

    /**
     * The message is STX, data, ETX and LRC; the LRC covers the data and ETX.
     */
    public boolean isLrcValid(byte[] message) {
        return message.length > 2
                && new LrcCalculator().calculate(message, 1, message.length - 1) == message[message.length - 1];
    }
}
