/*
 * Carries one meal of a daily offer as JSON, read and written through the fields alone. The
 * no-argument constructor lets Jackson build it from a body, and the other one sets all three
 * values.
 */
package si.quasara.blagajna.mealregistration.service.api.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * One meal of a daily offer; selected marks the meal that the user has chosen.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class DailyOfferLine implements Serializable {

    private Long id;

    private String name;

    /**
     * This is a primitive, so a body without this property yields a line that is not selected.
     */
    private boolean selected;

    public DailyOfferLine() {
    }

    public DailyOfferLine(Long id, String name, boolean selected) {
        this.id = id;
        this.name = name;
        this.selected = selected;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isSelected() {
        return selected;
    }
}
