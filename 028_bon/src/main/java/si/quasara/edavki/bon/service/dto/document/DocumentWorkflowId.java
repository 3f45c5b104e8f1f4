/*
 * Workflow ID codes, marshalled by name; Workflow defaults to O.
 */
package si.quasara.edavki.bon.service.dto.document;

public enum DocumentWorkflowId {
    O,
    P;
}
