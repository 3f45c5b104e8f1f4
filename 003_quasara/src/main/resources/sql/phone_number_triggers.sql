-- parties.phone_numbers_search_value holds the party's phone numbers for the party filter; the
-- program only reads it, the database keeps it in step with phone_numbers.
CREATE OR REPLACE FUNCTION party_phone_numbers_search_value(party bigint) RETURNS text AS $$
BEGIN
    RETURN (SELECT aggr_concat(pn.search_safe_value) FROM phone_numbers pn WHERE pn.party_id = $1);
END;
$$ LANGUAGE plpgsql STABLE;

CREATE OR REPLACE FUNCTION parties_phone_numbers_search_value_check() RETURNS trigger AS $$
BEGIN
    NEW.phone_numbers_search_value := party_phone_numbers_search_value(NEW.id);
    RETURN NEW;
END;
$$ LANGUAGE plpgsql;

CREATE TRIGGER parties_phone_numbers_search_value_trigger BEFORE INSERT OR UPDATE ON parties
    FOR EACH ROW EXECUTE PROCEDURE parties_phone_numbers_search_value_check();

CREATE OR REPLACE FUNCTION phone_numbers_search_value_check() RETURNS trigger AS $$
BEGIN
    IF TG_OP <> 'INSERT' THEN
        UPDATE parties SET phone_numbers_search_value = party_phone_numbers_search_value(id) WHERE id = OLD.party_id;
    END IF;
    IF TG_OP <> 'DELETE' THEN
        UPDATE parties SET phone_numbers_search_value = party_phone_numbers_search_value(id) WHERE id = NEW.party_id;
    END IF;
    RETURN NULL;
END;
$$ LANGUAGE plpgsql;

CREATE TRIGGER phone_numbers_search_value_trigger AFTER INSERT OR UPDATE OR DELETE ON phone_numbers
    FOR EACH ROW EXECUTE PROCEDURE phone_numbers_search_value_check();
