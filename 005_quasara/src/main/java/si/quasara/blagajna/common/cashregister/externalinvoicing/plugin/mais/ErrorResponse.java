/*
 * Error reply read from a transaction root; besides the inherited counter and command, it carries
 * a terminal number and an error element.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.mais;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "transaction")
@XmlAccessorType(XmlAccessType.FIELD)
public class ErrorResponse extends FidelityPacketImpl {
    @XmlElement(name = "terminal_nr")
    private int terminalNumber;
    /**
     * Although it has no annotation, FIELD access still maps this field, to an element named
     * error.
     */
    private Error error;

    public int getTerminalNumber() {
        return terminalNumber;
    }

    public void setTerminalNumber(int terminalNumber) {
        this.terminalNumber = terminalNumber;
    }

    public Error getError() {
        return error;
    }

    public void setError(Error error) {
        this.error = error;
    }
}
