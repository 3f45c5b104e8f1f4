package si.quasara.blagajna.replication_daemon;

/**
 * A replication step failed: a protocol, configuration or data mismatch between the two sides.
 */
public class ReplicationException extends RuntimeException {

    public ReplicationException(String message) {
        super(message);
    }

    public ReplicationException(String message, Throwable cause) {
        super(message, cause);
    }
}
