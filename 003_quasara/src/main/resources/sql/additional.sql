-- Tables the program reads and writes with plain SQL, beside the ones of the Hibernate mappings.
CREATE TABLE db_info (id integer PRIMARY KEY, version integer, id_suffix integer,
    replication_master boolean, replication_slave boolean, audit boolean);
