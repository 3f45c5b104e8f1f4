/*
 * Template for API requests that need a bearer token. validate resolves the user id from the
 * request headers through BearerTokenManager. It calls onNotAuthorized when no valid token is
 * found and execute with the id otherwise. Subclasses write the response in these two callbacks.
 * An IOException from either callback is logged rather than propagated, and the outer catch logs
 * any other Exception, so such failures never reach the caller.
 */
package si.quasara.blagajna.mealregistration.service.api;

import com.sun.net.httpserver.Headers;

import java.io.IOException;

import org.apache.log4j.Logger;

public abstract class AuthenticationWrapper {

    private final Logger LOG = Logger.getLogger(MealRegistrationApiService.class);


    public void validate(Headers requestHeaders) {
        try {
            Long userId = BearerTokenManager.getInstance().getUserId(requestHeaders);
            if (userId == null) {
                LOG.error("User not authorized");
                try {
                    onNotAuthorized();
                } catch (IOException e) {
                    LOG.error("Can not send UNAUTHORIZED response", e);
                }
            } else {
                try {
                    execute(userId);
                } catch (IOException e) {
                    LOG.error("Can not send response", e);
                }
            }
        } catch (Exception e) {
            LOG.error("AuthenticationWrapper exception", e);
        }
    }

    public abstract void execute(Long userId) throws IOException;

    public abstract void onNotAuthorized() throws IOException;

}
