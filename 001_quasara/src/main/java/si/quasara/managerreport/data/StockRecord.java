/*
 * Gathers an organization unit's stock entries into one JSON record: the constructor fixes the
 * identifying fields and addEntry appends entries one at a time, with Jackson reading the private
 * fields directly.
 */
package si.quasara.managerreport.data;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * The stock of an organization unit, identified by its company's VAT number and its own id.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class StockRecord {

    private final String vatNumber;
    private final String organizationUnitId;
    private final String organizationUnitName;
    private final Source source;
    /**
     * Starts empty and only grows; entries keep insertion order, and duplicates or nulls are not
     * rejected.
     */
    private final List<StockEntry> entries = new ArrayList<>();

    public StockRecord(String vatNumber, String organizationUnitId, String organizationUnitName, Source source) {
        this.vatNumber = vatNumber;
        this.organizationUnitId = organizationUnitId;
        this.organizationUnitName = organizationUnitName;
        this.source = source;
    }

    public void addEntry(StockEntry entry) {
        entries.add(entry);
    }
}
