package si.quasara.slorder.ecr.v1;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import jakarta.validation.constraints.NotBlank;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Fields shared by a product sent in the initialization packet and one created later.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class AbstractProduct {

    @Getter
    @Setter
    @NotBlank
    private String name;

    @Getter
    @Setter
    private String description;

    @Getter
    @Setter
    @NotBlank
    private String posId;

    @Getter
    @Setter
    private boolean enabled;

    @Getter
    @Setter
    private boolean deleted;

    @Getter
    private List<String> mandatoryLabels = new ArrayList<>();

    @Getter
    private List<String> optionalLabels = new ArrayList<>();

    @Getter
    private List<Price> prices = new ArrayList<>();
}
