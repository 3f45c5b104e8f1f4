/*
 * Singleton that builds bearer tokens. The token value is the Base64 encoding of the user id, a
 * colon and a random UUID, and each token carries VALIDITY_HOURS of validity.
 */
package si.quasara.blagajna.mealregistration.service.api;

import java.util.Base64;
import java.util.UUID;

import si.quasara.blagajna.mealregistration.service.api.dto.BearerToken;

public class BearerTokenGenerator {

    private static BearerTokenGenerator instance;
    /**
     * Passed to BearerToken as its validity span in hours, which is 120 hours or five days.
     */
    private static final int VALIDITY_HOURS = 120;

    private BearerTokenGenerator() {
    }

    public static BearerTokenGenerator getInstance() {
        if (instance == null) {
            instance = new BearerTokenGenerator();
        }
        return instance;
    }

    public BearerToken generate(Long userId) {
        return new BearerToken(Base64.getEncoder().encodeToString((userId + ":" + UUID.randomUUID()).getBytes()), VALIDITY_HOURS, userId);
    }

}
