/*
 * Listens on the broadcasting system and copies pairing-token events into the PairingManager
 * singleton. Initiated tokens are added and consumed tokens are removed, so tokens broadcast from
 * elsewhere can be looked up and consumed here too.
 */
package si.quasara.timeandattendance.pairing;

import si.quasara.blagajna.common.util.broadcast.BroadcastingSystem;

public class PairingManagerBroadcastsHandler {

	private static PairingManagerBroadcastsHandler instance;
	
	private PairingManagerBroadcastsHandler() {}
	
	public static PairingManagerBroadcastsHandler getInstance() {
		if (instance == null) {
			instance = new PairingManagerBroadcastsHandler();
		}
		
		return instance;
	}
	
	public void registerListener() {
		BroadcastingSystem.getInstance().addListener(event -> {
			if (event.isMine()) return;
			
			PairingManager pairingManager = PairingManager.getInstance();
			
			switch (event.getType()) {
				case TIME_APP_PAIRING_TOKEN_INITIATED:
				    // Tokens added this way have a null callback, so a later consumeToken only
				    // removes them and calls no onConsumed.
				    Token newToken = (Token) event.getData();
					pairingManager.addToken(newToken);
					break;
				case TIME_APP_PAIRING_TOKEN_CONSUMED:
					final String value = ((Token) event.getData()).getValue();
					pairingManager.consumeToken(value);
					break;
				default:
					break;
			}
		});
	}
}
