/*
 * Callback interface for Hermes device events, with one method each for power-on, power-state and
 * flip-state events; it does not extend HermesListener.
 */
package si.quasara.mobile.orderman.sol.toolkit.listeners;

import si.quasara.mobile.orderman.sol.protocol.events.FlipStateEvent;
import si.quasara.mobile.orderman.sol.protocol.events.PowerOnEvent;
import si.quasara.mobile.orderman.sol.protocol.events.PowerStateEvent;

/**
 * Listener for Hermes Device events.
 *
 */
public interface DeviceEventListener {
	void powerOn(PowerOnEvent event);

	void powerState(PowerStateEvent event);

	void flipState(FlipStateEvent event);
}
