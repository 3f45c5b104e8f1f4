/*
 * Resolves venue IDs in three forms: the current unit's ID, which must be non-empty; a single
 * unit's ID, returned unchecked; and the set of IDs of paired units that use a catalog, or a
 * product's catalog. The event producer uses the set forms to send one change to each venue.
 */
package si.quasara.blagajna.common.cashregister.slorder;

import java.util.Set;
import java.util.stream.Collectors;

import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.common.util.StringUtils;

public class SlorderVenueIdProvider {

    private static SlorderVenueIdProvider instance;

    private SlorderVenueIdProvider(){
    }

    public static SlorderVenueIdProvider getInstance(){
        if(instance == null){
            instance = new SlorderVenueIdProvider();
        }
        return instance;
    }

    public String get(){
        OrganizationUnitSettings organizationUnitSettings = OrganizationUnitSettings.getInstance();
        String slorderVenueId = organizationUnitSettings.getSlorderVenueId();
        if(StringUtils.isEmptyOrNull(slorderVenueId)){
            throw new RuntimeException("Slorder venue ID is not set");
        }
        return slorderVenueId;
    }

    public Set<String> get(CatalogProduct product){
        return get(product.getCatalog());
    }

    /**
     * Returns the stored value as is, with no check for null or empty, unlike get().
     */
    public String get(Party orgUnit){
        return OrganizationUnitSettings.get(orgUnit).getSlorderVenueId();
    }

    /**
     * Units without settings or not paired are dropped. Collecting into a Set merges units that
     * share one venue ID, so each venue appears once, and the result is empty when no unit
     * qualifies.
     */
    public Set<String> get(Catalog catalog){
        return catalog.getOrganizationUnits().stream()
                .map(OrganizationUnitSettings::get)
                .filter(settings -> settings != null && settings.isSlorderPaired())
                .map(OrganizationUnitSettings::getSlorderVenueId)
                .collect(Collectors.toSet());
    }

}
