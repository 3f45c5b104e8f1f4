/*
 * Collects one organization unit's report before it is sent as JSON, with Jackson reading the
 * private fields directly. The constructor fixes the identifying fields, and the add methods
 * append sales intervals, open tables, work log events and credentials one at a time.
 */
package si.quasara.managerreport.data;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalTime;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

/**
 * The manager report of an organization unit, identified by its company's VAT number and its own
 * id: recent sales intervals, open tables, work log events and the users who may view it.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class ReportRecord {

    private final String vatNumber;
    private final String organizationUnitId;
    private final String organizationUnitName;
    private final Source source;
    /**
     * The time of day the business day starts, e.g. "04:00:00.000".
     */
    @JsonSerialize(using = ToStringSerializer.class)
    private LocalTime dayBoundary;
    /**
     * Each list starts empty, is never replaced and only grows in insertion order; the add methods
     * accept duplicates and nulls without checking.
     */
    private final List<SalesIntervalData> salesIntervalData = new ArrayList<>();
    private final List<OpenTableData> openTableData = new ArrayList<>();
    private final List<WorkLogEvent> workLogEvents = new ArrayList<>();
    private final List<Credentials> credentials = new ArrayList<>();

    public ReportRecord(String vatNumber, String organizationUnitId, String organizationUnitName, Source source) {
        this.vatNumber = vatNumber;
        this.organizationUnitId = organizationUnitId;
        this.organizationUnitName = organizationUnitName;
        this.source = source;
    }

    /**
     * The day boundary is the only field that can change after construction, and it stays null
     * until this is called.
     */
    public void setDayBoundary(LocalTime dayBoundary) {
        this.dayBoundary = dayBoundary;
    }

    public void addSalesIntervalData(SalesIntervalData salesIntervalData) {
        this.salesIntervalData.add(salesIntervalData);
    }

    public void addOpenTableData(OpenTableData openTableData) {
        this.openTableData.add(openTableData);
    }

    public void addWorkLogEvent(WorkLogEvent workLogEvent) {
        workLogEvents.add(workLogEvent);
    }

    /**
     * Credentials are appended like the other entries, so the same one added twice appears twice
     * in the report.
     */
    public void addCredentials(Credentials credentials) {
        this.credentials.add(credentials);
    }
}
