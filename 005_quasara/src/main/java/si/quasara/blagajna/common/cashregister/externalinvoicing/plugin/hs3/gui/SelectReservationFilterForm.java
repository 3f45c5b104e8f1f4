/*
 * Fills the shared room-number filter form with HS3 reservations: the form's abstract lookup is
 * answered by asking Hs3RowManager for the reservations of the given room.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.hs3.gui;

import java.util.Collection;

import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.gui.RoomNumberFilterForm;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.hs3.Hs3CashOut;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.hs3.Hs3RowManager;

/**
 * Finds the HS3 reservations of the room typed in.
 */
public class SelectReservationFilterForm extends RoomNumberFilterForm<Hs3CashOut> {

    @Override
    protected Collection<Hs3CashOut> findByRoomNumber(String roomNumber) {
        return Hs3RowManager.findReservations(roomNumber);
    }
}
