-- A closed inventory revision stores one event per counted product type: the counted amount, which
-- replaces the stock at the revision's time (see get_inventory_amount). The amount is the base
-- plus the additional amount of its entries over all departments, and the unit value is the
-- revision's price of the product type (plainest reading).
CREATE OR REPLACE VIEW inventory_revision_inventory_events_view AS
SELECT 'ir' || r.id || '_' || e.product_type_id AS id,
    NULL::numeric(19, 8) AS actual_price_amount, NULL::varchar(3) AS actual_price_currency_code,
    sum(coalesce(e.base_amount, 0) + coalesce(e.additional_amount, 0))::numeric(19, 8) AS amount,
    NULL::text AS sales_order_type, r.timestamp,
    NULL::numeric(19, 8) AS total_inventory_amount, NULL::numeric(19, 8) AS total_inventory_value_amount,
    max(rp.currency)::varchar(3) AS currency, max(rp.amount)::numeric(19, 8) AS unit_value_amount,
    r.inventory_id, i.group_id AS inventory_group_id, r.id AS inventory_revision_id,
    NULL::int8 AS inventory_transfer_id, NULL::int8 AS inventory_transfer_line_id, NULL::int8 AS order_event_id,
    e.product_type_id, NULL::int4 AS sales_interval_id, NULL::int8 AS work_order_id, NULL::int8 AS work_order_line_id
FROM inventory_revisions r
JOIN inventories i ON i.id = r.inventory_id
JOIN inventory_revision_entries e ON e.inventory_revision_id = r.id
LEFT JOIN inventory_revision_prices rp ON rp.inventory_revision_id = r.id AND rp.product_type_id = e.product_type_id
WHERE r.closed AND (e.base_amount IS NOT NULL OR e.additional_amount IS NOT NULL)
GROUP BY r.id, r.timestamp, r.inventory_id, i.group_id, e.product_type_id;

CREATE OR REPLACE FUNCTION inventory_revision_events(revision_id bigint) RETURNS void AS $$
BEGIN
    DELETE FROM inventory_events WHERE inventory_revision_id = $1;
    INSERT INTO inventory_events SELECT * FROM inventory_revision_inventory_events_view WHERE inventory_revision_id = $1;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION inventory_revisions_inventory_check() RETURNS trigger AS $$
BEGIN
    IF TG_OP = 'DELETE' THEN
        DELETE FROM inventory_events WHERE inventory_revision_id = OLD.id;
        RETURN OLD;
    END IF;
    IF NOT inventory_triggers_disabled() THEN
        PERFORM inventory_revision_events(NEW.id);
    END IF;
    RETURN NULL;
END;
$$ LANGUAGE plpgsql;

CREATE TRIGGER inventory_revisions_inventory_trigger AFTER INSERT OR UPDATE ON inventory_revisions
    FOR EACH ROW EXECUTE PROCEDURE inventory_revisions_inventory_check();
CREATE TRIGGER inventory_revisions_inventory_delete_trigger BEFORE DELETE ON inventory_revisions
    FOR EACH ROW EXECUTE PROCEDURE inventory_revisions_inventory_check();

CREATE OR REPLACE FUNCTION inventory_revision_entries_inventory_check() RETURNS trigger AS $$
BEGIN
    IF NOT inventory_triggers_disabled() THEN
        IF TG_OP <> 'INSERT' THEN
            PERFORM inventory_revision_events(OLD.inventory_revision_id);
        END IF;
        IF TG_OP <> 'DELETE' THEN
            PERFORM inventory_revision_events(NEW.inventory_revision_id);
        END IF;
    END IF;
    RETURN NULL;
END;
$$ LANGUAGE plpgsql;

CREATE TRIGGER inventory_revision_entries_inventory_trigger AFTER INSERT OR UPDATE OR DELETE ON inventory_revision_entries
    FOR EACH ROW EXECUTE PROCEDURE inventory_revision_entries_inventory_check();
