/*
 * A read-only view of a reservation's guest: names, room, company, stay dates, and whether charges
 * may be posted to it.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin;

import java.util.Date;

public interface Guest {

	String getFullName();

	String getFirstName();
	
	String getLastName();
	
	String getReservationNumber();

	boolean acceptCharges();
	
	String getRoomNumber();
	
	String getCompanyName();
	
	Date getArrivalDate();
	
	Date getDepartureDate();

}
