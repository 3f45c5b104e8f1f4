/*
 * JAXB mapping of a guest-list reply whose root element is transaction, carrying the terminal
 * number and the repeated guest entries alongside the fields inherited from FidelityPacketImpl.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.mais;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "transaction")
@XmlAccessorType(XmlAccessType.FIELD)
public class GuestListResponse extends FidelityPacketImpl {

    @XmlElement(name = "terminal_nr")
    private int terminalNumber;

    /**
     * Each guest element becomes one list entry; the list stays null when the reply contains no
     * guest element.
     */
    @XmlElement(name = "guest")
    private List<Guest> guests = null;

    public int getTerminalNumber() {
        return terminalNumber;
    }

    public void setTerminalNumber(int terminalNumber) {
        this.terminalNumber = terminalNumber;
    }

    public List<Guest> getGuests() {
        return guests;
    }

    public void setGuests(List<Guest> guests) {
        this.guests = guests;
    }
}
