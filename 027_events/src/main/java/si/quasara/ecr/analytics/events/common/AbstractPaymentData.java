/*
 * Holds the document id, amount and currency shared by payment records, and maps them to and from
 * JSON through the fields themselves rather than through accessors.
 */
package si.quasara.ecr.analytics.events.common;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;

/**
 * Jackson reads and writes the private fields directly and ignores getters, so JSON names come
 * only from the field annotations; unknown JSON properties are skipped instead of raising an
 * error.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY,
                getterVisibility = Visibility.NONE,
                setterVisibility = Visibility.NONE,
                isGetterVisibility = Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class AbstractPaymentData {

    @JsonProperty("documentId")
    private String documentId;

    @JsonProperty("amount")
    private BigDecimal amount;

    @JsonProperty("currency")
    private String currency;

    public AbstractPaymentData(final String documentId, final BigDecimal amount, final String currency) {
        this.documentId = documentId;
        this.amount = amount;
        this.currency = currency;
    }

    public String getDocumentId() {
        return documentId;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public String getCurrency() {
        return currency;
    }
}
