/*
 * Lists product stock states; @JsonValue makes each constant read and write as its code, e.g.
 * ON_BACKORDER as "onbackorder".
 */
package si.quasara.woocommerce.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum StockStatus {

    IN_STOCK("instock"),
    OUT_OF_STOCK("outofstock"),
    ON_BACKORDER("onbackorder");

    private String code;

    @JsonCreator
    StockStatus(String code) {
        this.code = code;
    }

    @JsonValue
    public String getCode() {
        return code;
    }
}
