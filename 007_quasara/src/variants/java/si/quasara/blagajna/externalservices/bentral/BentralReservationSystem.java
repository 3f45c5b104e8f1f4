/*
 * Adapts the Bentral client to the reservation-system interface. It lists the ids of current
 * reservations that include a named unit, and it turns one reservation into order lines. One
 * lazily created instance holds a single client built from the settings current at first use. Each
 * unit type and each service code is matched to a product in the configured catalog by code. A
 * product that cannot be found aborts the whole conversion with a UserException.
 */
package si.quasara.blagajna.externalservices.bentral;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.hibernate.Session;

import si.quasara.bentral.BentralClient;
import si.quasara.bentral.dto.Reservation;
import si.quasara.bentral.dto.ReservationListItem;
import si.quasara.bentral.dto.ReservationService;
import si.quasara.bentral.dto.Unit;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.externalservices.ExternalAccommodationReservationSystem;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.product.catalog.dao.CatalogProductDAO;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.common.UserException;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.DateUtils;

public class BentralReservationSystem implements ExternalAccommodationReservationSystem {

	private static final Logger LOG = Logger.getLogger(BentralReservationSystem.class);
	private static final SimpleDateFormat DATE_FORMAT = I18n.getDateFormat(DateFormatKey.SHORT_DATE);
	/**
	 * Quantity unit for which a service is billed per person and night rather than once.
	 */
	private static final String PERSON_NIGHT_QUANTITY_UNIT = "person_night";
	
	private final BentralClient client;
	
	private BentralReservationSystem() {
		this.client = BentralServiceProvider.getClient();
	}
	
	private static class InstanceHolder {
		public static final BentralReservationSystem instance = new BentralReservationSystem();
	}
	
	public static BentralReservationSystem getInstance() {
		return InstanceHolder.instance;
	}
	
	@Override
	public List<String> getCurrentReservations(String unitName) {
		// The TreeMap orders ids by arrival date, earliest first. Two reservations arriving on the
		// same date share a key, so only the one seen later is kept.
		SortedMap<Date, String> reservations = new TreeMap<Date, String>();
		ReservationListItem[] currentReservations = this.client.getCurrentReservations();
		for (ReservationListItem reservationListItem : currentReservations) {
			if (reservationListItem.getUnits() != null) {
				for (Unit unit : reservationListItem.getUnits())
					if (unit.getName().equals(unitName))
						reservations.put(reservationListItem.getArrivalDate(), reservationListItem.getId());
			}
		}
		// Returns an empty list when no current reservation contains the unit.
		return new ArrayList<String>(reservations.values());
	}

	@Override
	public List<OrderLine> getReservationOrderLines(String reservationId) {
		List<OrderLine> orderLines = new ArrayList<OrderLine>();
		// The session is used only for catalog lookups and is closed in finally, even when a
		// UserException is thrown.
		Session session = HibernateUtils.createSession();
		try {
			Reservation reservation = this.client.getReservation(reservationId);
			// A missing reservation or one without units yields an empty list; its services are
			// then skipped as well.
			if(reservation != null && reservation.getUnits() != null) {
				for (Unit unit : reservation.getUnits()) {
					CatalogProduct product = CatalogProductDAO.getInstance(session).findByCode(	OrganizationUnitSettings.getInstance().getCatalog(), unit.getType());
					// The unit type that was not found is passed as the message argument.
					if (product == null)
						throw new UserException(I18n.i18n("AccommodationReservationSystem.CatalogProductNotFound", "Service point is not selected!", unit.getType()));	
					// The quantity is the day difference between the unit's from and to dates; the
					// amount comes from the unit itself.
					OrderLine orderLine = new OrderLine(product, new BigDecimal(DateUtils.getDaysDiff(unit.getFromDate(), unit.getToDate())), new Money(unit.getAmount()), product.getTaxType());
					// The comment reads as unit name, then from and to dates in the short date
					// format, joined by " - ".
					orderLine.setComment(unit.getName() + ", " + DATE_FORMAT.format(unit.getFromDate()) + " - " + DATE_FORMAT.format(unit.getToDate()));
					// Every line is tagged with the reservation id, for units and services alike.
					orderLine.setAccommodationReservationId(reservationId);
					orderLines.add(orderLine);
				}
				for (ReservationService service : reservation.getServices()) {
					CatalogProduct product = CatalogProductDAO.getInstance(session).findByCode(	OrganizationUnitSettings.getInstance().getCatalog(), service.getService());
					if (product == null)
						throw new UserException(I18n.i18n("AccommodationReservationSystem.CatalogProductNotFound", "Service point is not selected!", service.getService()));	
					// For person_night, quantity is nights times quantity, e.g. 3 nights for 2
					// persons gives 6; any other unit gives 1.
					BigDecimal quantity = service.getQuantityUnit().equals(PERSON_NIGHT_QUANTITY_UNIT) ? new BigDecimal(service.getNights() * service.getQuantity()) : BigDecimal.ONE; 
					OrderLine orderLine = new OrderLine(product, quantity, new Money(service.getAmount()), product.getTaxType());
					orderLine.setAccommodationReservationId(reservationId);
					orderLines.add(orderLine);
				}
			}
		} finally {
			session.close();
		}
		return orderLines;
	}

}
