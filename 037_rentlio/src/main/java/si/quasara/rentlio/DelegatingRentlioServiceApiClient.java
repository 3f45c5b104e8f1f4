/*
 * Forwards each call of the client interface unchanged to whatever client a subclass returns from
 * getDelegate. A subclass can therefore swap, wrap or lazily create the real client and still
 * inherit all six operations. getDelegate is asked afresh on every call, so the delegate may
 * change between calls. Exceptions thrown by the delegate pass through untouched.
 */
package si.quasara.rentlio;

import java.util.List;

import si.quasara.rentlio.service.v1.dto.InvoiceItem;
import si.quasara.rentlio.service.v1.dto.Property;
import si.quasara.rentlio.service.v1.dto.ReservationsAndFoliosList;
import si.quasara.rentlio.service.v1.dto.Unit;
import si.quasara.rentlio.service.v1.dto.UnitType;
import si.quasara.rentlio.service.v1.dto.User;

public abstract class DelegatingRentlioServiceApiClient implements RentlioServiceApiClient {

    /**
     * Called once per forwarded call; a null result makes that call fail with a
     * NullPointerException.
     */
    protected abstract RentlioServiceApiClient getDelegate();

    @Override
    public User getMe() throws RentlioServiceApiException {
        return getDelegate().getMe();
    }

    @Override
    public List<Property> getProperties() throws RentlioServiceApiException {
        return getDelegate().getProperties();
    }

    @Override
    public List<UnitType> getUnitTypes(int propertyId) throws RentlioServiceApiException {
        return getDelegate().getUnitTypes(propertyId);
    }

    @Override
    public List<Unit> getUnits(int propertyId) throws RentlioServiceApiException {
        return getDelegate().getUnits(propertyId);
    }

    @Override
    public ReservationsAndFoliosList getCurrentReservations(int propertyId) throws RentlioServiceApiException {
        return getDelegate().getCurrentReservations(propertyId);
    }

    @Override
    public void sendInvoiceItems(int reservationId, List<InvoiceItem> items) throws RentlioServiceApiException {
        getDelegate().sendInvoiceItems(reservationId, items);
    }


}
