/*
 * SAX handler that collects the text of the ResultCode and ResultText elements of a response;
 * after parsing, the getters return that text. Element names are matched case-insensitively on the
 * qualified name. A value stays null when its element is absent or empty, because characters is
 * never called for it.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.unikum.service;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import si.quasara.common.util.StringUtils;

/**
 * SAX handler that reads the result code and text of an AddAdditionalService response.
 */
public class AddAdditionalServiceHandler extends DefaultHandler {

    private boolean isResultCode = false;
    private boolean isResultText = false;

    private String resultCode;
    private String resultText;

    public String getResultCode() {
        return resultCode;
    }

    public String getResultText() {
        return resultText;
    }

    @Override
    public void startElement(String uri, String localName,
                             String qName, Attributes attributes) throws SAXException {
        if (qName.equalsIgnoreCase("ResultCode")) {
            isResultCode = true;
            // Cleared at each start tag, so a repeated element replaces the earlier value instead
            // of appending to it.
            resultCode = null;
        } else if (qName.equalsIgnoreCase("ResultText")) {
            isResultText = true;
            resultText = null;
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (qName.equalsIgnoreCase("ResultCode")) {
            isResultCode = false;
        } else if (qName.equalsIgnoreCase("ResultText")) {
            isResultText = false;
        }
    }

    @Override
    public void characters(char ch[], int start, int length) throws SAXException {
        if (isResultCode) {
            // The parser may split one text node over several characters calls, so the chunks are
            // appended: "OK" arriving as "O" then "K" ends as "OK". emptyIfNull keeps the first
            // chunk from being prefixed with "null".
            resultCode = StringUtils.emptyIfNull(resultCode) + new String(ch, start, length);
        } else if (isResultText) {
            resultText = StringUtils.emptyIfNull(resultText) + new String(ch, start, length);
        }
    }
}
