package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.unikum.service;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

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
        } else if (qName.equalsIgnoreCase("ResultText")) {
            isResultText = true;
        }
    }

    @Override
    public void characters(char ch[], int start, int length) throws SAXException {
        if (isResultCode) {
            resultCode = new String(ch, start, length);
            isResultCode = false;
        } else if (isResultText) {
            resultText = new String(ch, start, length);
            isResultText = false;
        }
    }
}
