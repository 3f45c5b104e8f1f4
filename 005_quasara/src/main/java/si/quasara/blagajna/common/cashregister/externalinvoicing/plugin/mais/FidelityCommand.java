/*
 * Lists the command codes carried in each packet's command element. @XmlEnumValue sets the exact
 * text that is written and read, and its case differs between values such as book and BookOK.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.mais;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

@XmlEnum
public enum FidelityCommand {
    @XmlEnumValue("roominfo")
    ROOMINFO,
    @XmlEnumValue("guestlist")
    GUESTLIST,
    @XmlEnumValue("error")
    ERROR,
    @XmlEnumValue("book")
    BOOK,
    @XmlEnumValue("OK")
    OK,
    @XmlEnumValue("details")
    DETAILS,
    @XmlEnumValue("article")
    ARTICLE,
    @XmlEnumValue("payment")
    PAYMENT,
    /**
     * The acknowledgement codes are mixed case, so the XML text has to match exactly.
     */
    @XmlEnumValue("BookOK")
    BOOK_OK,
    @XmlEnumValue("void")
    VOID,
    @XmlEnumValue("VoidOK")
    VOID_OK,
    @XmlEnumValue("revenue")
    REVENUE,
    @XmlEnumValue("RevenueOK")
    REVENUE_OK
}
