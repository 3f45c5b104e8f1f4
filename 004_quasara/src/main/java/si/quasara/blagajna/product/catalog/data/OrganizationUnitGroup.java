/*
 * Exposes a set of organization-unit parties together with a catalog.
 */
package si.quasara.blagajna.product.catalog.data;

import java.util.Set;

import si.quasara.blagajna.party.data.common.Party;

public interface OrganizationUnitGroup {

    public Set<Party> getOrganizationUnits();

    public Catalog getCatalog();

}
