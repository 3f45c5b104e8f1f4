-- sales_interval_managers.current_sales_interval_id points at the organization unit's open sales
-- interval: SalesIntervalManager.startSelling only saves the new interval and stopSelling only sets
-- its finish time, so the database keeps the pointer in step.
CREATE OR REPLACE FUNCTION sales_intervals_current_check() RETURNS trigger AS $$
BEGIN
    IF NEW.to_date IS NULL THEN
        UPDATE sales_interval_managers SET current_sales_interval_id = NEW.id
            WHERE organization_unit_id = NEW.organization_unit_id;
    ELSE
        UPDATE sales_interval_managers SET current_sales_interval_id = NULL
            WHERE organization_unit_id = NEW.organization_unit_id AND current_sales_interval_id = NEW.id;
    END IF;
    RETURN NULL;
END;
$$ LANGUAGE plpgsql;

CREATE TRIGGER sales_intervals_current_trigger AFTER INSERT OR UPDATE ON sales_intervals
    FOR EACH ROW EXECUTE PROCEDURE sales_intervals_current_check();
