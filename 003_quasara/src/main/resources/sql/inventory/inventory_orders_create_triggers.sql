-- Keeps inventory_events in step with order_inventory_events_grouped_view: the events of an order
-- event whenever its lines or the event change, and the grouped sales of a sales interval when
-- it is finished.
CREATE OR REPLACE FUNCTION sales_interval_inventory_events(interval_id integer) RETURNS void AS $$
BEGIN
    DELETE FROM inventory_events WHERE sales_interval_id = $1;
    INSERT INTO inventory_events SELECT * FROM order_inventory_events_grouped_view WHERE sales_interval_id = $1;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION order_event_inventory_events(event_id bigint) RETURNS void AS $$
BEGIN
    DELETE FROM inventory_events WHERE order_event_id = $1;
    INSERT INTO inventory_events SELECT * FROM order_inventory_events_grouped_view WHERE order_event_id = $1;
    PERFORM sales_interval_inventory_events(si.id)
    FROM order_events oe
    JOIN orders o ON o.id = oe.order_id
    JOIN sales_intervals si ON si.organization_unit_id = o.vendor_party_id
        AND oe.timestamp >= si.from_date AND oe.timestamp <= si.to_date
    WHERE oe.id = $1 AND o.discriminator = 'S';
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION order_lines_inventory_check() RETURNS trigger AS $$
BEGIN
    IF inventory_triggers_disabled() THEN
        RETURN NULL;
    END IF;
    IF TG_OP <> 'INSERT' AND OLD.inventory_changing_event_id IS NOT NULL THEN
        PERFORM order_event_inventory_events(OLD.inventory_changing_event_id);
    END IF;
    IF TG_OP <> 'DELETE' AND NEW.inventory_changing_event_id IS NOT NULL
            AND (TG_OP = 'INSERT' OR NEW.inventory_changing_event_id IS DISTINCT FROM OLD.inventory_changing_event_id
                 OR NEW.quantity_amount IS DISTINCT FROM OLD.quantity_amount OR NEW.inventory_id IS DISTINCT FROM OLD.inventory_id
                 OR NEW.product_type_id IS DISTINCT FROM OLD.product_type_id
                 OR NEW.gross_unit_price_amount IS DISTINCT FROM OLD.gross_unit_price_amount
                 OR NEW.discount_percentage IS DISTINCT FROM OLD.discount_percentage) THEN
        PERFORM order_event_inventory_events(NEW.inventory_changing_event_id);
    END IF;
    RETURN NULL;
END;
$$ LANGUAGE plpgsql;

CREATE TRIGGER order_lines_inventory_trigger AFTER INSERT OR UPDATE OR DELETE ON order_lines
    FOR EACH ROW EXECUTE PROCEDURE order_lines_inventory_check();

-- An order event's own changes (its timestamp) move its events; a deleted event takes them along.
CREATE OR REPLACE FUNCTION order_events_inventory_check() RETURNS trigger AS $$
BEGIN
    IF TG_OP = 'DELETE' THEN
        DELETE FROM inventory_events WHERE order_event_id = OLD.id;
        RETURN OLD;
    END IF;
    IF NOT inventory_triggers_disabled() AND NEW.discriminator IN ('DispatchEvent', 'ReceiptEvent') THEN
        PERFORM order_event_inventory_events(NEW.id);
    END IF;
    RETURN NULL;
END;
$$ LANGUAGE plpgsql;

CREATE TRIGGER order_events_inventory_trigger AFTER INSERT OR UPDATE ON order_events
    FOR EACH ROW EXECUTE PROCEDURE order_events_inventory_check();
CREATE TRIGGER order_events_inventory_delete_trigger BEFORE DELETE ON order_events
    FOR EACH ROW EXECUTE PROCEDURE order_events_inventory_check();

-- A sales interval takes over the sales in its time: their per-document events go, and when it is
-- finished its grouped events are stored.
CREATE OR REPLACE FUNCTION sales_intervals_inventory_refresh_after() RETURNS trigger AS $$
BEGIN
    IF inventory_triggers_disabled() THEN
        RETURN NULL;
    END IF;
    DELETE FROM inventory_events ie USING order_events oe, orders o
    WHERE ie.order_event_id = oe.id AND o.id = oe.order_id AND o.discriminator = 'S' AND o.inventory_revision_id IS NULL
      AND o.vendor_party_id = NEW.organization_unit_id AND oe.timestamp >= NEW.from_date
      AND (NEW.to_date IS NULL OR oe.timestamp <= NEW.to_date);
    IF NEW.to_date IS NOT NULL THEN
        PERFORM sales_interval_inventory_events(NEW.id);
    END IF;
    RETURN NULL;
END;
$$ LANGUAGE plpgsql;

CREATE TRIGGER sales_intervals_inventory_refresh_after_trigger AFTER INSERT OR UPDATE ON sales_intervals
    FOR EACH ROW EXECUTE PROCEDURE sales_intervals_inventory_refresh_after();
