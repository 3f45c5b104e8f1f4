/*
 * Holds three search criteria, a date-time interval, a document number and a comment text, which
 * are set only through the constructor and read back through getters, with no setters, checks or
 * null handling.
 */
package si.quasara.blagajna.order.gui.touchscreen.openordersform;

import si.quasara.common.data.DateTimeInterval;

public class SearchFilter {

    private DateTimeInterval dateInterval;
    private String documentNumber;
    private String commentText;

    public SearchFilter(DateTimeInterval dateInterval, String documentNumber, String commentText) {
        this.dateInterval = dateInterval;
        this.documentNumber = documentNumber;
        this.commentText = commentText;
    }

    public DateTimeInterval getDateInterval() {
        return dateInterval;
    }

    public String getDocumentNumber() {
        return documentNumber;
    }

    public String getCommentText() {
        return commentText;
    }
}
