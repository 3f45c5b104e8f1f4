/*
 * Request payload of filter conditions. Callers append conditions with addFilter, and Jackson
 * writes the private list under the key "filter", each entry as an object with field, operator and
 * value keys.
 */
package si.quasara.bizbox.estoritve.dto;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Posted conditions that narrow a document list, each a field, an operator and a value.
 *
 */
@JsonAutoDetect(fieldVisibility =  JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Filters {
    /**
     * The list starts empty, so serializing before any addFilter call gives an empty array rather
     * than null.
     */
    @JsonProperty("filter")
    private List<Filter> filters = new ArrayList<>();

    /**
     * Nothing is checked. Two calls with the same arguments give two entries, kept in call order,
     * and null arguments are written as JSON null.
     */
    public void addFilter(String field, FilterOperator operator, String value) {
        filters.add(new Filter(field, operator, value));
    }

    @JsonAutoDetect(fieldVisibility =  JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE,
            setterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Filter {
        @JsonProperty("field")
        private String field;
        @JsonProperty("operator")
        private FilterOperator operator;
        @JsonProperty("value")
        private String value;

        /**
         * The only constructor takes all three values. The fields are read by Jackson through
         * field visibility, since no getters exist.
         */
        public Filter(String field, FilterOperator operator, String value) {
            this.field = field;
            this.operator = operator;
            this.value = value;
        }
    }
}
