/*
 * Reports a change in a fund transfer's status: Jackson fills the transfer id, its type and the
 * new status into fields, the getters return them, and toString prints all three.
 */
package si.quasara.payment.platform.ecr.dto.v1.notification;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import si.quasara.payment.platform.ecr.dto.v1.FundTransferStatus;
import si.quasara.payment.platform.ecr.dto.v1.FundTransferType;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE,
                setterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class FundTransferStatusUpdate
{
    private String fundTransferId;
    private FundTransferType type;
    /**
     * Only the new status is carried; the previous status is not part of the update.
     */
    private FundTransferStatus newStatus;


    /**
     * Returns null when fundTransferId was absent from the notification.
     */
    public String getFundTransferId()
    {
        return fundTransferId;
    }


    public FundTransferType getType()
    {
        return type;
    }


    public FundTransferStatus getNewStatus()
    {
        return newStatus;
    }


    @Override
    public String toString()
    {
        // Null fields print as the word null, so a partly filled update still formats.
        return "FundTransferStatusUpdate{fundTransferId=" + fundTransferId + ", type=" + type + ", newStatus=" + newStatus + "}";
    }
}
