/*
 * Holds a fund transfer result that Jackson reads into fields; in the test
 * {"id":"T1","status":"INITIATED","amount":3.00} maps to id T1 and status
 * FundTransferStatus.INITIATED.
 */
package si.quasara.payment.platform.ecr.dto.v1;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE,
                setterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class FundTransfer
{
    private String id;
    /**
     * The status text must match a FundTransferStatus constant, or mapping fails unless the mapper
     * is configured otherwise.
     */
    private FundTransferStatus status;
    private FundTransferType type;
    /**
     * Null when amount is absent from the response.
     */
    private BigDecimal amount;


    public String getId()
    {
        return id;
    }


    public FundTransferStatus getStatus()
    {
        return status;
    }


    public BigDecimal getAmount()
    {
        return amount;
    }
}
