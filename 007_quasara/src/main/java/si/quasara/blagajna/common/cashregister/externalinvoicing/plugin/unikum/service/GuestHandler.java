package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.unikum.service;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that collects the status and the guests from a GetGuests response. Each field takes
 * the text from the first characters() call after its start tag, and then that flag is cleared.
 */
public class GuestHandler extends DefaultHandler {

    private boolean isStatus = false;
    private boolean isRegistrationCode = false;
    private boolean isRoomNumber = false;
    private boolean isGuestName = false;

    private String status;
    private List<Guest> guests = new ArrayList<Guest>();
    private Guest currentGuest = new Guest();

    public String getStatus() {
        return status;
    }

    public List<Guest> getGuests() {
        return guests;
    }

    @Override
    public void startElement(String uri, String localName,
                             String qName, Attributes attributes) throws SAXException {
        if (qName.equalsIgnoreCase("Status")) {
            isStatus = true;
        } else if (qName.equalsIgnoreCase("RegistrationCode")) {
            isRegistrationCode = true;
        } else if (qName.equalsIgnoreCase("RoomNr")) {
            isRoomNumber = true;
        } else if (qName.equalsIgnoreCase("GuestName")) {
            isGuestName = true;
        }
    }

    @Override
    public void endElement(String uri, String localName,
                           String qName) throws SAXException {
        // A guest is stored when its element closes. Empty guests are dropped, and a fresh Guest
        // is started either way. The match is on the prefixed name "NS2:TGuestShort", ignoring
        // case.
        if (qName.equalsIgnoreCase("NS2:TGuestShort")) {
            if (!currentGuest.isEmpty()) {
                guests.add(currentGuest);
            }
            currentGuest = new Guest();
        }
    }

    @Override
    public void characters(char ch[], int start, int length) throws SAXException {
        // Clearing the flag after the first text keeps the whitespace between later tags from
        // overwriting the value.
        if (isStatus) {
            status = new String(ch, start, length);
            isStatus = false;
        } else if (isRegistrationCode) {
            currentGuest.setRegistrationCode(new String(ch, start, length));
            isRegistrationCode = false;
        } else if (isRoomNumber) {
            currentGuest.setRoomNumber(new String(ch, start, length));
            isRoomNumber = false;
        } else if (isGuestName) {
            currentGuest.setGuestName(new String(ch, start, length));
            isGuestName = false;
        }
    }

}
