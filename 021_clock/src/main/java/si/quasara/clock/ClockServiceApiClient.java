/*
 * Declares the operations on the Clock service: listing charge templates, finding bookings by
 * text, reading a booking's folio and posting charges to a folio. Each reports failure as
 * ClockServiceApiException.
 */
package si.quasara.clock;

import java.util.List;

import si.quasara.clock.service.dto.Booking;
import si.quasara.clock.service.dto.ChargeList;
import si.quasara.clock.service.dto.ChargeTemplate;
import si.quasara.clock.service.dto.Folio;

public interface ClockServiceApiClient {
	public List<ChargeTemplate> getChargeTemplates()
			throws ClockServiceApiException;

	public List<Booking> findBooking(String searchText)
			throws ClockServiceApiException;

	public Folio getFolio(Long bookingId) throws ClockServiceApiException;

	public void addCharges(Long folioId, ChargeList chargeList)
			throws ClockServiceApiException;
}
