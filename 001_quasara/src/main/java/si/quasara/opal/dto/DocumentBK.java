/*
 * An internal delivery note as Jackson writes it into a DocumentBKRequest: sender id, partner by
 * code, date and item lines. Each DocumentBKResponseResult carries a senderId, which ties the
 * result to its note.
 */
package si.quasara.opal.dto;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * An internal delivery note (BK) sent to Opal. The sender id is the program's id of the document.
 */
public class DocumentBK {

    private String senderId;
    private DocumentPartner partner;
    /**
     * OpalClient's mapper keeps Jackson's default for dates, so the date is sent as epoch
     * milliseconds, a number rather than formatted text.
     */
    private Date documentDate;
    /**
     * Starts as an empty list, so items can be added right after construction. setItems replaces
     * the list.
     */
    private List<DocumentItem> items = new ArrayList<>();

    public DocumentBK() {
    }

    public DocumentBK(String senderId) {
        this.senderId = senderId;
    }

    public String getSenderId() {
        return senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public DocumentPartner getPartner() {
        return partner;
    }

    public void setPartner(DocumentPartner partner) {
        this.partner = partner;
    }

    public Date getDocumentDate() {
        return documentDate;
    }

    public void setDocumentDate(Date documentDate) {
        this.documentDate = documentDate;
    }

    public List<DocumentItem> getItems() {
        return items;
    }

    public void setItems(List<DocumentItem> items) {
        this.items = items;
    }
}
