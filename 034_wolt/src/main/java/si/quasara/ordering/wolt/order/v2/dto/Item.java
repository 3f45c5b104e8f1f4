/*
 * One ordered item as Jackson reads it. The name comes through NamedDto, and this class adds the
 * count, the POS id, the price, the chosen options and the substitution settings. Nested JSON
 * objects map into ItemPrice, Option and SubstitutionSettings instances.
 */
package si.quasara.ordering.wolt.order.v2.dto;

import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.ANY;
import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.NONE;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import si.quasara.ordering.wolt.dto.NamedDto;

@JsonAutoDetect(fieldVisibility = ANY, getterVisibility = NONE, setterVisibility = NONE, isGetterVisibility = NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Item extends NamedDto {

    /**
     * Defaults to 0 when count is missing; in the test it is 2.
     */
    @JsonProperty(value = "count")
    private int count;

    /**
     * Read as a String; the test sends "17" and expects it unchanged.
     */
    @JsonProperty(value = "pos_id")
    private String posId;

    /**
     * Holds the unit price; with count 2 and a unit price of 625 minor units, the unit amount
     * reads 6.25 and nothing here multiplies it by the count.
     */
    @JsonProperty(value = "item_price")
    private ItemPrice itemPrice;

    /**
     * Empty when "options" is absent.
     */
    @JsonProperty(value = "options")
    private List<Option> options = new ArrayList<>();

    /**
     * Null when substitution_settings is missing from the JSON.
     */
    @JsonProperty(value = "substitution_settings")
    private SubstitutionSettings substitutionSettings;

    public int getCount() {
        return count;
    }

    public String getPosId() {
        return posId;
    }

    public ItemPrice getItemPrice() {
        return itemPrice;
    }

    /**
     * Returns the stored list itself, so changes a caller makes show up in this item.
     */
    public List<Option> getOptions() {
        return options;
    }

    public SubstitutionSettings getSubstitutionSettings() {
        return substitutionSettings;
    }
}
