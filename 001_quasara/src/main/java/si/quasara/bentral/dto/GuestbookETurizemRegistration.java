package si.quasara.bentral.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The request that sends a guestbook guest to eTurizem.
 */
public class GuestbookETurizemRegistration {

    @JsonProperty("action")
    private GuestbookAction action;

    public void setAction(GuestbookAction action) {
        this.action = action;
    }
}
