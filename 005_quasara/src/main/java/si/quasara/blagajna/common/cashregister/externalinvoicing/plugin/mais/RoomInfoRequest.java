/*
 * Holds the fields of a ROOMINFO transaction message, which JAXB marshals straight from the
 * annotated fields under the element names terminal_nr, identifier, rfid and room_number.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.mais;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "transaction")
@XmlAccessorType(XmlAccessType.FIELD)
public class RoomInfoRequest extends FidelityRequest {

	/**
	 * As a primitive int, terminal_nr is always written, as 0 if it was never set. The String
	 * elements below are left out of the XML while they are null.
	 */
	@XmlElement(name = "terminal_nr")
	private int terminalNumber;

	@XmlElement(name = "identifier")
	private String guestId;

	@XmlElement(name = "rfid")
	private String rfId;

	@XmlElement(name = "room_number")
	private String roomNumber;

	public RoomInfoRequest() {
		super(FidelityCommand.ROOMINFO);
	}

	public int getTerminalNumber() {
		return terminalNumber;
	}

	public void setTerminalNumber(int terminalNumber) {
		this.terminalNumber = terminalNumber;
	}

	public String getGuestId() {
		return guestId;
	}

	public void setGuestId(String guestId) {
		this.guestId = guestId;
	}

	public String getRfId() {
		return rfId;
	}

	public void setRfId(String rfId) {
		this.rfId = rfId;
	}

	public String getRoomNumber() {
		return roomNumber;
	}

	public void setRoomNumber(String roomNumber) {
		this.roomNumber = roomNumber;
	}
}
