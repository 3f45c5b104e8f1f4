/*
 * Keeps issued bearer tokens in memory and maps an Authorization header back to a user id.
 * createToken generates a token for a user and stores it under its value. getUserId parses the
 * header, looks up the value and checks expiry. Tokens live only in this map, so they are gone
 * once the process restarts.
 */
package si.quasara.blagajna.mealregistration.service.api;

import com.sun.net.httpserver.Headers;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import si.quasara.blagajna.mealregistration.service.api.dto.BearerToken;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.StringUtils;

public class BearerTokenManager {

    private static BearerTokenManager instance;

    /**
     * Keyed by the full token string. Entries leave the map only when getUserId finds them
     * expired.
     */
    private Map<String, BearerToken> tokensByTokenValues = new ConcurrentHashMap<>();

    private BearerTokenManager() {
    }

    public static synchronized BearerTokenManager getInstance() {
        if (instance == null) {
            instance = new BearerTokenManager();
        }
        return instance;
    }

    public BearerToken createToken(User user) {
        Long userId = user.getId();
        BearerToken bearerToken = BearerTokenGenerator.getInstance().generate(userId);
        tokensByTokenValues.put(bearerToken.getValue(), bearerToken);
        return bearerToken;
    }

    public Long getUserId(Headers requestHeaders) {
        String authorization = requestHeaders.getFirst("Authorization");
        if (StringUtils.isEmptyOrNull(authorization)) {
            return null;
        }
        // The header must have exactly two space-separated parts with a case-sensitive "Bearer"
        // scheme. "Bearer abc" yields token abc, while "bearer abc" or "Bearer a b" yields null.
        String[] parts = authorization.split(" ");
        if (parts.length != 2 || !parts[0].equals("Bearer")) {
            return null;
        }
        return getUserId(parts[1]);
    }

    public Long getUserId(String tokenValue) {
        BearerToken bearerToken = tokensByTokenValues.get(tokenValue);
        if (bearerToken == null) {
            return null;
        }
        // An expired token is removed on lookup, so later requests with it take the null path at
        // the first check.
        if (DateUtils.now().after(bearerToken.getValidTo())) {
            tokensByTokenValues.remove(tokenValue);
            return null;
        }
        return bearerToken.getUserId();
    }

}
