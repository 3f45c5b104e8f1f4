/*
 * Hooks Wolt order events into the broadcasting system. start registers one listener that passes
 * on only events marked as this workstation's own whose type is in the Wolt set, and
 * MineWoltOrderEventHandler acts on them. Each call to start adds another listener, so start is
 * meant to be called once.
 */
package si.quasara.blagajna.common.cashregister.wolt;

import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.data.BroadcastEvent;
import si.quasara.blagajna.common.data.BroadcastEventType;
import si.quasara.blagajna.common.util.broadcast.BroadcastingSystem;

public class MineWoltOrderBroadcastListener {

	private static final Logger LOG = Logger.getLogger(MineWoltOrderBroadcastListener.class);
	/**
	 * Filled in the static block below and only read after that, so no synchronisation is needed
	 * for lookups.
	 */
	private static final Set<BroadcastEventType> woltEventTypes = new HashSet<>();
	private static MineWoltOrderBroadcastListener instance;

	static {
		woltEventTypes.add(BroadcastEventType.WOLT_ORDER_CREATED);
		woltEventTypes.add(BroadcastEventType.RECEIPT_FOR_WOLT_ORDER_ISSUED);
	}

	public static MineWoltOrderBroadcastListener getInstance() {
		if (instance == null) {
			instance = new MineWoltOrderBroadcastListener();
		}
		return instance;
	}

	private MineWoltOrderBroadcastListener() {
	}

	public void start() {
		LOG.info("Starting mine wolt order broadcasting listener.");

		BroadcastingSystem.getInstance().addListener((BroadcastEvent event) -> {

			// The null check comes first because contains would accept a null type in a HashSet.
			if (event.isMine() && event.getType() != null && woltEventTypes.contains(event.getType())) {
				// RECEIPT_FOR_WOLT_ORDER_ISSUED passes this filter, but the handler takes no
				// action on it.
				MineWoltOrderEventHandler.handleEvent(event);
			}

		});

	}

}
