package si.quasara.blagajna.replication_daemon;

/**
 * Replication client progress that does nothing - used in headless mode.
 */
public class NoopReplicationClientProgress implements ReplicationClientProgress {
    /**
     * Every callback ignores its count, so progress reporting does nothing when no GUI is shown.
     */
    @Override
    public void setTotalToSend(int count) {
    }

    @Override
    public void setTotalToReceive(int count) {
    }

    @Override
    public void setSent(int count) {
    }

    @Override
    public void setReceived(int count) {
    }
}
