/*
 * Lists reservations for a unit and converts one into order lines.
 */
package si.quasara.blagajna.externalservices;

import java.util.List;

import si.quasara.blagajna.order.data.OrderLine;

public interface ExternalAccommodationReservationSystem {

	List<String> getCurrentReservations(String unitName);
	List<OrderLine> getReservationOrderLines(String reservation);
	
}
