/*
 * Five revision status constants; no transition rules between them are defined here.
 */
package si.quasara.cloud.inventory.revision.ecr.v1;

public enum Status {

    IN_CREATION,

    IN_PROGRESS,

    IN_DELETION,

    DELETED,

    CONCLUDED
}
