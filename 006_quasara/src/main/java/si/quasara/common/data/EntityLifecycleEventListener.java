package si.quasara.common.data;

/**
 * Callback methods for entity save and delete events.
 *
 */
public interface EntityLifecycleEventListener {
    /**
     * Called before deletion. Entity provides empty bodies for all four callbacks.
     */
    void onPreDelete();

    /**
     * Before a regular update or new insert
     */
    void onPreSave();

    /**
     * After a transaction commits (everything saved ok)
     */
    void onPostCommit();

    /**
     * After an entity deletion has completed (the deleted object is not valid now).
     */
    void onPostDelete();
}
