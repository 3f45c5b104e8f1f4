/*
 * A barcode value that Jackson reads and writes through the field, skipping unknown properties;
 * @NotBlank applies when the object is bean-validated.
 */
package si.quasara.cloud.inventory.revision.ecr.v1;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import jakarta.validation.constraints.NotBlank;

import java.util.Objects;

/**
 * Two barcodes are equal when their values are equal, so a set of them holds each value once.
 */
@JsonAutoDetect(fieldVisibility= JsonAutoDetect.Visibility.ANY, getterVisibility=JsonAutoDetect.Visibility.NONE, setterVisibility=JsonAutoDetect.Visibility.NONE, isGetterVisibility=JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Barcode {

    @NotBlank
    private String value;

    /**
     * No-argument constructor for Jackson.
     */
    public Barcode() {
    }

    public Barcode(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof makes null unequal and lets subclasses compare equal; two null values are
        // equal.
        return o instanceof Barcode && Objects.equals(value, ((Barcode) o).value);
    }

    @Override
    public int hashCode() {
        // Hash of the value alone, 0 for null; changing the value while a Barcode sits in a hash
        // set leaves it filed under the old hash.
        return Objects.hashCode(value);
    }
}
