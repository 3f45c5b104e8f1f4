/*
 * Lists product tax statuses, each written to JSON as its lowercase code, e.g. SHIPPING as
 * "shipping".
 */
package si.quasara.woocommerce.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum TaxStatus {

    TAXABLE("taxable"), SHIPPING("shipping"), NONE("none");

    private String code;

    @JsonCreator
    TaxStatus(String code) {
        this.code = code;
    }

    @JsonValue
    public String getCode() {
        return code;
    }
}
