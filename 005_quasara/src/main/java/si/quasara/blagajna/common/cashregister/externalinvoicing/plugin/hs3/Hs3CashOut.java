/*
 * Holds one reservation row: a reservation number, a room identifier and a guest name. It is
 * parsed from a quoted, semicolon-separated line and written back in the same three-field form by
 * toHs3String.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.hs3;

import java.util.ArrayList;
import java.util.List;

public class Hs3CashOut extends Hs3Row {
    
    private String reservationNumber;
    private String roomIdentifier;
    private String guestName;

    private static final int NUMBER_OF_FIELDS = 3;

    /**
     * A line whose guest field is empty, such as "9000";"101";"", passes validation, but split
     * drops the trailing empty value and leaves two, so the guest name falls back to an empty
     * string.
     */
    public Hs3CashOut(String hs3Line) {
        String values[] = validateAndParse(hs3Line);
        this.reservationNumber = values[0];
        this.roomIdentifier = values[1];
        this.guestName = values.length > 2 ? values[2] : "";
    }

    public String getReservationNumber() {
        return reservationNumber;
    }

    public String getRoomIdentifier() {
        return roomIdentifier;
    }

    public String getGuestName() {
        return guestName;
    }
    
    @Override
    List<String> getValues() {
        List<String> values = new ArrayList<String>();
        values.add(reservationNumber);
        values.add(roomIdentifier);
        values.add(guestName);
        return values;
    }

    @Override
    protected int getNumberOfFields() {
        return NUMBER_OF_FIELDS;
    }

    public static void main(String[] args) {
        Hs3CashOut line = new Hs3CashOut("”9000-123”;”101”;”Jane;ta/Doe”");
        line.toHs3String();
    }
}
