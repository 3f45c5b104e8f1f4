/*
 * Supplies the room-number filter with the reservations that
 * ProtelRequestManager.findReservationByRoom returns for the typed room number. The result is
 * returned unchanged, and any unchecked failure of the lookup reaches the caller.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.protel.gui;

import java.util.Collection;

import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.gui.RoomNumberFilterForm;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.protel.ProtelRequestManager;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.protel.ProtelReservation;

/**
 * Asks Protel for the reservations of the room typed in.
 */
public class SelectReservationFilterForm extends RoomNumberFilterForm<ProtelReservation> {

    @Override
    protected Collection<ProtelReservation> findByRoomNumber(String roomNumber) {
        return ProtelRequestManager.findReservationByRoom(roomNumber);
    }
}
