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

-- The stock of a product over all inventories at a moment: each inventory from its own last count.
CREATE OR REPLACE FUNCTION get_inventory_amount(product_type integer, at timestamp) RETURNS numeric AS $$
BEGIN
    RETURN coalesce((SELECT sum(get_inventory_amount($1, $2, i.id)) FROM inventories i), 0);
END;
$$ LANGUAGE plpgsql STABLE;

-- The stock of a product in the inventories of a group at a moment, as the reports ask for it.
CREATE OR REPLACE FUNCTION get_inventory_amount(inventory_group bigint, product_type integer, at timestamp) RETURNS numeric AS $$
BEGIN
    RETURN coalesce((SELECT sum(get_inventory_amount($2, $3, i.id)) FROM inventories i
        WHERE i.group_id IS NOT DISTINCT FROM $1), 0);
END;
$$ LANGUAGE plpgsql STABLE;

-- The value of one unit of a product in an inventory group at a moment: the unit value of the
-- last event before it that carries one (in any inventory when the group is null, as an inventory
-- without a group is valued when values are not kept per organization unit).
CREATE OR REPLACE FUNCTION calculate_inventory_unit_value(product_type integer, inventory_group bigint, at timestamp, currency_code text) RETURNS numeric AS $$
BEGIN
    RETURN coalesce((SELECT ie.unit_value_amount FROM inventory_events ie
        WHERE ie.product_type_id = $1 AND ($2 IS NULL OR ie.inventory_group_id = $2) AND ie.timestamp <= $3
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

-- The unit value of a product in an inventory group (in all inventories when the group is null), event
-- by event from a moment on, as the full stock restore and recalculate_inventory ask: a receipt brings
-- its actual price in at the average with the stock before it, a stock count its own price, and the
-- other events carry the value on. Each event keeps the value and its inventory's stock value.
-- Returns the number of events valued.
CREATE OR REPLACE FUNCTION recalculate_inventory_value(product_type integer, inventory_group bigint, since timestamp) RETURNS integer AS $$
DECLARE
    e record;
    unit numeric;
    unit_currency varchar(3);
    counted_price numeric;
    counted_currency varchar(3);
    stock numeric;
    valued integer := 0;
BEGIN
    SELECT ie.unit_value_amount, ie.currency INTO unit, unit_currency FROM inventory_events ie
    WHERE ie.product_type_id = $1 AND ($2 IS NULL OR ie.inventory_group_id = $2) AND ie.timestamp < $3
      AND ie.unit_value_amount IS NOT NULL
    ORDER BY ie.timestamp DESC, ie.id DESC LIMIT 1;
    FOR e IN SELECT * FROM inventory_events ie
        WHERE ie.product_type_id = $1 AND ($2 IS NULL OR ie.inventory_group_id = $2) AND ie.timestamp >= $3
        ORDER BY ie.timestamp, ie.id
    LOOP
        SELECT rp.amount, rp.currency INTO counted_price, counted_currency FROM inventory_revision_prices rp
        WHERE rp.inventory_revision_id = e.inventory_revision_id AND rp.product_type_id = e.product_type_id;
        IF counted_price IS NOT NULL THEN
            unit := counted_price;
            unit_currency := counted_currency;
        ELSIF e.actual_price_amount IS NOT NULL AND e.amount > 0 THEN
            SELECT coalesce(sum(get_inventory_amount($1, e.timestamp, i.id)), 0) - e.amount INTO stock FROM inventories i
            WHERE $2 IS NULL OR i.group_id = $2;
            unit := CASE WHEN unit IS NULL OR stock <= 0 THEN e.actual_price_amount
                ELSE (stock * unit + e.amount * e.actual_price_amount) / (stock + e.amount) END;
            unit_currency := e.actual_price_currency_code;
        END IF;
        -- The restore inserts its events with the triggers off, so their stock is not yet kept.
        stock := coalesce(e.total_inventory_amount, get_inventory_amount($1, e.timestamp, e.inventory_id::integer));
        UPDATE inventory_events SET unit_value_amount = unit, currency = unit_currency,
            total_inventory_value_amount = stock * unit
        WHERE id = e.id AND (unit_value_amount IS DISTINCT FROM round(unit, 8) OR currency IS DISTINCT FROM unit_currency
            OR total_inventory_value_amount IS DISTINCT FROM round(stock * unit, 8));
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
    PERFORM recalculate_inventory_value(p.product_type_id, p.inventory_group_id, '-infinity')
    FROM (SELECT DISTINCT product_type_id, inventory_group_id::bigint FROM inventory_events) p;
    PERFORM set_config('quasara.disable_inventory_triggers', 'f', false);
    RAISE NOTICE 'Recalculated % inventory events', updated_count;
END;
$$ LANGUAGE plpgsql;
