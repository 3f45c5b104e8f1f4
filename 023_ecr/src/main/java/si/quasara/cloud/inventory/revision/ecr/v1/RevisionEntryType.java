/*
 * Marks whether a revision entry is included in or excluded from the revision; RevisionEntry
 * defaults to INCLUDED.
 */
package si.quasara.cloud.inventory.revision.ecr.v1;

public enum RevisionEntryType {

    INCLUDED,

    EXCLUDED
}
