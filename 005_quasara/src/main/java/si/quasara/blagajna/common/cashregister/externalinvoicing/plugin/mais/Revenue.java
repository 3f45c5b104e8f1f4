package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.mais;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * The revenue element of a revenue request: the day the sales interval began.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Revenue {

    @XmlElement(name = "date")
    private Date date;

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }
}
