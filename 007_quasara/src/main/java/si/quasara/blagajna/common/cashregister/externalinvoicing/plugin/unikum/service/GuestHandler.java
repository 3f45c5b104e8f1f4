/*
 * Turns a GetGuests SOAP response into a status string and a list of guests while the SAX parser
 * streams through it. A start tag for Status, RegistrationCode, RoomNr or GuestName raises one
 * flag and clears that value, and any end tag lowers all flags. The end of an NS2:TGuestShort
 * element closes the current guest. getStatus and getGuests are complete only after parsing ends.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.unikum.service;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import si.quasara.common.util.StringUtils;

/**
 * SAX handler that collects the status and the guests from a GetGuests response. Each field takes
 * the text of all characters() calls between its start and end tag.
 */
public class GuestHandler extends DefaultHandler {

    private boolean isStatus = false;
    private boolean isRegistrationCode = false;
    private boolean isRoomNumber = false;
    private boolean isGuestName = false;

    private String status;
    private List<Guest> guests = new ArrayList<Guest>();
    /**
     * Fields are written into this guest until its closing TGuestShort tag, which adds it and
     * replaces it with a fresh one.
     */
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
            // Reset so that a repeated Status element replaces the earlier text instead of
            // appending to it.
            status = null;
        } else if (qName.equalsIgnoreCase("RegistrationCode")) {
            isRegistrationCode = true;
            currentGuest.setRegistrationCode(null);
        } else if (qName.equalsIgnoreCase("RoomNr")) {
            isRoomNumber = true;
            currentGuest.setRoomNumber(null);
        } else if (qName.equalsIgnoreCase("GuestName")) {
            isGuestName = true;
            currentGuest.setGuestName(null);
        }
    }

    @Override
    public void endElement(String uri, String localName,
                           String qName) throws SAXException {
        isStatus = isRegistrationCode = isRoomNumber = isGuestName = false;
        // qName is matched in full, prefix included, ignoring case, so "ns2:TGuestShort" matches
        // but the same element under another prefix never closes a guest.
        if (qName.equalsIgnoreCase("NS2:TGuestShort")) {
            // A guest whose isEmpty() is true is dropped, but a new Guest is still made below, so
            // nothing carries over.
            if (!currentGuest.isEmpty()) {
                guests.add(currentGuest);
            }
            currentGuest = new Guest();
        }
    }

    @Override
    public void characters(char ch[], int start, int length) throws SAXException {
        // The flags are cleared at each end tag, so the whitespace between later tags does not
        // reach the values.
        if (isStatus) {
            // Chunks are joined: if the parser delivers "O" and then "K", status goes "" + "O" =
            // "O", then "O" + "K" = "OK".
            status = StringUtils.emptyIfNull(status) + new String(ch, start, length);
        } else if (isRegistrationCode) {
            currentGuest.setRegistrationCode(StringUtils.emptyIfNull(currentGuest.getRegistrationCode()) + new String(ch, start, length));
        } else if (isRoomNumber) {
            currentGuest.setRoomNumber(StringUtils.emptyIfNull(currentGuest.getRoomNumber()) + new String(ch, start, length));
        } else if (isGuestName) {
            currentGuest.setGuestName(StringUtils.emptyIfNull(currentGuest.getGuestName()) + new String(ch, start, length));
        }
    }

}
