package si.quasara.bentral.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * What a guestbook request asks eTurizem to do with a guest.
 */
public enum GuestbookAction {
    @JsonProperty("register") REGISTER
}
