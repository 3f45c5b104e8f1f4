/*
 * Binds the POS init data to JSON through its fields only, skipping unknown properties. Each list
 * holds one kind of data and must hold at least one entry when validated.
 */
package si.quasara.slorder.ecr.v1;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import jakarta.validation.constraints.NotEmpty;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/**
 * Initialization data sent by the POS: service points, categories and products.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class PosInitPacket {

    @Getter
    @NotEmpty
    private List<ServicePoint> servicePoints = new ArrayList<>();

    @Getter
    @NotEmpty
    private List<Category> categories = new ArrayList<>();

    @Getter
    @NotEmpty
    private List<Product> products = new ArrayList<>();

    public PosInitPacket() {

    }
}
