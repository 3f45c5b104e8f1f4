/*
 * The result of one entry sent to Opal, and the base of PartnerResponseResult and
 * DocumentBKResponseResult. senderId matches the sender id of the entry that was sent.
 */
package si.quasara.opal.dto;

/**
 * The result of one entry sent to Opal: "0" for success, with messages.
 */
public class ResponseResult {

    private String senderId;
    /**
     * Text that is "0" on success, so compare it with "0".equals(result), which also handles null.
     */
    private String result;
    /**
     * Defaults to empty messages, so getMessages() is not null when the answer omits the property.
     */
    private ResponseMessages messages = new ResponseMessages();

    public ResponseResult() {
    }

    public String getSenderId() {
        return senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public ResponseMessages getMessages() {
        return messages;
    }

    public void setMessages(ResponseMessages messages) {
        this.messages = messages;
    }
}
