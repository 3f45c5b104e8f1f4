/*
 * One invoice file for an invoice request, which Jackson writes as two text properties.
 */
package si.quasara.opal.dto;

/**
 * Invoices sent to Opal as one bookkeeping XML file, Base64 encoded.
 */
public class DocumentFA {

    private String senderId;
    /**
     * Holds the file as text that is already Base64-encoded. Nothing in this class encodes or
     * checks it.
     */
    private String content;

    public DocumentFA() {
    }

    public DocumentFA(String senderId, String content) {
        this.senderId = senderId;
        this.content = content;
    }

    public String getSenderId() {
        return senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
