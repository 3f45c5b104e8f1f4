/*
 * Sends inventory revision requests to a remote revision API through one shared client built for
 * the environment chosen at class load: pairing tokens, create, fetch, un-conclude and delete.
 * Each call resolves the organization unit's client ID, HMAC key and venue ID from its stored
 * settings. It then runs the request inside a RequestExecutor, which loads the key and venue ID
 * into the two request filters for that request only and clears them afterwards. Exceptions from
 * the request itself are rethrown as InventoryRevisionServiceException; setting lookups done
 * outside the executor's try block throw their own exceptions unwrapped.
 */
package si.quasara.blagajna.inventory.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.ws.rs.client.ClientRequestFilter;

import org.apache.log4j.Logger;
import org.hibernate.Session;

import si.quasara.blagajna.inventory.data.InventoryRevision;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.cloud.inventory.revision.Environment;
import si.quasara.cloud.inventory.revision.ecr.client.EcrResourceClient;
import si.quasara.cloud.inventory.revision.ecr.v1.CreateRevision;
import si.quasara.cloud.inventory.revision.ecr.v1.PairingToken;
import si.quasara.cloud.inventory.revision.ecr.v1.PairingTokenCreate;
import si.quasara.cloud.inventory.revision.ecr.v1.Revision;

public class InventoryRevisionService {
	
	private static final Logger LOG = Logger.getLogger(InventoryRevisionService.class);
	
	/**
	 * Read once when the class loads, so a later change of development mode or default party does
	 * not switch environments.
	 */
	public static final Environment ENVIRONMENT = InventoryRevisionServiceEnvironmentProvider.getInstance().getEnvironment();
	
	private static InventoryRevisionService instance;
	
	private final EcrResourceClient resourceClient;
	/**
	 * Kept as fields because RequestExecutor changes their per-request values; the client receives
	 * these same instances in the constructor.
	 */
	private final MyHmacSecurityFilter hmacSecurityFilter = new MyHmacSecurityFilter();
	private final QuasaraClientVenueIdHeaderFilter venueIdFilter = new QuasaraClientVenueIdHeaderFilter();
	
	private InventoryRevisionService() {
		List<ClientRequestFilter> requestFilters = new ArrayList<>();
		requestFilters.add(hmacSecurityFilter);
		requestFilters.add(venueIdFilter);
		// Both request filters are registered on the client, and the response filter list is
		// empty.
		resourceClient = new EcrResourceClient(ENVIRONMENT, requestFilters, Collections.emptyList());
	}
	
	public static InventoryRevisionService getInstance() {
		if (instance == null) {
			instance = new InventoryRevisionService();
		}
		return instance;
	}
	
	public PairingToken getTerminalPairingToken(Party organizationUnit) throws InventoryRevisionServiceException {
		// Each of the three providers opens its own Hibernate session and throws if its setting is
		// empty for this unit.
		return getTerminalPairingToken(
				InventoryRevisionServiceMgClientIdProvider.getInstance().get(organizationUnit),
				InventoryRevisionServiceHmacKeyProvider.getInstance().get(organizationUnit),
				InventoryRevisionServiceVenueIdProvider.getInstance().get(organizationUnit)
		);
	}
	
	/**
	 * Takes the values directly instead of reading them from an organization unit. The key and
	 * venue ID go to the filters, and only the client ID goes into the request body.
	 */
	public PairingToken getTerminalPairingToken(String quasaraClientId, String hmacKey, String venueId) throws InventoryRevisionServiceException {
		PairingTokenCreate dto = new PairingTokenCreate();
		dto.setQuasaraClientId(quasaraClientId);
		return new RequestExecutor<PairingToken>() {
			@Override
			protected PairingToken runInExecute() {
				return resourceClient.getJavaxApi().createPairingToken(dto);
			}
		}.execute(hmacKey, venueId);
	}
	
	public Revision createRevision(InventoryRevision revision, Session session) throws InventoryRevisionServiceException {
		// The local revision is converted using the caller's session. The client ID is resolved
		// before the executor runs, so a missing ID surfaces as the provider's own exception, not
		// as InventoryRevisionServiceException.
		CreateRevision dto = new RevisionConverter().toCreateDto(revision, session);
		String quasaraClientId = InventoryRevisionServiceMgClientIdProvider.getInstance().get(revision.getInventory().getOrganizationUnit());
		return new RequestExecutor<Revision>() {
			@Override
			protected Revision runInExecute() {
				return resourceClient.getJavaxApi().createNewRevision(quasaraClientId, dto);
			}
		}.execute(revision.getInventory().getOrganizationUnit());
	}
	
	public Revision getRevision(InventoryRevision revision) throws InventoryRevisionServiceException {
		Party organizationUnit = revision.getInventory().getOrganizationUnit();
		return new RequestExecutor<Revision>() {
			@Override
			protected Revision runInExecute() {
				// Unlike createRevision and deleteRevision, the client ID is looked up inside
				// runInExecute, so a missing one is wrapped into
				// InventoryRevisionServiceException.
				return resourceClient.getJavaxApi().getRevision(
						InventoryRevisionServiceMgClientIdProvider.getInstance().get(organizationUnit),
						revision.getInventoryRevisionServiceId()
				);
			}
		}.execute(organizationUnit);
	}
	
	public void unConcludeRevision(InventoryRevision revision) throws InventoryRevisionServiceException {
		Party organizationUnit = revision.getInventory().getOrganizationUnit();
		new RequestExecutor<Void>() {
			@Override
			protected Void runInExecute() {
				resourceClient.getJavaxApi().unConclude(
						InventoryRevisionServiceMgClientIdProvider.getInstance().get(organizationUnit),
						revision.getInventoryRevisionServiceId()
				);
				// A Void executor returns null because runInExecute must return a value.
				return null;
			}
		}.execute(organizationUnit);
	}
	
	public void deleteRevision(InventoryRevision revision) throws InventoryRevisionServiceException {
		String quasaraClientId = InventoryRevisionServiceMgClientIdProvider.getInstance().get(revision.getInventory().getOrganizationUnit());
		new RequestExecutor<Void>() {
			@Override
			protected Void runInExecute() {
				resourceClient.getJavaxApi().deleteRevision(quasaraClientId, revision.getInventoryRevisionServiceId());
				return null;
			};
		}.execute(revision.getInventory().getOrganizationUnit());
	}
	
	/**
	 * Runs one request with the HMAC key and venue ID loaded into the shared filters, so they use
	 * these values instead of falling back to the current settings.
	 */
	private abstract class RequestExecutor<RETURN_TYPE> {
		
		/**
		 * Both lookups run before the other overload's try block, so their exceptions reach the
		 * caller unwrapped.
		 */
		RETURN_TYPE execute(Party orgUnit) throws InventoryRevisionServiceException {
			return execute(
					InventoryRevisionServiceHmacKeyProvider.getInstance().get(orgUnit),
					InventoryRevisionServiceVenueIdProvider.getInstance().get(orgUnit)
			);
		}
		
		RETURN_TYPE execute(String hmacKey, String venueId) throws InventoryRevisionServiceException {
			hmacSecurityFilter.setStaticHmacKey(hmacKey);
			venueIdFilter.setStaticVenueId(venueId);
			try {
				// Any exception from the request, including JAX-RS client errors, becomes
				// InventoryRevisionServiceException with the original kept as cause.
				return runInExecute();
				
			} catch (Exception ex) {
				throw new InventoryRevisionServiceException(ex);
				
			} finally {
				// Clearing in finally, on success or failure, makes requests made outside an
				// executor fall back to the filters' default providers instead of reusing this
				// unit's values.
				hmacSecurityFilter.clearStaticHmacKey();
				venueIdFilter.clearStaticVenueId();
			}
		}
		
		protected abstract RETURN_TYPE runInExecute();
	}
}
