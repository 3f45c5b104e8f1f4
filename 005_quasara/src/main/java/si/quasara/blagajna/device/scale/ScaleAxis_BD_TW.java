/*
 * Reads a weight scale that replies to the "SI" command with an amount and a unit. Communication
 * is inherited from ScaleKern_GAB_N; only the command and the reply parsing differ here.
 */
package si.quasara.blagajna.device.scale;

import java.math.BigDecimal;

import org.apache.log4j.Logger;

/**
 * Weight scale reader za tehtnice na COM portu, tip AXIS BD TW.
 *
 */
public class ScaleAxis_BD_TW extends ScaleKern_GAB_N {

    /** Logger. */
    private static final Logger LOG = Logger.getLogger(ScaleAxis_BD_TW.class);

    private static final String CMD_READ_WEIGHT = "SI";

    @Override
    protected String getReadCommand() {
        return CMD_READ_WEIGHT;
    }

    @Override
    protected Result createResult(final String response) {

        if (response == null) {
            return null;
        }

        // A reply with leading spaces yields an empty first token and is rejected by the count
        // check. Trailing spaces are dropped by split.
        String[] tokens = response.split("[ ]+");

        if (tokens.length != 2) {
            return null;
        }

        try {
            String amount = tokens[0];
            String unit = tokens[1];

            if ("g".equals(unit)) {
                // Whole grams only. "12.5 g" throws NumberFormatException, which is caught below
                // and yields null.
                return new Result(Integer.valueOf(amount));
            } else if ("kg".equals(unit)) {
                // Kilograms are scaled by 1000 and the fraction truncated, e.g. "1.2345 kg" gives
                // 1234 and "0.0005 kg" gives 0.
                return new Result(new BigDecimal(amount).multiply(new BigDecimal(1000)).intValue());
            } else {
                LOG.warn("Could not parse response from weight scale: " + response);
                return null;
            }
        } catch (Exception e) {
            LOG.warn("Could not parse response from weight scale: " + response, e);
            return null;
        }
    }
}
