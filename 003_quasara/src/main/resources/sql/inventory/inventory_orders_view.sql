-- Inventory changes of order events: a dispatch takes its order lines out of their inventory, a
-- receipt puts them in (consignment invoice purchases only on dispatch). A package type counts as
-- its inventory entry product types; a product type without one counts as itself. The columns
-- follow inventory_events, so that the rows can be stored there with SELECT *.
-- The actual price of a receipt is the net unit price after the line discount (plainest reading).
CREATE OR REPLACE VIEW order_inventory_events_ungrouped_view AS
SELECT 'oe' || oe.id || '_' || ol.inventory_id || '_' || coalesce(p.inventory_entry_product_type_id, ol.product_type_id)
            || '_' || coalesce(o.sales_order_type, 'null') AS id,
    CASE WHEN oe.discriminator = 'ReceiptEvent' THEN
        sum(ol.quantity_amount * ol.gross_unit_price_amount * 100 / (100 + coalesce(ol.tax_percentage, 0))
            * (1 - coalesce(ol.discount_percentage, 0) / 100)) / sum(ol.quantity_amount * coalesce(p.quantity, 1))
    END::numeric(19, 8) AS actual_price_amount,
    CASE WHEN oe.discriminator = 'ReceiptEvent' THEN max(ol.gross_unit_price_currency_code) END::varchar(3) AS actual_price_currency_code,
    ((CASE WHEN oe.discriminator = 'DispatchEvent' THEN -1 ELSE 1 END) * sum(ol.quantity_amount * coalesce(p.quantity, 1)))::numeric(19, 8) AS amount,
    o.sales_order_type, oe.timestamp,
    NULL::numeric(19, 8) AS total_inventory_amount, NULL::numeric(19, 8) AS total_inventory_value_amount,
    NULL::varchar(3) AS currency, NULL::numeric(19, 8) AS unit_value_amount,
    ol.inventory_id, i.group_id AS inventory_group_id, NULL::int8 AS inventory_revision_id,
    NULL::int8 AS inventory_transfer_id, NULL::int8 AS inventory_transfer_line_id, oe.id AS order_event_id,
    coalesce(p.inventory_entry_product_type_id, ol.product_type_id) AS product_type_id,
    NULL::int4 AS sales_interval_id, NULL::int8 AS work_order_id, NULL::int8 AS work_order_line_id
FROM order_lines ol
JOIN order_events oe ON oe.id = ol.inventory_changing_event_id
JOIN orders o ON o.id = oe.order_id
JOIN inventories i ON i.id = ol.inventory_id
LEFT JOIN package_type_inventory_entry_product_types p ON p.package_type_id = ol.product_type_id
    AND oe.timestamp >= coalesce(p.from_date, '0001-01-01') AND oe.timestamp <= coalesce(p.to_date, '9999-01-01')
WHERE oe.discriminator IN ('DispatchEvent', 'ReceiptEvent') AND ol.product_type_id IS NOT NULL
  AND (oe.discriminator = 'DispatchEvent' OR o.purchase_order_type IS DISTINCT FROM 'CONSIGNMENT_INVOICE')
GROUP BY oe.id, oe.discriminator, oe.timestamp, o.sales_order_type, ol.inventory_id, i.group_id,
    coalesce(p.inventory_entry_product_type_id, ol.product_type_id)
HAVING sum(ol.quantity_amount) <> 0;

-- Sales of a sales order inside its organization unit's sales interval are grouped per interval,
-- at the interval's end; an order made from an inventory revision stays per document.
CREATE OR REPLACE VIEW order_inventory_events_sales_intervals_view AS
SELECT 'si' || si.id || '_' || u.inventory_id || '_' || u.product_type_id || '_' || coalesce(u.sales_order_type, 'null') AS id,
    NULL::numeric(19, 8) AS actual_price_amount, NULL::varchar(3) AS actual_price_currency_code,
    sum(u.amount)::numeric(19, 8) AS amount, u.sales_order_type, coalesce(si.to_date, max(u.timestamp)) AS timestamp,
    NULL::numeric(19, 8) AS total_inventory_amount, NULL::numeric(19, 8) AS total_inventory_value_amount,
    NULL::varchar(3) AS currency, NULL::numeric(19, 8) AS unit_value_amount,
    u.inventory_id, u.inventory_group_id, NULL::int8 AS inventory_revision_id,
    NULL::int8 AS inventory_transfer_id, NULL::int8 AS inventory_transfer_line_id, NULL::int8 AS order_event_id,
    u.product_type_id, si.id AS sales_interval_id, NULL::int8 AS work_order_id, NULL::int8 AS work_order_line_id
FROM order_inventory_events_ungrouped_view u
JOIN order_events oe ON oe.id = u.order_event_id
JOIN orders o ON o.id = oe.order_id
JOIN sales_intervals si ON si.organization_unit_id = o.vendor_party_id
    AND u.timestamp >= si.from_date AND (si.to_date IS NULL OR u.timestamp <= si.to_date)
WHERE o.discriminator = 'S' AND o.inventory_revision_id IS NULL
GROUP BY si.id, si.to_date, u.inventory_id, u.inventory_group_id, u.product_type_id, u.sales_order_type
HAVING sum(u.amount) <> 0;

-- What is stored in inventory_events: the documents outside any sales interval and the finished
-- sales intervals.
CREATE OR REPLACE VIEW order_inventory_events_grouped_view AS
SELECT u.* FROM order_inventory_events_ungrouped_view u
JOIN order_events oe ON oe.id = u.order_event_id
JOIN orders o ON o.id = oe.order_id
WHERE NOT EXISTS (SELECT 1 FROM sales_intervals si
    WHERE o.discriminator = 'S' AND o.inventory_revision_id IS NULL AND si.organization_unit_id = o.vendor_party_id
      AND u.timestamp >= si.from_date AND (si.to_date IS NULL OR u.timestamp <= si.to_date))
UNION ALL
SELECT * FROM order_inventory_events_sales_intervals_view WHERE sales_interval_id IN
    (SELECT id FROM sales_intervals WHERE to_date IS NOT NULL);

-- The sales of the sales intervals still open, not yet stored.
CREATE OR REPLACE VIEW order_inventory_events_unfinished_sales_intervals_view AS
SELECT * FROM order_inventory_events_sales_intervals_view WHERE sales_interval_id IN
    (SELECT id FROM sales_intervals WHERE to_date IS NULL);

CREATE OR REPLACE VIEW order_inventory_events_view AS SELECT * FROM order_inventory_events_grouped_view;
