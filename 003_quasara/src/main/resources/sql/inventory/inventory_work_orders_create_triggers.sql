-- A work order consumes each line's quantity from the line's inventory and puts its own quantity
-- of the output product type into its output inventory, at the work order's time. Nothing in the
-- code says at which status this happens: every work order that is neither deleted nor cancelled
-- counts (plainest reading).
CREATE OR REPLACE VIEW work_order_inventory_events_view AS
SELECT 'wol' || l.id AS id, NULL::numeric(19, 8) AS actual_price_amount, NULL::varchar(3) AS actual_price_currency_code,
    (-l.quantity)::numeric(19, 8) AS amount, NULL::text AS sales_order_type, w.timestamp,
    NULL::numeric(19, 8) AS total_inventory_amount, NULL::numeric(19, 8) AS total_inventory_value_amount,
    NULL::varchar(3) AS currency, NULL::numeric(19, 8) AS unit_value_amount,
    i.id AS inventory_id, i.group_id AS inventory_group_id, NULL::int8 AS inventory_revision_id,
    NULL::int8 AS inventory_transfer_id, NULL::int8 AS inventory_transfer_line_id, NULL::int8 AS order_event_id,
    l.product_type_id, NULL::int4 AS sales_interval_id, w.id AS work_order_id, l.id AS work_order_line_id
FROM work_order_lines l
JOIN work_orders w ON w.id = l.work_order_id
JOIN inventories i ON i.id = l.inventory_id
WHERE NOT w.deleted AND w.status IS DISTINCT FROM 'CANCELLED' AND l.quantity <> 0
UNION ALL
SELECT 'wo' || w.id, NULL, NULL, w.quantity::numeric(19, 8), NULL, w.timestamp, NULL, NULL, NULL, NULL,
    i.id, i.group_id, NULL, NULL, NULL, NULL, w.output_product_type_id, NULL, w.id, NULL
FROM work_orders w
JOIN inventories i ON i.id = w.output_inventory_id
WHERE NOT w.deleted AND w.status IS DISTINCT FROM 'CANCELLED' AND w.output_product_type_id IS NOT NULL AND w.quantity <> 0;

CREATE OR REPLACE FUNCTION work_order_events(order_id bigint) RETURNS void AS $$
BEGIN
    DELETE FROM inventory_events WHERE work_order_id = $1;
    INSERT INTO inventory_events SELECT * FROM work_order_inventory_events_view WHERE work_order_id = $1;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION work_orders_inventory_check() RETURNS trigger AS $$
BEGIN
    IF TG_OP = 'DELETE' THEN
        DELETE FROM inventory_events WHERE work_order_id = OLD.id;
        RETURN OLD;
    END IF;
    IF NOT inventory_triggers_disabled() THEN
        PERFORM work_order_events(NEW.id);
    END IF;
    RETURN NULL;
END;
$$ LANGUAGE plpgsql;

CREATE TRIGGER work_orders_inventory_trigger AFTER INSERT OR UPDATE ON work_orders
    FOR EACH ROW EXECUTE PROCEDURE work_orders_inventory_check();
CREATE TRIGGER work_orders_inventory_delete_trigger BEFORE DELETE ON work_orders
    FOR EACH ROW EXECUTE PROCEDURE work_orders_inventory_check();

CREATE OR REPLACE FUNCTION work_order_lines_inventory_check() RETURNS trigger AS $$
BEGIN
    IF TG_OP = 'DELETE' THEN
        DELETE FROM inventory_events WHERE work_order_line_id = OLD.id;
        RETURN OLD;
    END IF;
    IF NOT inventory_triggers_disabled() THEN
        PERFORM work_order_events(NEW.work_order_id);
    END IF;
    RETURN NULL;
END;
$$ LANGUAGE plpgsql;

CREATE TRIGGER work_order_lines_inventory_trigger AFTER INSERT OR UPDATE ON work_order_lines
    FOR EACH ROW EXECUTE PROCEDURE work_order_lines_inventory_check();
CREATE TRIGGER work_order_lines_inventory_delete_trigger BEFORE DELETE ON work_order_lines
    FOR EACH ROW EXECUTE PROCEDURE work_order_lines_inventory_check();
