/*
 * Carries the Slorder id and name of one category as a JSON data object bound through its fields,
 * with unknown properties skipped. listCategories in SyncResource returns a list of these.
 */
package si.quasara.slorder.ecr.v1;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.Setter;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SlorderCategory {

    @Getter
    @Setter
    private String slorderId;

    @Getter
    @Setter
    private String name;

    /**
     * Used by Jackson, which then fills both fields directly.
     */
    public SlorderCategory() {
    }

    public SlorderCategory(String slorderId, String name) {
        this.slorderId = slorderId;
        this.name = name;
    }
}
