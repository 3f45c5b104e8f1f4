package si.quasara.bentral.dto;

import java.math.BigDecimal;
import java.util.Date;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One part of a reservation's payment. The method selected is the guest's choice, e.g. "cc" for a
 * credit card; the date may be missing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PaymentPart {

    @JsonProperty("type")
    private PaymentType type;

    @JsonProperty("amount")
    private BigDecimal amount;

    @JsonProperty("date")
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd")
    private Date date;

    @JsonProperty("methodSelected")
    private String methodSelected;

    public PaymentType getType() {
        return type;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public Date getDate() {
        return date;
    }

    public String getMethodSelected() {
        return methodSelected;
    }
}
