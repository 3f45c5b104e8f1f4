/*
 * Holds a single voucher serial number so that it can be stored as JSON in an order line comment
 * and read back. Jackson is limited to fields, so the one field is written under the key
 * "SerialNumber". Unknown keys are skipped when reading. toJson and fromJson turn serialization
 * failures into a UserException with a fixed message.
 */
package si.quasara.blagajna.common.cashregister.vouchers.komunika;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;
import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.user.data.JsonSerDeserializer;
import si.quasara.common.UserException;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class KomunikaVoucher implements Serializable {
    @JsonProperty("SerialNumber")
    private String serialNumber;

    /**
     * The no-argument constructor lets Jackson create instances when reading JSON.
     */
    public KomunikaVoucher() {
    }

    public KomunikaVoucher(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    @NotNull public static String toJson(String value) {
        KomunikaVoucher komunikaVoucher = new KomunikaVoucher(value);
        try {
            return new JsonSerDeserializer().toJson(komunikaVoucher);
        } catch (JsonProcessingException e) {
            throw new UserException("Can not serialize voucher code.");
        }
    }

    @NotNull public static KomunikaVoucher fromJson(String json) {
        try {
            // The plugin's removal hook relies on this to recover the serial number from a voucher
            // line's comment.
            return (KomunikaVoucher) new JsonSerDeserializer().fromJson(json, KomunikaVoucher.class);
        } catch (JsonProcessingException e) {
            throw new UserException("Can not deserialize voucher comment.");
        } catch (IOException e) {
            throw new UserException("Can not deserialize voucher comment.");
        }
    }
}
