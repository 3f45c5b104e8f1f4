/*
 * Carries the guests and status parsed from a GetGuests reply; isSuccess holds only when the
 * status is exactly "OK", so a null status counts as failure.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.unikum.service;

import java.util.List;

public class GuestResponse {

    private static final String STATUS_OK = "OK";

    private final String status;
    private final List<Guest> guests;


    GuestResponse(List<Guest> guests, String status) {
        this.status = status;
        this.guests = guests;
    }

    public boolean isSuccess() {
        return STATUS_OK.equals(status);
    }

    public String getStatus() {
        return status;
    }

    public List<Guest> getGuests() {
        return guests;
    }


}
