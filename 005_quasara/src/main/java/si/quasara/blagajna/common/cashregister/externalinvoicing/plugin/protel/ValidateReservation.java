/*
 * Asks Protel whether a reservation number still matches exactly one reservation. The request
 * function body is a single ResNo element. isValid sends the request and keeps the parsed list,
 * and getReservation relies on that list to return the one match or fail.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.protel;

import java.util.List;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.UserException;

public class ValidateReservation extends ReservationRequest {

    private Integer resNo;
    private List<ProtelReservation> reservations;

    public ValidateReservation(Integer resNo) {
        this.resNo = resNo;
    }

    @Override
    String getFunctionName() {
        return "ValidateReservation";
    }

    @Override
    String getFunctionXml() {
        return createElement("ResNo", resNo);
    }

    @Override
    void performBeforeSend() {
    }

    /**
     * Every call sends a fresh request and replaces the kept list. Zero matches or two and more
     * matches both count as invalid.
     */
    public boolean isValid() {
        reservations = parseResponse(send());

        return reservations.size() == 1;
    }

    /**
     * Sends its own request through isValid, so the returned reservation reflects the server state
     * at this call. If that check fails, the UserException names resNo.
     */
    public ProtelReservation getReservation() {
        if (isValid()) {
            return reservations.get(0);
        }
        throw new UserException(I18n.i18n("ProtelRequest.ValidateReservation.ReservationIsNotValidAnyMore",
                        "Reservation {0} is not valid any more",
                        new Object[]{resNo}));
    }

}
