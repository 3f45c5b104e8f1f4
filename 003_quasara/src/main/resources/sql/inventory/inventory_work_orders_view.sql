-- InventoryEvent reads the stored inventory events through this view, with the sales of the open
-- sales intervals while the order triggers group sales per interval (as in
-- HibernateUtils.createInventoryEventsCombinedView).
CREATE OR REPLACE VIEW inventory_events_combined_view AS
  SELECT * FROM inventory_events
  UNION ALL
  SELECT * FROM order_inventory_events_unfinished_sales_intervals_view;
