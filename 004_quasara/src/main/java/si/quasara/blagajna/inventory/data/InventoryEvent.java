/*
 * Concrete entity reading the inherited inventory event fields from
 * inventory_events_combined_view.
 */
package si.quasara.blagajna.inventory.data;

import javax.persistence.Entity;
import javax.persistence.Table;

import si.quasara.common.data.Temporary;

@Entity
@Table(name = "inventory_events_combined_view")
@Temporary
public class InventoryEvent extends AbstractInventoryEvent {
}
