/*
 * Client operations against the rental service: reading the current user, the properties, and a
 * property's unit types, units and current reservations with folios, plus posting invoice items to
 * one reservation. Each operation reports failure as the checked RentlioServiceApiException.
 */
package si.quasara.rentlio;

import java.util.List;

import si.quasara.rentlio.service.v1.dto.InvoiceItem;
import si.quasara.rentlio.service.v1.dto.Property;
import si.quasara.rentlio.service.v1.dto.ReservationsAndFoliosList;
import si.quasara.rentlio.service.v1.dto.Unit;
import si.quasara.rentlio.service.v1.dto.UnitType;
import si.quasara.rentlio.service.v1.dto.User;

public interface RentlioServiceApiClient {
    User getMe() throws RentlioServiceApiException;

    List<Property> getProperties() throws RentlioServiceApiException;

    List<UnitType> getUnitTypes(int propertyId) throws RentlioServiceApiException;

    List<Unit> getUnits(int propertyId) throws RentlioServiceApiException;

    ReservationsAndFoliosList getCurrentReservations(int propertyId) throws RentlioServiceApiException;

    void sendInvoiceItems(int reservationId, List<InvoiceItem> items) throws RentlioServiceApiException;
}
