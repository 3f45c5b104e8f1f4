-- InventoryEvent reads the stored inventory events through this view.
CREATE OR REPLACE VIEW inventory_events_combined_view AS
  SELECT * FROM inventory_events;
