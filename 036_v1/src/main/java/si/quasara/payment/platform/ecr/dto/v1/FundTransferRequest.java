/*
 * Builds the body of a fund transfer request: callers fill it through setters, and Jackson writes
 * the fields directly because getter detection is off. The NotBlank and NotNull marks take effect
 * only where a Bean Validation validator is run on the object; this class never checks them
 * itself.
 */
package si.quasara.payment.platform.ecr.dto.v1;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.math.BigDecimal;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE,
                setterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class FundTransferRequest
{
    /**
     * When validated, NotBlank rejects null, empty and whitespace-only strings.
     */
    @NotBlank
    private String sourceBalanceAccountId;

    /**
     * NotNull still accepts zero or negative amounts.
     */
    @NotNull
    private BigDecimal amount;

    @NotBlank
    private String currency;

    /**
     * The test sends TERMINAL_RENTAL, which is written as the constant's name.
     */
    @NotNull
    private FundTransferType type;

    /**
     * Optional; with Jackson's default inclusion an unset value is still written as null.
     */
    private String initiatorReference;
    private String description;


    public void setSourceBalanceAccountId(final String sourceBalanceAccountId)
    {
        this.sourceBalanceAccountId = sourceBalanceAccountId;
    }


    public void setAmount(final BigDecimal amount)
    {
        // The scale is kept as given, so 3.00 is sent as 3.00.
        this.amount = amount;
    }


    public void setCurrency(final String currency)
    {
        this.currency = currency;
    }


    public void setType(final FundTransferType type)
    {
        this.type = type;
    }


    public void setInitiatorReference(final String initiatorReference)
    {
        this.initiatorReference = initiatorReference;
    }


    public void setDescription(final String description)
    {
        this.description = description;
    }
}
