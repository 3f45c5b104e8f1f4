/*
 * Base for JAXB-bound packets. It stores the transaction counter and command as the
 * transaction_counter and command elements and exposes them read-only through FidelityPacket.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.mais;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public abstract class FidelityPacketImpl implements FidelityPacket {
    @XmlElement(name = "transaction_counter")
    private int transactionCounter;
    @XmlElement(name = "command")
    private FidelityCommand command;

    /**
     * JAXB uses this constructor when unmarshalling, and then fills both fields from the XML.
     */
    public FidelityPacketImpl() {

    }

    public FidelityPacketImpl(int transactionCounter, FidelityCommand command) {
        this.transactionCounter = transactionCounter;
        this.command = command;
    }

    @Override
    public int getTransactionCounter() {
        return transactionCounter;
    }

    @Override
    public FidelityCommand getCommand() {
        return command;
    }

}
