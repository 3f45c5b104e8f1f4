/*
 * Notified with a reason, the previous object and its replacement.
 */
package si.quasara.common.data;

public interface ReplacementListener<T> {
    void objectReplaced(String reason, T oldObject, T newObject);
}
