package si.quasara.blagajna.order.data;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Settings of a sales order kept as JSON in zzString2: the order of another system that it stands
 * for.
 */
@JsonAutoDetect(
        fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE
)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SalesOrderAdditionalProperties {

    private RelatedOrderData relatedOrderData;

    public RelatedOrderData getRelatedOrderData() {
        return relatedOrderData;
    }

    public void setRelatedOrderData(RelatedOrderData relatedOrderData) {
        this.relatedOrderData = relatedOrderData;
    }
}
