/*
 * Lets code read the set of CustomProperty values from any entity through one shared type.
 */
package si.quasara.blagajna.common.data;

import java.util.Set;

public interface EntityWithCustomProperties {
  Set<CustomProperty> getCustomProperties();
}
