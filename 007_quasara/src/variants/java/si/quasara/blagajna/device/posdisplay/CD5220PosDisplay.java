/*
 * Partner-protocol pole display that sends text through a PrintWriter using the default charset.
 * It first reduces the text with StringUtils.removeCarons, then replaces specific letters and the
 * euro sign with codes from a fixed table.
 */
package si.quasara.blagajna.device.posdisplay;

import java.io.OutputStream;
import java.io.PrintWriter;

import si.quasara.common.data.ComPortParameters;
import si.quasara.common.util.StringUtils;

public class CD5220PosDisplay extends PartnerPosDisplay {

    public CD5220PosDisplay(ComPortParameters comPortParameters) {
        super(comPortParameters);
    }

    @Override
    public String formatText(String text) {
        text = StringUtils.removeCarons(text);
        StringBuilder sbuf = new StringBuilder();
        for (int i=0; i<text.length(); i++) {
            char ch = text.charAt(i);
            String str = substituteChar(ch);
            if (str == null) {
                sbuf.append(ch);
            } else {
                sbuf.append(str);
            }
        }
        return sbuf.toString();
    }

    protected PrintWriter getPrintWriter(OutputStream outputStream) {
        // PrintWriter(OutputStream) encodes with the platform default charset.
        return new PrintWriter(outputStream);
    }

    private String substituteChar(char ch) {
        switch (ch) {
            case 'Č':
            case 'č':
                return "\237";
            case 'Š':
            case 'š':
                return "\346";
            case 'Ž':
            case 'ž':
                return "\247";
            case 'Ä':
                return "[";
            case 'Ö':
                return "\\";
            case 'Ü':
                return "]";
            case 'ä':
                return "{";
            case 'ö':
                return "|";
            case 'ü':
                return "}";
            case 'ẞ':
                return "@";
            case 'ß':
                return "~";
            case '€':
                return "E";
            default:
                return null;
        }
    }
}
