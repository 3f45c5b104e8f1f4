package si.quasara.blagajna.replication_daemon;

/**
 * Callback for the replication client debug/progress window.
 */
public interface ReplicationClientProgress {
    /**
     * Implementations receive every call. The headless variant ignores them all.
     */
    void setTotalToSend(int tot);

    void setTotalToReceive(int tot);

    void setSent(int notSentLogEntries);

    void setReceived(int nSyncRowTypes);
}
