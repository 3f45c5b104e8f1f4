package si.quasara.advantik.proxy.data;

import java.util.Date;

/**
 * A workstation of a customer's installation as the proxy web service knows it. mgStrankeWorkstationId
 * is the customer workstation that the installation is mapped to, null while it is unknown;
 * updatedTimestamp is when the proxy web service last updated the record.
 */
public class WorkstationData {

    private String uuid;
    private String name;
    private String code;
    private String receiptHeader;
    private String taxNumber;
    private WorkstationType type;
    private String appVersion;
    private String organizationUnit;
    private boolean deleted;
    private Long mgStrankeWorkstationId;
    private Date updatedTimestamp;

    public WorkstationData() {
    }

    public WorkstationData(String uuid, String name, String code, String receiptHeader, String taxNumber,
                           WorkstationType type, String appVersion, String organizationUnit, boolean deleted) {
        this.uuid = uuid;
        this.name = name;
        this.code = code;
        this.receiptHeader = receiptHeader;
        this.taxNumber = taxNumber;
        this.type = type;
        this.appVersion = appVersion;
        this.organizationUnit = organizationUnit;
        this.deleted = deleted;
    }

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public String getReceiptHeader() {
        return receiptHeader;
    }

    public String getTaxNumber() {
        return taxNumber;
    }

    public WorkstationType getType() {
        return type;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getOrganizationUnit() {
        return organizationUnit;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public Long getMgStrankeWorkstationId() {
        return mgStrankeWorkstationId;
    }

    public Date getUpdatedTimestamp() {
        return updatedTimestamp;
    }
}
