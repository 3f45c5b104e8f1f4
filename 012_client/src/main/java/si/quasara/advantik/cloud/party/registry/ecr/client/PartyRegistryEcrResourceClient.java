/*
 * Exposes a ready-made proxy through which callers invoke the registry resource.
 */
package si.quasara.advantik.cloud.party.registry.ecr.client;

import si.quasara.advantik.cloud.party.registry.ecr.dto.v1.resource.PartyRegistryEcrResource;

public interface PartyRegistryEcrResourceClient {
  PartyRegistryEcrResource getApi();
}
