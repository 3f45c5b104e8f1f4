/*
 * Maps the fields inherited from AbstractInventoryEvent to the table inventory_events, adding no
 * fields of its own. It declares one composite index through the Hibernate annotation and creates
 * further btree indexes through AdditionalSql.
 */
package si.quasara.blagajna.inventory.data;

import javax.persistence.Entity;
import javax.persistence.Table;

import org.hibernate.annotations.Index;

import si.quasara.common.hibernate.AdditionalSql;

/**
 * Two of the extra indexes are partial: one covers only revision rows, and the other only rows
 * with a total inventory value, keyed by product, group and time.
 */
@Entity
@Table(name = "inventory_events")
@org.hibernate.annotations.Table(appliesTo = "inventory_events", indexes = @Index(name = "inventory_events_product_timestamp_inventory_idx", columnNames = { "product_type_id", "timestamp", "inventory_id" }))
@AdditionalSql({
		"CREATE INDEX inventory_events_sales_interval_index ON inventory_events USING btree (sales_interval_id);",
		"CREATE INDEX inventory_events_order_event_index ON inventory_events USING btree (order_event_id);",
		"CREATE INDEX inventory_events_product_timestamp_inventory_index ON inventory_events USING btree (inventory_id, product_type_id, timestamp);",
		"CREATE INDEX inventory_events_product_timestamp_inventory_inventory_revision ON inventory_events USING btree (product_type_id, inventory_id, timestamp) WHERE inventory_revision_id IS NOT NULL;",
		"CREATE INDEX inventory_events_product_timestamp_idx ON inventory_events USING btree (product_type_id, inventory_group_id, timestamp) WHERE total_inventory_value_amount IS NOT NULL;"
})
public class InventoryEventTable extends AbstractInventoryEvent {

}
