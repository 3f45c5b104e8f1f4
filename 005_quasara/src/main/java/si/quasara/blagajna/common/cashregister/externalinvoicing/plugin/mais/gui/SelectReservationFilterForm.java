package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.mais.gui;

import java.util.ArrayList;
import java.util.Collection;

import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.gui.RoomNumberFilterForm;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.mais.FidelityApi;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.mais.Guest;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.mais.GuestListResponse;

/**
 * Asks Fidelity for the guests staying in the room typed in.
 */
public class SelectReservationFilterForm extends RoomNumberFilterForm<Guest> {

    @Override
    protected Collection<Guest> findByRoomNumber(String roomNumber) {
        GuestListResponse response = new FidelityApi().getRoomInfo(roomNumber);
        // Fidelity leaves the guest elements out when the room is empty.
        return response.getGuests() == null ? new ArrayList<Guest>() : response.getGuests();
    }
}
