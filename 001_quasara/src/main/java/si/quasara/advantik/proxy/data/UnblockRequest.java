/*
 * The bean that saveRequest takes. It records who asks (VAT id, company, organisation unit,
 * initiator), a comment, two dates and the request code. The same requestCode and vatId are the
 * path arguments of getUnblockCode, which returns the code as text. Only getters are public, so
 * the values are set through a constructor.
 */
package si.quasara.advantik.proxy.data;

import java.util.Date;

/**
 * A blocked installation's request for an unblock code.
 */
public class UnblockRequest {

    private Date timestamp;
    private String requestCode;
    private String vatId;
    private String companyName;
    private String orgUnitName;
    private String initiator;
    private String comment;
    private Date blockDate;

    public UnblockRequest() {
    }

    public UnblockRequest(Date timestamp, String requestCode, String vatId, String companyName, String orgUnitName,
                          String initiator, String comment, Date blockDate) {
        this.timestamp = timestamp;
        this.requestCode = requestCode;
        this.vatId = vatId;
        this.companyName = companyName;
        this.orgUnitName = orgUnitName;
        this.initiator = initiator;
        this.comment = comment;
        this.blockDate = blockDate;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public String getRequestCode() {
        return requestCode;
    }

    public String getVatId() {
        return vatId;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getOrgUnitName() {
        return orgUnitName;
    }

    public String getInitiator() {
        return initiator;
    }

    public String getComment() {
        return comment;
    }

    public Date getBlockDate() {
        return blockDate;
    }
}
