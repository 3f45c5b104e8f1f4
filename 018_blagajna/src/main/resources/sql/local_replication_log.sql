-- The log that the old replication daemon (replication_daemon_old) reads on each database it
-- replicates, the master included: every change of a row of a table with a primary key is logged
-- with the row's key, except the changes that the daemon makes itself (in_replication_thread()).
-- The rows of one transaction share its timestamp, the daemon's block.
CREATE SEQUENCE local_replication_log_seq;

CREATE TABLE local_replication_log (
    id bigint PRIMARY KEY DEFAULT nextval('local_replication_log_seq'),
    row_id text,
    table_name text,
    "timestamp" timestamp,
    status int);

CREATE TABLE local_replication_log_keys (
    log_id bigint REFERENCES local_replication_log(id) ON DELETE CASCADE ON UPDATE CASCADE DEFERRABLE,
    column_name text,
    column_value text);

CREATE INDEX local_replication_log_status_idx ON local_replication_log(status);
CREATE INDEX local_replication_log_keys_log_id_idx ON local_replication_log_keys(log_id);

CREATE OR REPLACE FUNCTION replication_trigger_log() RETURNS trigger AS $$
DECLARE
    changed record;
    key_columns text[];
    key_values text[];
    new_log_id bigint;
BEGIN
    IF in_replication_thread() THEN
        RETURN NULL;
    END IF;
    IF TG_OP = 'DELETE' THEN
        changed := OLD;
    ELSE
        changed := NEW;
    END IF;
    SELECT array_agg(a.attname::text ORDER BY a.attnum) INTO key_columns
        FROM pg_index i JOIN pg_attribute a ON a.attrelid = i.indrelid AND a.attnum = ANY (i.indkey)
        WHERE i.indrelid = TG_RELID AND i.indisprimary;
    key_values := ARRAY(SELECT to_jsonb(changed) ->> c FROM unnest(key_columns) c);
    new_log_id := nextval('local_replication_log_seq');
    INSERT INTO local_replication_log (id, row_id, table_name, "timestamp", status)
        VALUES (new_log_id, TG_TABLE_NAME || ':' || array_to_string(key_values, ','), TG_TABLE_NAME, now(), 0);
    INSERT INTO local_replication_log_keys (log_id, column_name, column_value)
        SELECT new_log_id, c, v FROM unnest(key_columns, key_values) AS k(c, v);
    RETURN NULL;
END;
$$ LANGUAGE plpgsql;

DO $$
DECLARE
    replicated text;
BEGIN
    FOR replicated IN SELECT c.relname FROM pg_class c JOIN pg_namespace n ON n.oid = c.relnamespace
            WHERE n.nspname = 'public' AND c.relkind = 'r' AND c.relname <> 'db_info'
            AND c.relname NOT LIKE '%replication_log%'
            AND EXISTS (SELECT 1 FROM pg_index i WHERE i.indrelid = c.oid AND i.indisprimary) LOOP
        EXECUTE format('CREATE TRIGGER %I AFTER INSERT OR UPDATE OR DELETE ON %I '
            || 'FOR EACH ROW EXECUTE PROCEDURE replication_trigger_log()', 'replication_trigger_' || replicated, replicated);
    END LOOP;
END;
$$;
