/*
 * Base for the Android service actions, holding the helpers that turn an incoming XML Source into
 * text and read an attribute map from its first line. The expected order is getData, then
 * getRootElement on a StringReader over that text, then parseAttributes on the result. The reader
 * is left at the start of the second line, ready for skipLines or further reading. Subclasses do
 * their work in execute, and checkUserClockedIn reports a failed clock-in check by adding an error
 * entry to the map it is given.
 */
package si.quasara.android.actions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.user.WorkLogUtils;
import si.quasara.blagajna.user.data.User;

public abstract class AndroidServiceAction {

    public static final Charset CHARSET = Charset.forName("UTF-8");

    /**
     * Stops right after the newline that completes numLines lines, leaving the reader at the start
     * of the next line; if the input ends first, it simply reads to the end.
     */
    protected void skipLines(Reader reader, int numLines) throws IOException {
        int ch;
        int lineCount = 0;
        while ((ch = reader.read()) != -1) {
            if ((char)ch == '\n') {
                lineCount += 1;
            }
            if (lineCount == numLines) break;
        }
    }

    protected String getData(Source request) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            Result streamResult = new StreamResult(baos);
            // An identity transform copies the request unchanged into the byte stream, which is
            // then decoded as UTF-8; the XML declaration it writes is removed later by
            // getRootElement.
            TransformerFactory.newInstance().newTransformer().transform(request, streamResult);
            return new String(baos.toByteArray(), CHARSET);
        } catch (TransformerException e) {
            throw new RuntimeException("Cannot read data from request", e);
        }
    }

    protected static Integer getInteger(String str) {
        // Empty text and "null" in any letter case map to null; anything else must be a valid int,
        // or parseInt throws NumberFormatException.
        return (str.isEmpty() || str.equalsIgnoreCase("null")? null : Integer.parseInt(str));
    }

    protected static BigDecimal getBigDecimal(String str) {
        // Only empty text maps to null; any other input goes straight to the BigDecimal
        // constructor, which throws NumberFormatException on non-numeric text.
        return (str.isEmpty()? null : new BigDecimal(str));
    }

    /**
     * Example: <csv item="red_wine" note="a&amp;b"> gives item -> "red wine" and note -> "a&b".
     * Pairs are split on spaces, so a value writes its spaces as underscores and its line breaks
     * as $NEWLINE$. Each pair is split only at its first '=', and the first and last characters of
     * the value, the quotes, are dropped. A token without '=' makes keyValue[1] throw, and a
     * repeated key keeps its last value.
     */
    protected Map<String, String> parseAttributes(String rootElement) {
        Map<String, String> attributes = new HashMap<String, String>();
        if (hasAttributes(rootElement)) {
            // strip the leading "<csv " and the closing ">"
            int beginIndex = 5;
            int endIndex = rootElement.length() - 1;
            String attString = rootElement.substring(beginIndex, endIndex);
            String[] attPairs = attString.split(" ");
            for (String pair : attPairs) {
                String[] keyValue = pair.split("=", 2);
                String value = keyValue[1].substring(1, keyValue[1].length() - 1);
                value = value.replaceAll("_", " ").replaceAll("&amp;", "&").replace("$NEWLINE$", "\n");
                attributes.put(keyValue[0], value);
            }
        }
        return attributes;
    }

    protected boolean hasAttributes(String rootElement) {
        // Only the exact text <csv> counts as having no attributes; any other root is parsed as if
        // it began with "<csv ".
        return !rootElement.equals("<csv>");
    }

    /**
     * Reads up to the first newline, which is consumed but not kept, then strips the XML
     * declaration, the SOAP envelope namespace and carriage returns, so "<?xml ...?><csv a="1">\r"
     * becomes "<csv a="1">".
     */
    protected String getRootElement(StringReader reader) throws IOException {
        StringBuilder sb = new StringBuilder();
        int ch;
        while ((ch = reader.read()) != -1) {
            if ((char)ch == '\n') break;
            sb.append((char)ch);
        }
        return sb.toString().
                replace("<?xml version=\"1.0\" encoding=\"UTF-8\"?>", "").
                replace(" xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"", "").
                replace("\r", "");
    }

    public abstract void execute() throws IOException;

    protected boolean checkUserClockedIn(Session session, User user, Map<String, String> attributes) {
        boolean loggedIn = WorkLogUtils.checkUserClockedIn(session, user);
        if (!loggedIn) {
            // The message goes into the given map under "error", and the false result tells the
            // caller to stop.
            attributes.put("error", I18n.i18n("CashRegisterForm.ClockInIsRequiredBeforeSale",
                    "Clock in is required before sale."));
        }
        return loggedIn;
    }
}
