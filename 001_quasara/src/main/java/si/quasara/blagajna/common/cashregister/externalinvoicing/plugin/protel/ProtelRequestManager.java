package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.protel;

import java.util.List;

/**
 * Reservation look-ups sent to Protel.
 */
public class ProtelRequestManager {

	private ProtelRequestManager() {
	}

	/**
	 * The reservations currently checked in to the given room.
	 */
	public static List<ProtelReservation> findReservationByRoom(final String room) {
		ReservationRequest request = new ReservationRequest() {
			@Override
			String getFunctionName() {
				return "FindReservation";
			}

			@Override
			String getFunctionXml() {
				return createElement("Room", room);
			}

			@Override
			void performBeforeSend() {
			}
		};
		return request.parseResponse(request.send());
	}
}
