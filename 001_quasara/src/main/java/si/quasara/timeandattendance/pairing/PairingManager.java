package si.quasara.timeandattendance.pairing;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.data.BroadcastEventType;
import si.quasara.blagajna.common.util.broadcast.BroadcastingSystem;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.Pair;

public class PairingManager {
	
	private static final Logger LOG = Logger.getLogger(PairingManager.class);
	
	public static final long GOOGLE_REVIEW_USER_ID = 323961000;
	public static final long GOOGLE_REVIEW_EMPLOYEE_USER_ID = 325520000;
	
	public static final String GOOGLE_REVIEW_TOKEN = "0000";
	public static final String GOOGLE_REVIEW_EMPLOYEE_TOKEN = "9999";

	private static PairingManager instance;
	
	private Map<String, Pair<Long, Callback>> tokens = Collections.synchronizedMap(new HashMap<>());
	
	private PairingManager() {}
	
	public static PairingManager getInstance() {
		if (instance == null) {
			instance = new PairingManager();
		}
		
		return instance;
	}
	
	/**
	 * Try to init a new token or return an existing one.
	 * 
	 * If a token exists for the user, it has not been consumed yet, and it is returned again;
	 * tokens do not expire.
	 */
	public synchronized String initToken(Long userId, Callback callback) {
		for (Map.Entry<String, Pair<Long, Callback>> entry : tokens.entrySet()) {
			if (entry.getValue().getFirst().equals(userId)) {
				return entry.getKey();
			}
		}
		
		String token = PairingTokenGenerator.generate();
		
		if (tokens.containsKey(token)) {	// Generated token already in use, try again
			return initToken(userId, callback);
		}
		
		addToken(userId, callback, token);
		BroadcastingSystem.getInstance().sendEvent(BroadcastEventType.TIME_APP_PAIRING_TOKEN_INITIATED, new Token(token, userId));
		
		return token;
	}
	
	/**
	 * Consume the token if it exists.
	 */
	public synchronized void consumeToken(final String token) {
		if (isGoogleReviewRequest(token) || isGoogleEmployeeReviewRequest(token)) {
			return;	// Review tokens are never consumed
		}
		
		if (!tokens.containsKey(token)) {
			return;
		}
		
		Callback callback = tokens.get(token).getSecond();
		if (callback != null) {
			callback.onConsumed();
		}
		tokens.remove(token);
		
		LOG.info("Pairing token consumed: " + token);
	}
	
	/**
	 * Create API key for the given token.
	 * 
	 * Uses the user id for the given token, or a special Google user for Google Reviews.
	 * 
	 * If token is invalid, return null.
	 */
	public String createApiKey(String token) {
		if (isGoogleReviewRequest(token)) {
			return ApiKeyGenerator.generate(GOOGLE_REVIEW_USER_ID);
		}
		if (isGoogleEmployeeReviewRequest(token)) {
			return ApiKeyGenerator.generate(GOOGLE_REVIEW_EMPLOYEE_USER_ID);
		}
		
		Pair<Long, Callback> entry = tokens.get(token);
		if (entry == null) {
			return null;
		}
		
		return ApiKeyGenerator.generate(entry.getFirst());
	}
	
	private boolean isGoogleReviewRequest(String token) {
		return Party.defaultParty().isQuasara()
			&& token.equals(GOOGLE_REVIEW_TOKEN);
	}

	private boolean isGoogleEmployeeReviewRequest(String token) {
		return Party.defaultParty().isQuasara()
			&& token.equals(GOOGLE_REVIEW_EMPLOYEE_TOKEN);
	}
	
	public Long getUserIdForToken(String token) {
		if (isGoogleReviewRequest(token)) {
			return GOOGLE_REVIEW_USER_ID;
		}
		if (isGoogleEmployeeReviewRequest(token)) {
			return GOOGLE_REVIEW_EMPLOYEE_USER_ID;
		}
		
		Pair<Long, Callback> entry = tokens.get(token);
		if (entry == null) {
			return null;
		}
		
		return entry.getFirst();
	}
	
	protected boolean containsToken(String value) {
		return tokens.containsKey(value);
	}
	
	protected void addToken(Token token) {
		addToken(token.getUserId(), null, token.getValue());
	}

	private void addToken(Long userId, Callback callback, String token) {
		tokens.put(token, new Pair<>(userId, callback));
		
		LOG.info("Pairing token added: " + token);
	}
	
	public interface Callback {
		void onConsumed();
	}
}
