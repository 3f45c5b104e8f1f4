/*
 * Names the three kinds of row action: insert, update and delete.
 */
package si.quasara.blagajna.replication_daemon;

enum REPLICATION_ROW_ACTION {
    INSERT,
    UPDATE,
    DELETE
}
