-- Each inventory transfer line moves its amount out of the transfer's source inventory and into
-- its target inventory: two events, read by inventory_transfer_line_events and the full stock restore.
CREATE OR REPLACE VIEW inventory_transfer_inventory_events_view AS
SELECT 'transfer-' || l.id || side.name AS id, NULL::numeric(19, 8) AS actual_price_amount,
    NULL::varchar(3) AS actual_price_currency_code, (side.sign * l.amount)::numeric(19, 8) AS amount,
    NULL::text AS sales_order_type, t.timestamp,
    NULL::numeric(19, 8) AS total_inventory_amount, NULL::numeric(19, 8) AS total_inventory_value_amount,
    NULL::varchar(3) AS currency, NULL::numeric(19, 8) AS unit_value_amount,
    i.id AS inventory_id, i.group_id AS inventory_group_id, NULL::int8 AS inventory_revision_id,
    t.id AS inventory_transfer_id, l.id AS inventory_transfer_line_id, NULL::int8 AS order_event_id,
    l.product_type_id, NULL::int4 AS sales_interval_id, NULL::int8 AS work_order_id, NULL::int8 AS work_order_line_id
FROM inventory_transfer_lines l
JOIN inventory_transfers t ON t.id = l.inventory_transfer_id
CROSS JOIN (VALUES ('-from', -1), ('-to', 1)) AS side(name, sign)
JOIN inventories i ON i.id = CASE WHEN side.sign < 0 THEN t.from_id ELSE t.to_id END;
