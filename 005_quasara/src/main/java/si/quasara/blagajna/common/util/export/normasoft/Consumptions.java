/*
 * Gathers consumption lines for one period, grouped by order type, so that Jackson can write them
 * as JSON from the fields; getters and setters are hidden from autodetection. Callers create it,
 * call add once per source row, then call compact once before serializing, which merges matching
 * lines through DataLine.add and MyQuantity.add.
 */
package si.quasara.blagajna.common.util.export.normasoft;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import si.quasara.blagajna.common.rest.jackson.CustomDateDeserializer;
import si.quasara.blagajna.common.rest.jackson.CustomDateSerializer;
import si.quasara.common.data.DateTimeInterval;

@JsonAutoDetect(
        fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
class Consumptions {

    @JsonDeserialize(using = CustomDateDeserializer.class)
    @JsonSerialize(using = CustomDateSerializer.class)
    private Date createdDate;

    @JsonDeserialize(using = CustomDateDeserializer.class)
    @JsonSerialize(using = CustomDateSerializer.class)
    private Date dataFromDate;

    @JsonDeserialize(using = CustomDateDeserializer.class)
    @JsonSerialize(using = CustomDateSerializer.class)
    private Date dataToDate;

    /**
     * Keyed by order type, and serialized as the "data" object; each list keeps the order of add
     * calls until compact replaces it.
     */
    private Map<String, List<DataLine>> data = new HashMap<>();


    /**
     * The interval must not be null; only its from and to dates are kept.
     */
    Consumptions(Date createdDate, DateTimeInterval dateTimeInterval) {
        this.createdDate = createdDate;
        dataFromDate = dateTimeInterval.getFromDate();
        dataToDate = dateTimeInterval.getToDate();
    }


    /**
     * Creates the list the first time an order type is seen, then appends an unmerged line, so
     * duplicates remain until compact runs.
     */
    void add(String orderType, String productCode, String productName, BigDecimal amount, String metricCode, String orgUnitCode) {
        if (!data.containsKey(orderType)) {
            data.put(orderType, new ArrayList<>());
        }
        data.get(orderType).add(new DataLine(productCode, productName, new MyQuantity(amount, metricCode), orgUnitCode));
    }


    void compact() {
        // go through every order type:
        for (Map.Entry<String, List<DataLine>> entry : data.entrySet()) {
            // compact data lines into a new map:
            Map<String, DataLine> compactedData = new HashMap<>();
            for (DataLine line : entry.getValue()) {
                // The first line seen for an ident is kept and later ones are summed into it; for
                // example, amounts 2 and 3 for the same product and unit become one line with 5.
                // The new list follows HashMap order, not input order.
                if (!compactedData.containsKey(line.getIdent())) {
                    compactedData.put(line.getIdent(), line);
                } else {
                    compactedData.get(line.getIdent()).add(line);
                }
            }
            // set new list of compacted lines as a new data:
            entry.setValue(new ArrayList<>(compactedData.values()));
        }
    }
}
