-- Drops the order triggers of either inventory mode, before the triggers of the new mode are
-- created (InventorySettingsForm.recreateInventoryTriggers).
DROP TRIGGER IF EXISTS order_lines_inventory_trigger ON order_lines;
DROP TRIGGER IF EXISTS order_events_inventory_trigger ON order_events;
DROP TRIGGER IF EXISTS order_events_inventory_delete_trigger ON order_events;
DROP TRIGGER IF EXISTS sales_intervals_inventory_refresh_after_trigger ON sales_intervals;
