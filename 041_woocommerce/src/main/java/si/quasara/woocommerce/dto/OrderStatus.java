/*
 * Order status with the code the store's JSON uses; @JsonValue makes Jackson write each constant
 * as its code and also match incoming codes back to constants.
 */
package si.quasara.woocommerce.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum OrderStatus {

    /**
     * JSON carries the lowercase codes, e.g. ON_HOLD is written as "on-hold".
     */
    PENDING("pending"), PROCESSING("processing"), ON_HOLD("on-hold"), COMPLETED("completed"),
    CANCELLED("cancelled"), REFUNDED("refunded"), FAILED("failed"), TRASH("trash");

    private String code;

    @JsonCreator
    OrderStatus(String code) {
        this.code = code;
    }

    @JsonValue
    public String getCode() {
        return code;
    }
}
