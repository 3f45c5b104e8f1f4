/*
 * Serializable event payload pairing a catalog product id with a map that its getter presents as
 * venue id to slorder category id. The constructor stores both values as given, and the getter
 * returns that same map reference, not a copy.
 */
package si.quasara.blagajna.common.data;

import java.io.Serializable;
import java.util.Map;

public class CatalogProductCreatedEventData implements Serializable {

  private Long catalogProductId;
  private Map<String, String> venueToSlorderCategoryMap;

  public CatalogProductCreatedEventData(Long catalogProductId,
                                        Map<String, String> venueToSlorderCategoryMap) {
    this.catalogProductId = catalogProductId;
    this.venueToSlorderCategoryMap = venueToSlorderCategoryMap;
  }

  public Long getCatalogProductId() {
    return catalogProductId;
  }

  public Map<String, String> getVenueIdToSlorderCategoryId() {
    return venueToSlorderCategoryMap;
  }

}
