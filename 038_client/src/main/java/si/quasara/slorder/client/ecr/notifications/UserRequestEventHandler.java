package si.quasara.slorder.client.ecr.notifications;

import si.quasara.slorder.ecr.notifications.UserRequest;

/**
 * Handler base type for events whose payload is a UserRequest.
 */
public abstract class UserRequestEventHandler<RESULT_DATA> implements
    EventHandler<UserRequest, RESULT_DATA> {

}
