/*
 * Reduces an 18-character Polycom code to the four characters at indexes 8 to 11, and returns null
 * or a code of any other length unchanged.
 */
package si.quasara.blagajna.device.cardreader;

import org.apache.log4j.Logger;

import si.quasara.common.UserException;
import si.quasara.common.i18n.I18n;

/**
 * Calculates Polycom card code.
 */
public class PolycomCodeTransformation {

    private static final Logger LOG = Logger.getLogger(ReflexCodeTransformation.class);

    public String transform(String code) {

        if (code != null && code.length() == 18) {

            try {
                // With the length fixed at 18 the range is always valid, e.g. "ABCDEFGH1234IJKLMN"
                // gives "1234".
                return code.substring(8, 12);

            } catch (Exception e) {

                // invalid code!
                LOG.warn("Can not parse card. Content: " + code);
                throw new UserException(
                        I18n.i18n("PolycomCodeTransformation.CanNotParseCardContent",
                                "Can not read card. Invalid code."));
            }
        }

        return code;
    }
}
