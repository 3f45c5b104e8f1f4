package si.quasara.blagajna.common.data;

/**
 * Implementers decide whether changes are allowed; callers call checkIfEditable before modifying.
 */
public interface ConditionallyUpdatable {
    /**
     * Throws a NotEditableException if the entity cannot be updated.
     */
    void checkIfEditable() throws NotEditableException;
}
