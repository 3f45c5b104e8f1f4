/*
 * Writes the room transfer plugin's guest list for one room as CSV, one record per guest.
 */
package si.quasara.android.actions.roomtransfer;

import com.csvreader.CsvWriter;

import java.io.IOException;

import si.quasara.android.actions.WriteAction;
import si.quasara.blagajna.common.cashregister.externalinvoicing.ExternalInvoicingPluginFactory;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.Guest;
import si.quasara.common.UserException;

public class WriteRoomDataAction extends WriteAction {
    private String roomNumber;

    public WriteRoomDataAction(CsvWriter csv, String roomNumber) {
        super(csv);
        this.roomNumber = roomNumber;
    }

    /**
     * Записывает в ответ по одной записи CSV для каждого гостя в комнате
     */
    @Override
    public void execute() throws IOException {
        try {
            for (Guest guest : ExternalInvoicingPluginFactory.getRoomTransferPlugin().listGuests(roomNumber)) {
                // The six columns are full name, first name, last name, reservation number, room
                // number and company name, in that order.
                csv.write(guest.getFullName());
                csv.write(guest.getFirstName());
                csv.write(guest.getLastName());
                csv.write(guest.getReservationNumber());
                csv.write(guest.getRoomNumber());
                csv.write(guest.getCompanyName());
                csv.endRecord();
            }
        } catch(Exception e) {
            // Any failure, including an IOException from the writer, becomes a UserException that
            // carries only the message. Records written before the failure stay in the writer.
            throw new UserException(e.getMessage());
        }
    }
}
