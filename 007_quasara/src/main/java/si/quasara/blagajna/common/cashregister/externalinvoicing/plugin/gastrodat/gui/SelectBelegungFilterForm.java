/*
 * Supplies the room-number filter with the Belegung records that BelegungsManager finds for the
 * typed room number. A read failure is turned into a UserException whose message carries the
 * IOException's text, with the exception itself passed along.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.gastrodat.gui;

import java.io.IOException;
import java.util.Collection;

import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.gastrodat.Belegung;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.gastrodat.BelegungsManager;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.gui.RoomNumberFilterForm;
import si.quasara.common.UserException;

/**
 * Finds the Gastrodat room occupancies (Belegungen) of the room typed in.
 */
public class SelectBelegungFilterForm extends RoomNumberFilterForm<Belegung> {

    @Override
    protected Collection<Belegung> findByRoomNumber(String roomNumber) {
        try {
            return BelegungsManager.findBelegungs(roomNumber);
        } catch (IOException e) {
            throw new UserException(e, "Gastrodat files could not be read - " + e.getMessage());
        }
    }
}
