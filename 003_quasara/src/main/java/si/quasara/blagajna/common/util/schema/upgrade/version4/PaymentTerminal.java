/*
 * Jackson-bound record of a payment terminal, read from old JSON. Fields bind through
 * @JsonProperty on private fields; there are no setters, and Jackson uses the implicit no-argument
 * constructor. Unknown keys are skipped. Equality covers all five fields, so two entries are equal
 * only if every value matches.
 */
package si.quasara.blagajna.common.util.schema.upgrade.version4;

import java.util.Objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import si.quasara.blagajna.common.workstation.data.PaymentTerminalType;

/**
 * Persisted shape of one payment terminal in the old JSON list that version 4 moves into its own
 * table.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PaymentTerminal {

    /**
     * The JSON keys are named explicitly, so renaming these fields does not change which keys are
     * read.
     */
    @JsonProperty("id")
    private String id;

    @JsonProperty("name")
    private String name;

    @JsonProperty("description")
    private String description;

    @JsonProperty("ip")
    private String ip;

    /**
     * The type is read into the PaymentTerminalType enum.
     */
    @JsonProperty("type")
    private PaymentTerminalType type;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getIp() {
        return ip;
    }

    public PaymentTerminalType getType() {
        return type;
    }

    /**
     * getClass() rather than instanceof, so a subclass instance is never equal. type is an enum
     * and is compared with ==.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PaymentTerminal that = (PaymentTerminal) o;
        return Objects.equals(id, that.id) && Objects.equals(name, that.name) && Objects.equals(description, that.description)
                && Objects.equals(ip, that.ip) && type == that.type;
    }

    /**
     * Hashes the same five fields that equals compares.
     */
    @Override
    public int hashCode() {
        return Objects.hash(id, name, description, ip, type);
    }
}
