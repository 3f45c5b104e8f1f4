-- Per-document stock: every order event's lines are stored in inventory_events as they are, with no
-- sales interval grouping them; the order triggers of the first start come back without the one on
-- sales_intervals, which is how InventoryUtils tells this mode. The events already stored are made
-- again per document.
CREATE OR REPLACE FUNCTION order_event_inventory_events(event_id bigint) RETURNS void AS $$
BEGIN
    DELETE FROM inventory_events WHERE order_event_id = $1;
    INSERT INTO inventory_events SELECT * FROM order_inventory_events_ungrouped_view WHERE order_event_id = $1;
END;
$$ LANGUAGE plpgsql;

CREATE TRIGGER order_lines_inventory_trigger AFTER INSERT OR UPDATE OR DELETE ON order_lines
    FOR EACH ROW EXECUTE PROCEDURE order_lines_inventory_check();
CREATE TRIGGER order_events_inventory_trigger AFTER INSERT OR UPDATE ON order_events
    FOR EACH ROW EXECUTE PROCEDURE order_events_inventory_check();
CREATE TRIGGER order_events_inventory_delete_trigger BEFORE DELETE ON order_events
    FOR EACH ROW EXECUTE PROCEDURE order_events_inventory_check();

DELETE FROM inventory_events WHERE sales_interval_id IS NOT NULL OR order_event_id IS NOT NULL;
INSERT INTO inventory_events SELECT * FROM order_inventory_events_ungrouped_view;
