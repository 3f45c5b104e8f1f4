/*
 * Carries one balance account with its id, adyenId, owner, merchant and available amount, plus
 * whether payout is allowed. Jackson reads and writes the private fields directly, because getter,
 * setter and is-getter detection are switched off, and it drops unknown JSON properties instead of
 * failing. Every field carries a Bean Validation constraint, and the strings must also be
 * non-blank. There are no setters, so values come only from the public constructor or from
 * Jackson.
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
public class BalanceAccount
{
    @NotBlank
    private String id;

    @NotBlank
    private String adyenId;

    @NotNull
    private PaymentPlatformOwner owner;

    @NotBlank
    private String merchantId;

    @NotBlank
    private String merchantName;

    @NotNull
    private BigDecimal availableAmount;

    @NotNull
    private Boolean allowPayout;


    /**
     * Jackson needs a no-argument constructor to create the object before it fills the fields
     * reflectively.
     */
    protected BalanceAccount()
    {
    }


    /**
     * The constructor checks nothing. The constraints above apply only when a validator runs on
     * the finished object.
     */
    public BalanceAccount(String id, String adyenId, PaymentPlatformOwner owner, String merchantId,
                          String merchantName, BigDecimal availableAmount, Boolean allowPayout)
    {
        this.id = id;
        this.adyenId = adyenId;
        this.owner = owner;
        this.merchantId = merchantId;
        this.merchantName = merchantName;
        this.availableAmount = availableAmount;
        this.allowPayout = allowPayout;
    }


    public String getId()
    {
        return id;
    }


    public String getAdyenId()
    {
        return adyenId;
    }


    public PaymentPlatformOwner getOwner()
    {
        return owner;
    }


    public String getMerchantId()
    {
        return merchantId;
    }


    public String getMerchantName()
    {
        return merchantName;
    }


    public BigDecimal getAvailableAmount()
    {
        return availableAmount;
    }


    public Boolean getAllowPayout()
    {
        return allowPayout;
    }
}
