package si.quasara.blagajna.product.catalog.data;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Settings of a catalog product kept as JSON in zzString1: whether it is sold on Wolt, and
 * whether there only as an option of another product.
 */
@JsonAutoDetect(
        fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE
)
@JsonIgnoreProperties(ignoreUnknown = true)
public class CatalogProductAdditionalProperties {

    private boolean soldOnWolt;

    private boolean soldAsOptionOnWolt;

    public boolean isSoldOnWolt() {
        return soldOnWolt;
    }

    public void setSoldOnWolt(boolean soldOnWolt) {
        this.soldOnWolt = soldOnWolt;
    }

    public boolean isSoldAsOptionOnWolt() {
        return soldAsOptionOnWolt;
    }

    public void setSoldAsOptionOnWolt(boolean soldAsOptionOnWolt) {
        this.soldAsOptionOnWolt = soldAsOptionOnWolt;
    }
}
