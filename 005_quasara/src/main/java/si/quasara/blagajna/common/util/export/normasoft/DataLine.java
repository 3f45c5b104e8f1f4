/*
 * One exported row, a product at an organization unit with its quantity, which Jackson writes from
 * the fields.
 */
package si.quasara.blagajna.common.util.export.normasoft;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonAutoDetect(
        fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
class DataLine {

    private String productCode;
    private String productName;
    private MyQuantity quantity;
    private String organizationUnitCode;

    DataLine(String productCode, String productName, MyQuantity quantity, String organizationUnitCode) {
        this.productCode = productCode;
        this.productName = productName;
        this.quantity = quantity;
        this.organizationUnitCode = organizationUnitCode;
    }

    /**
     * Merge key for Consumptions.compact; amount and metric are left out, so rows that differ only
     * in quantity are combined.
     */
    String getIdent() {
        return productCode + " - " + productName + " - " + organizationUnitCode;
    }

    /**
     * Replaces the held quantity with the sum; the ident check is an assert and runs only when
     * assertions are enabled.
     */
    void add(DataLine line) {
        assert getIdent().equals(line.getIdent());
        this.quantity = this.quantity.add(line.getQuantity());
    }

    MyQuantity getQuantity() {
        return quantity;
    }
}
