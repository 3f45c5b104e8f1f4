-- Tables the program reads and writes with plain SQL, beside the ones of the Hibernate mappings.
CREATE TABLE db_info (id integer PRIMARY KEY, version integer, id_suffix integer,
    replication_master boolean, replication_slave boolean, audit boolean);

-- Ids as CompositeHiLoIdGenerator makes them: a block of the sequence, times 1000, plus this
-- database's id suffix. Entities use max_lo 9, Guid max_lo 99.
CREATE OR REPLACE FUNCTION get_next_id(sequence_name text) RETURNS bigint AS $$
BEGIN
    RETURN nextval(sequence_name) * 10 * 1000 + (SELECT id_suffix FROM db_info WHERE id = 1);
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION get_next_master_id(sequence_name text) RETURNS bigint AS $$
BEGIN
    RETURN nextval(sequence_name) * 10 * 1000;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION get_next_guid() RETURNS bigint AS $$
BEGIN
    RETURN nextval('guid_seq') * 100 * 1000 + (SELECT id_suffix FROM db_info WHERE id = 1);
END;
$$ LANGUAGE plpgsql;

-- True in the replication daemon's sessions, which set quasara.replication_thread.
CREATE OR REPLACE FUNCTION in_replication_thread() RETURNS boolean AS $$
BEGIN
    RETURN coalesce(current_setting('quasara.replication_thread', true), '') = 't';
END;
$$ LANGUAGE plpgsql;

-- Comma separated lists for the document filters.
CREATE OR REPLACE FUNCTION concat_func(text, text) RETURNS text AS $$
BEGIN
    IF $1 IS NULL OR $1 = '' THEN
        RETURN $2;
    ELSIF $2 IS NULL OR $2 = '' THEN
        RETURN $1;
    END IF;
    RETURN $1 || ', ' || $2;
END;
$$ LANGUAGE plpgsql IMMUTABLE;

CREATE AGGREGATE aggr_concat (sfunc = concat_func, basetype = text, stype = text, initcond = '');

CREATE OR REPLACE FUNCTION concat_distinct_func(text, text) RETURNS text AS $$
BEGIN
    IF $2 IS NOT NULL AND $2 = ANY (string_to_array($1, ', ')) THEN
        RETURN $1;
    END IF;
    RETURN concat_func($1, $2);
END;
$$ LANGUAGE plpgsql IMMUTABLE;

CREATE AGGREGATE aggr_concat_distinct (sfunc = concat_distinct_func, basetype = text, stype = text, initcond = '');

-- An order has a valid invoice when one of its invoices is not cancelled.
CREATE OR REPLACE FUNCTION has_valid_invoice(order_id bigint) RETURNS boolean AS $$
BEGIN
    RETURN EXISTS (SELECT 1 FROM invoices i WHERE i.order_id = $1 AND NOT i.cancelled);
END;
$$ LANGUAGE plpgsql STABLE;

CREATE OR REPLACE FUNCTION date_add(timestamp, text) RETURNS timestamp AS $$
BEGIN
    RETURN $1 + $2::interval;
END;
$$ LANGUAGE plpgsql IMMUTABLE;

-- The business day of a moment, when the day starts at day_boundary ('HH:MM') instead of midnight.
CREATE OR REPLACE FUNCTION apply_day_boundary(timestamp, text) RETURNS timestamp AS $$
BEGIN
    RETURN $1 - $2::time::interval;
END;
$$ LANGUAGE plpgsql IMMUTABLE;

-- An invoice's due date.
CREATE OR REPLACE FUNCTION calculate_date_from(timestamp, integer) RETURNS timestamp AS $$
BEGIN
    RETURN date_trunc('day', $1) + $2 * interval '1 day';
END;
$$ LANGUAGE plpgsql IMMUTABLE;

-- The delete of entities mapped with @SQLDelete(callable = true).
CREATE OR REPLACE FUNCTION delete_func_class(bigint, integer, text) RETURNS void AS $$
BEGIN
    EXECUTE 'DELETE FROM ' || quote_ident($3) || ' WHERE id = $1 AND version = $2' USING $1, $2;
END;
$$ LANGUAGE plpgsql;

-- The bookkeeping entries (BookKeepingViewEntry): document lines booked to an account.
CREATE OR REPLACE VIEW bookkeeping_view_entries AS
    SELECT id, bookkeeping_account_id FROM order_lines WHERE bookkeeping_account_id IS NOT NULL
    UNION ALL
    SELECT id, bookkeeping_account_id FROM bank_statement_lines WHERE bookkeeping_account_id IS NOT NULL;

-- The rate of an amount in one currency into another at a moment, as CurrencyConverter.getExchangeRate
-- finds it: a rate whose interval is open or holds the moment.
CREATE OR REPLACE FUNCTION get_currency_exchange_rate(text, text, timestamp) RETURNS numeric AS $$
DECLARE
    result numeric;
BEGIN
    IF $1 = $2 THEN
        RETURN 1;
    END IF;
    SELECT rate INTO result FROM exchange_rate WHERE from_currency = $1 AND to_currency = $2
        AND (from_date IS NULL OR from_date <= $3) AND (to_date IS NULL OR to_date >= $3) LIMIT 1;
    IF result IS NULL THEN
        RAISE EXCEPTION 'Cannot find a valid exchange rate (% -> %) for %', $1, $2, $3;
    END IF;
    RETURN result;
END;
$$ LANGUAGE plpgsql STABLE;
