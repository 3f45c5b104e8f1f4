/*
 * Partner-protocol pole display that changes only the output writer and the text formatting of its
 * base. Characters go out encoded in cp1250, and text is sent unchanged.
 */
package si.quasara.blagajna.device.posdisplay;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

import si.quasara.common.data.ComPortParameters;

public class CD7220PosDisplay extends PartnerPosDisplay {

    private static final String CHARSET = "cp1250"; 

    public CD7220PosDisplay(ComPortParameters comPortParameters) {
        super(comPortParameters);
    }

    /**
     * Called from the PartnerPosDisplay constructor. There, an unsupported charset becomes a
     * RuntimeException, which that constructor catches, closes the port for, and wraps again.
     */
    protected PrintWriter getPrintWriter(OutputStream outputStream) {
        try {
            return new PrintWriter(new BufferedWriter(new OutputStreamWriter(outputStream, CHARSET)));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    protected String formatText(String text) {
        return text;
    }
}
