/*
 * Checked exception that CycleBreaker throws when an object is already marked.
 */
package si.quasara.common.util;

public class CycleDetectedException extends Exception {
}
