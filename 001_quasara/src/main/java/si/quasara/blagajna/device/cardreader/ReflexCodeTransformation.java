/*
 * Turns the last six hex digits of a card code into a decimal string after reversing the bit order
 * inside each byte. Null or codes shorter than six characters pass through unchanged, and a
 * non-hex character in those six raises a UserException.
 */
package si.quasara.blagajna.device.cardreader;

import java.math.BigInteger;

import org.apache.log4j.Logger;

import si.quasara.common.UserException;
import si.quasara.common.i18n.I18n;
import si.quasara.common.util.StringUtils;

/**
 * Reflex card code transformation.
 */
public class ReflexCodeTransformation {

    private static final Logger LOG = Logger.getLogger(ReflexCodeTransformation.class);

    public String transform(String code) {

        if (code == null || code.length() < 6) {
            return code;
        }

        int length = code.length();
        String ser = code.substring(length - 6, length);

        // split into pairs of hex digits
        String[] serTuple = ser.split("(?<=\\G.{2})");

        try {
            // convert each number to binary and reverse the bits
            StringBuilder sb = new StringBuilder();
            for (String tupple : serTuple) {
                String byteBits = new BigInteger(tupple, 16).toString(2);
                // Padding to 8 bits makes the reversal work on whole bytes, e.g. "01" becomes "1",
                // then "00000001", then reversed "10000000".
                byteBits = StringUtils.leftPad(byteBits, 8, '0');
                String reversedBits = new StringBuilder(byteBits).reverse().toString();
                sb.append(reversedBits);
            }

            String bits = sb.toString();

            // finally, convert to decimal
            return new BigInteger(bits, 2).toString(10);

        } catch (NumberFormatException e) {
            LOG.warn("Can not parse card. Content: " + code);
            throw new UserException(
                    I18n.i18n("ReflexCodeTransformation.CanNotParseCardContent",
                    "Can not read card. Invalid code."));
        }
    }
}
