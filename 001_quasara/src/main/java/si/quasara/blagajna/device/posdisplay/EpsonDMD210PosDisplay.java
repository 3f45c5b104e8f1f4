/*
 * Adapts the partner display driver to a display that uses cp858 text. On init it selects a
 * character table on the device, and the writer encodes text with cp858 to match. Rows are
 * positioned with this device's own three-byte sequence, nothing is written after the text, and
 * carons are removed before output.
 */
package si.quasara.blagajna.device.posdisplay;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

import si.quasara.common.data.ComPortParameters;
import si.quasara.common.util.StringUtils;

public class EpsonDMD210PosDisplay extends PartnerPosDisplay {

    private static final String CHARSET = "cp858";

    /**
     *
     * @param comPortParameters
     */
    public EpsonDMD210PosDisplay(ComPortParameters comPortParameters) {
        super(comPortParameters);
    }

    @Override
    protected void initPosDisplay() {
        // The device table must match CHARSET, so that the bytes produced by the writer show as
        // the same characters.
        write(0x1b, 0x74, 0x13); // "cp858"
    }

    /**
     * 
     * @param row
     */
    @Override
    protected void writeStartLine(int row) {
        // Row 0 gets one value in the middle byte, and any other row gets the other.
        write(0x0B, row==0 ? 0x0D : 0x0A, 0x18);
    }

    /**
     * Left empty so that, unlike the base class, no carriage return byte follows the text.
     */
    @Override
    protected void writeEndLine() {
    }

    /**
     * 
     * @param outputStream
     * @return
     */
    @Override
    protected PrintWriter getPrintWriter(OutputStream outputStream) {
        try {
            return new PrintWriter(new BufferedWriter(new OutputStreamWriter(outputStream, CHARSET)));
        } catch (UnsupportedEncodingException ex) {
            // Wrapped as unchecked. The PartnerPosDisplay constructor catches it, closes the port
            // and rethrows.
            throw new RuntimeException(ex);
        }
    }

    /**
     *
     * @param text
     * @return
     */
    @Override
    protected String formatText(String text) {
        return StringUtils.removeCarons(text);
    }
}
