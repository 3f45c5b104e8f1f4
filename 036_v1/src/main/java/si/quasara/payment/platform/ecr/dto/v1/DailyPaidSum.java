/*
 * Jackson fills the store id, date and amount straight into fields; only the amount can be read
 * back, and unknown JSON properties are skipped.
 */
package si.quasara.payment.platform.ecr.dto.v1;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;
import java.util.Date;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE,
                setterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class DailyPaidSum
{
    private String storeId;
    private Date date;
    /**
     * BigDecimal keeps the JSON number's decimal digits as sent; null when the amount is absent.
     */
    private BigDecimal amount;


    public BigDecimal getAmount()
    {
        // Returns null when no amount came in the response.
        return amount;
    }
}
