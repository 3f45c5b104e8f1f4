/*
 * Carries a merchant tax number and a store id for a terminal assignment; setters fill it and
 * Jackson writes the fields directly, since getters are not detected.
 */
package si.quasara.payment.platform.ecr.dto.v1;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import jakarta.validation.constraints.NotBlank;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE,
                setterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class TerminalAssignmentData
{
    /**
     * Both fields are marked NotBlank, which matters only if the object passes through a Bean
     * Validation validator.
     */
    @NotBlank
    private String merchantTaxNumber;

    @NotBlank
    private String storeId;


    /**
     * Stores the value as given, with no trimming or checks.
     */
    public void setMerchantTaxNumber(final String merchantTaxNumber)
    {
        this.merchantTaxNumber = merchantTaxNumber;
    }


    public void setStoreId(final String storeId)
    {
        this.storeId = storeId;
    }
}
