package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.unikum.service;

/**
 * A guest of a GetGuests response, as GuestHandler reads it.
 */
public class Guest {

    private String registrationCode;
    private String roomNumber;
    private String guestName;

    public String getRegistrationCode() {
        return registrationCode;
    }

    public void setRegistrationCode(String registrationCode) {
        this.registrationCode = registrationCode;
    }

    public String getRoomNumber() {
        return roomNumber;
    }

    public void setRoomNumber(String roomNumber) {
        this.roomNumber = roomNumber;
    }

    public String getGuestName() {
        return guestName;
    }

    public void setGuestName(String guestName) {
        this.guestName = guestName;
    }

    /**
     * True while none of the guest's elements has been read.
     */
    public boolean isEmpty() {
        return registrationCode == null && roomNumber == null && guestName == null;
    }
}
