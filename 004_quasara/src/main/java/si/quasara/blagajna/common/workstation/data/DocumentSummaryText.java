/*
 * Embeddable value of three texts (left, center and right) stored in the owning entity's table as
 * non-optional columns. Setters turn null into an empty string, and the three-argument constructor
 * goes through them, so values built that way hold no nulls.
 */
package si.quasara.blagajna.common.workstation.data;

import javax.persistence.Basic;
import javax.persistence.Embeddable;

@Embeddable
public class DocumentSummaryText {

    @Basic(optional = false)
    private String leftText;

    @Basic(optional = false)
    private String centerText;

    @Basic(optional = false)
    private String rightText;

    /**
     * No-argument constructor for JPA; it leaves all three fields null until a setter runs or the
     * persistence provider fills them.
     */
    public DocumentSummaryText() {
    }

    public DocumentSummaryText(String leftText, String centerText, String rightText) {
        setLeftText(leftText);
        setCenterText(centerText);
        setRightText(rightText);
    }

    public String getLeftText() {
        return leftText;
    }

    public void setLeftText(String leftText) {
        this.leftText = leftText == null ? "" : leftText;
    }

    public String getCenterText() {
        return centerText;
    }

    public void setCenterText(String centerText) {
        this.centerText = centerText == null ? "" : centerText;
    }

    public String getRightText() {
        return rightText;
    }

    public void setRightText(String rightText) {
        this.rightText = rightText == null ? "" : rightText;
    }

    /**
     * Compares all three texts with null-safe checks, because an instance from the no-argument
     * constructor can hold nulls; new DocumentSummaryText(null, "x", null) equals one built with
     * ("", "x", "").
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DocumentSummaryText that = (DocumentSummaryText) o;

        if (centerText != null ? !centerText.equals(that.centerText) : that.centerText != null) return false;
        if (leftText != null ? !leftText.equals(that.leftText) : that.leftText != null) return false;
        if (rightText != null ? !rightText.equals(that.rightText) : that.rightText != null) return false;

        return true;
    }

    /**
     * Uses the same three fields as equals, with null counting as 0, so equal values share a hash
     * code.
     */
    @Override
    public int hashCode() {
        int result = leftText != null ? leftText.hashCode() : 0;
        result = 31 * result + (centerText != null ? centerText.hashCode() : 0);
        result = 31 * result + (rightText != null ? rightText.hashCode() : 0);
        return result;
    }
}
