package si.quasara.mobile.orderman.sol.toolkit.listeners;

/**
 * Marker-interface for listeners.
 *
 */
public interface HermesListener {
}
