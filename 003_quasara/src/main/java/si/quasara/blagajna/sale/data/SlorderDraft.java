package si.quasara.blagajna.sale.data;

import java.util.Date;

/**
 * An order that a guest began online for a service point, not yet sent; kept as JSON on the
 * service point until it is sent or too old.
 */
public class SlorderDraft {

    private Date createdTimestamp;

    public SlorderDraft() {
    }

    public SlorderDraft(Date createdTimestamp) {
        this.createdTimestamp = createdTimestamp;
    }

    public Date getCreatedTimestamp() {
        return createdTimestamp;
    }

    public void setCreatedTimestamp(Date createdTimestamp) {
        this.createdTimestamp = createdTimestamp;
    }
}
