/*
 * JAXB request element ReadMultiple, writing the filter list, bookmarkKey and setSize in that
 * order as propOrder fixes.
 */
package si.quasara.harveynorman.service;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"filter", "bookmarkKey", "setSize"})
@XmlRootElement(name = "ReadMultiple")
public class ReadMultiple {

    // Each filter is one field and criteria pair; all of them must match.
    @XmlElement(required = true)
    protected List<StatementHeaderExtFilter> filter;
    // Optional: JAXB leaves the element out when bookmarkKey is null.
    protected String bookmarkKey;
    // A primitive int, so setSize is always written, as 0 unless it was set.
    protected int setSize;

    // Creates the list on first access, since there is no setter; callers add filters to the
    // returned list. Until this runs the field stays null.
    public List<StatementHeaderExtFilter> getFilter() {
        if (filter == null) {
            filter = new ArrayList<>();
        }
        return this.filter;
    }

    public String getBookmarkKey() {
        return bookmarkKey;
    }

    public void setBookmarkKey(String value) {
        this.bookmarkKey = value;
    }

    public int getSetSize() {
        return setSize;
    }

    public void setSetSize(int value) {
        this.setSize = value;
    }

}
