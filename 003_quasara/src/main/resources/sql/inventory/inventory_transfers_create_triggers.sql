-- A transfer line's two inventory_events rows (inventory_transfers_view.sql), kept in step with the
-- line and its transfer.
CREATE OR REPLACE FUNCTION inventory_transfer_line_events(line_id bigint) RETURNS void AS $$
BEGIN
    DELETE FROM inventory_events WHERE inventory_transfer_line_id = $1;
    INSERT INTO inventory_events SELECT * FROM inventory_transfer_inventory_events_view WHERE inventory_transfer_line_id = $1;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION inventory_transfer_lines_inventory_check() RETURNS trigger AS $$
BEGIN
    IF inventory_triggers_disabled() THEN
        RETURN NULL;
    END IF;
    IF TG_OP = 'DELETE' THEN
        DELETE FROM inventory_events WHERE inventory_transfer_line_id = OLD.id;
    ELSE
        PERFORM inventory_transfer_line_events(NEW.id);
    END IF;
    RETURN NULL;
END;
$$ LANGUAGE plpgsql;

CREATE TRIGGER inventory_transfer_lines_inventory_trigger AFTER INSERT OR UPDATE OR DELETE ON inventory_transfer_lines
    FOR EACH ROW EXECUTE PROCEDURE inventory_transfer_lines_inventory_check();

CREATE OR REPLACE FUNCTION inventory_transfers_inventory_check() RETURNS trigger AS $$
BEGIN
    IF NOT inventory_triggers_disabled() THEN
        PERFORM inventory_transfer_line_events(l.id) FROM inventory_transfer_lines l WHERE l.inventory_transfer_id = NEW.id;
    END IF;
    RETURN NULL;
END;
$$ LANGUAGE plpgsql;

CREATE TRIGGER inventory_transfers_inventory_trigger AFTER UPDATE ON inventory_transfers
    FOR EACH ROW EXECUTE PROCEDURE inventory_transfers_inventory_check();
