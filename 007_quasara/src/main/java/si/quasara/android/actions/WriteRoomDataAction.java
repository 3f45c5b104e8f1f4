/*
 * Looks up a room by number through FidelityApi and writes one CSV record for each guest returned.
 * Each record holds name, reservation number, room, arrival and departure times, VIP flag, limit,
 * country code, meals and remark. A FidelityException is rethrown as a UserException carrying the
 * same message.
 */
package si.quasara.android.actions;

import com.csvreader.CsvWriter;

import java.io.IOException;
import java.util.List;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.mais.FidelityApi;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.mais.FidelityException;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.mais.Guest;
import si.quasara.common.UserException;
import si.quasara.common.i18n.DateFormatKey;

public class WriteRoomDataAction extends WriteAction {

    private String roomNumber;

    public WriteRoomDataAction(CsvWriter csv, String roomNumber) {
        super(csv);
        this.roomNumber = roomNumber;
    }

    @Override
    public void execute() throws IOException {
        try {
            List<Guest> guests = new FidelityApi().getRoomInfo(this.roomNumber).getGuests();
            for (Guest guest : guests) {
                this.csv.write(guest.getName());
                this.csv.write(guest.getReservationNumber());
                this.csv.write(guest.getRoomNumber());
                // Arrival and departure are formatted through I18n with the SHORT_DATETIMESECONDS
                // key, so their text follows the localised pattern rather than a fixed one.
                this.csv.write(I18n.i18n(guest.getArrival(), DateFormatKey.SHORT_DATETIMESECONDS));
                this.csv.write(I18n.i18n(guest.getDeparture(), DateFormatKey.SHORT_DATETIMESECONDS));
                this.csv.write(String.valueOf(guest.getVip()));
                this.csv.write(String.valueOf(guest.getLimit()));
                this.csv.write(guest.getCountryCode());
                this.csv.write(guest.getMeals());
                this.csv.write(guest.getRemark());
                this.csv.endRecord();
            }
        } catch (FidelityException e) {
            throw new UserException(e.getMessage());
        }
    }

}
