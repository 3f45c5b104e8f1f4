package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.gui;

import java.util.Collection;

import si.quasara.blagajna.common.cashregister.externalinvoicing.RoomTransferPlugin;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.Guest;

/**
 * Lists the guests of the room typed in, as the configured room transfer plugin finds them.
 */
public class SelectReservationFilterForm extends RoomNumberFilterForm<Guest> {

    private final RoomTransferPlugin roomTransferPlugin;

    public SelectReservationFilterForm(RoomTransferPlugin roomTransferPlugin) {
        this.roomTransferPlugin = roomTransferPlugin;
    }

    @Override
    protected Collection<Guest> findByRoomNumber(String roomNumber) {
        return roomTransferPlugin.listGuests(roomNumber);
    }
}
