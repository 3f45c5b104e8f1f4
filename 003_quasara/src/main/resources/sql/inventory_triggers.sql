-- Switches for the inventory triggers. While disabled, the triggers leave inventory_events alone
-- and recalculate_inventory() brings it up to date and switches them on again.
CREATE OR REPLACE FUNCTION disable_inventory_triggers() RETURNS void AS $$
BEGIN
    PERFORM set_config('quasara.disable_inventory_triggers', 't', false);
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION inventory_triggers_disabled() RETURNS boolean AS $$
BEGIN
    RETURN coalesce(current_setting('quasara.disable_inventory_triggers', true), 'f') = 't';
END;
$$ LANGUAGE plpgsql;

-- Stock of a product at a moment: the last stock count before it plus the events after the count.
CREATE OR REPLACE FUNCTION get_inventory_amount(product_type integer, at timestamp, inventory integer) RETURNS numeric AS $$
DECLARE
    counted_at timestamp;
BEGIN
    SELECT max(ie.timestamp) INTO counted_at FROM inventory_events_combined_view ie
    WHERE ie.product_type_id = $1 AND ($3 IS NULL OR ie.inventory_id = $3)
      AND ie.inventory_revision_id IS NOT NULL AND ie.timestamp <= $2;
    RETURN coalesce((SELECT sum(ie.amount) FROM inventory_events_combined_view ie
        WHERE ie.product_type_id = $1 AND ($3 IS NULL OR ie.inventory_id = $3) AND ie.timestamp <= $2
          AND (counted_at IS NULL OR ie.timestamp > counted_at
               OR (ie.timestamp = counted_at AND ie.inventory_revision_id IS NOT NULL))), 0);
END;
$$ LANGUAGE plpgsql STABLE;

CREATE OR REPLACE FUNCTION get_inventory_amount(product_type integer, at timestamp) RETURNS numeric AS $$
BEGIN
    RETURN get_inventory_amount($1, $2, NULL);
END;
$$ LANGUAGE plpgsql STABLE;

-- The value of one unit of a product in an inventory group at a moment: the unit value of the
-- last event before it that carries one.
CREATE OR REPLACE FUNCTION calculate_inventory_unit_value(product_type integer, inventory_group bigint, at timestamp, currency_code text) RETURNS numeric AS $$
BEGIN
    RETURN coalesce((SELECT ie.unit_value_amount FROM inventory_events ie
        WHERE ie.product_type_id = $1 AND ie.inventory_group_id = $2 AND ie.timestamp <= $3
          AND ie.unit_value_amount IS NOT NULL AND (ie.currency IS NULL OR ie.currency = $4)
        ORDER BY ie.timestamp DESC LIMIT 1), 0);
END;
$$ LANGUAGE plpgsql STABLE;

-- The same over all inventory groups.
CREATE OR REPLACE FUNCTION calculate_inventory_unit_value(product_type integer, at timestamp, currency_code text) RETURNS numeric AS $$
BEGIN
    RETURN coalesce((SELECT ie.unit_value_amount FROM inventory_events ie
        WHERE ie.product_type_id = $1 AND ie.timestamp <= $2
          AND ie.unit_value_amount IS NOT NULL AND (ie.currency IS NULL OR ie.currency = $3)
        ORDER BY ie.timestamp DESC LIMIT 1), 0);
END;
$$ LANGUAGE plpgsql STABLE;

-- Values a product's priced events (purchases) in an inventory group, or in all inventories when the
-- group is null, from a moment on, as the full stock restore asks: each gets the average unit value
-- of the stock before it and of what it brings at its actual price, and the value of the stock
-- after it. Returns the number of events valued.
CREATE OR REPLACE FUNCTION recalculate_inventory_value(product_type integer, inventory_group bigint, since timestamp) RETURNS integer AS $$
DECLARE
    e record;
    stock numeric;
    previous_value numeric;
    unit_value numeric;
    valued integer := 0;
BEGIN
    FOR e IN SELECT ie.id, ie.amount, ie.timestamp, ie.actual_price_amount, ie.actual_price_currency_code FROM inventory_events ie
        WHERE ie.product_type_id = $1 AND ($2 IS NULL OR ie.inventory_group_id = $2) AND ie.timestamp >= $3
          AND ie.actual_price_amount IS NOT NULL
        ORDER BY ie.timestamp, ie.id
    LOOP
        SELECT coalesce(sum(get_inventory_amount($1, e.timestamp, i.id)), 0) INTO stock FROM inventories i
        WHERE $2 IS NULL OR i.group_id = $2;
        previous_value := coalesce((SELECT ie.unit_value_amount FROM inventory_events ie
            WHERE ie.product_type_id = $1 AND ($2 IS NULL OR ie.inventory_group_id = $2) AND ie.unit_value_amount IS NOT NULL
              AND (ie.timestamp < e.timestamp OR (ie.timestamp = e.timestamp AND ie.id < e.id))
            ORDER BY ie.timestamp DESC, ie.id DESC LIMIT 1), 0);
        unit_value := CASE WHEN stock > 0
            THEN (greatest(stock - e.amount, 0) * previous_value + e.amount * e.actual_price_amount) / (greatest(stock - e.amount, 0) + e.amount)
            ELSE e.actual_price_amount END;
        UPDATE inventory_events SET unit_value_amount = unit_value, currency = e.actual_price_currency_code,
            total_inventory_value_amount = stock * unit_value
        WHERE id = e.id;
        valued := valued + 1;
    END LOOP;
    RETURN valued;
END;
$$ LANGUAGE plpgsql;

-- Brings the running totals of inventory_events up to date and switches the triggers on again.
CREATE OR REPLACE FUNCTION recalculate_inventory() RETURNS void AS $$
DECLARE
    updated_count integer;
BEGIN
    UPDATE inventory_events ie SET total_inventory_amount = t.total
    FROM (SELECT id, get_inventory_amount(product_type_id, timestamp, inventory_id) AS total FROM inventory_events) t
    WHERE ie.id = t.id AND ie.total_inventory_amount IS DISTINCT FROM t.total;
    GET DIAGNOSTICS updated_count = ROW_COUNT;
    PERFORM set_config('quasara.disable_inventory_triggers', 'f', false);
    RAISE NOTICE 'Recalculated % inventory events', updated_count;
END;
$$ LANGUAGE plpgsql;
