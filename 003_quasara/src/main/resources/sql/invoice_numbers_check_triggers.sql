-- Invoices and advance payment receipts are numbered in one series: a number may stand on one
-- document only. SalesOrderForm issues an advance payment receipt only where this trigger exists.
CREATE OR REPLACE FUNCTION check_document_number_uniqueness() RETURNS trigger AS $$
BEGIN
    IF EXISTS (SELECT 1 FROM invoices WHERE number = NEW.number AND (TG_TABLE_NAME <> 'invoices' OR id <> NEW.id))
        OR EXISTS (SELECT 1 FROM advance_payment_documents WHERE number = NEW.number
            AND (TG_TABLE_NAME <> 'advance_payment_documents' OR id <> NEW.id)) THEN
        RAISE EXCEPTION 'Document number % is already used', NEW.number;
    END IF;
    RETURN NEW;
END;
$$ LANGUAGE plpgsql;

CREATE TRIGGER check_advanced_payment_document_number_uniqueness_trigger BEFORE INSERT OR UPDATE ON advance_payment_documents
    FOR EACH ROW EXECUTE PROCEDURE check_document_number_uniqueness();

CREATE TRIGGER check_invoice_number_uniqueness_trigger BEFORE INSERT OR UPDATE ON invoices
    FOR EACH ROW EXECUTE PROCEDURE check_document_number_uniqueness();
