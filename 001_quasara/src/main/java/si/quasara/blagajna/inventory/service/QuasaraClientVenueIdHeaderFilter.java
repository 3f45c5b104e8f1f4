/*
 * Adds an organization-unit-id header carrying the venue ID to each outgoing client request. It
 * uses the ID set for the current request or, when none is set, the current settings' venue ID.
 */
package si.quasara.blagajna.inventory.service;

import java.io.IOException;

import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;

import si.quasara.common.util.StringUtils;

public class QuasaraClientVenueIdHeaderFilter implements ClientRequestFilter {
	
	private String staticVenueId;
	
	@Override
	public void filter(ClientRequestContext requestContext) throws IOException {
		String venueId = StringUtils.isEmptyOrNull(staticVenueId) ? InventoryRevisionServiceVenueIdProvider.getInstance().get() : staticVenueId;
		// putSingle replaces any value already in that header, so the request carries exactly one.
		requestContext.getHeaders().putSingle("organization-unit-id", venueId);
	}
	
	public void setStaticVenueId(String staticVenueId) {
		this.staticVenueId = staticVenueId;
	}
	
	public void clearStaticVenueId() {
		staticVenueId = null;
	}
}
