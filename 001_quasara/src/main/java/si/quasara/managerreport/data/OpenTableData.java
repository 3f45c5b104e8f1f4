/*
 * Holds one open order as JSON-ready data: Jackson reads the private final fields directly and
 * ignores getters and setters, so whatever the constructor receives is exactly what is written
 * out.
 */
package si.quasara.managerreport.data;

import java.util.Date;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * An open order (table) with its service points, sales agent, total and lines.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class OpenTableData {

    private final String orderId;
    private final String servicePoints;
    private final String salesAgentName;
    private final Money grossTotal;
    private final String comment;
    private final Date timestamp;
    private final Date inactiveTimestamp;
    private final List<Line> lines;

    /**
     * Stores each argument as given, with no checks, so nulls are kept; the lines list is held by
     * reference, so later changes to it show up in this object.
     */
    public OpenTableData(String orderId, String servicePoints, String salesAgentName, Money grossTotal, String comment,
            Date timestamp, Date inactiveTimestamp, List<Line> lines) {
        this.orderId = orderId;
        this.servicePoints = servicePoints;
        this.salesAgentName = salesAgentName;
        this.grossTotal = grossTotal;
        this.comment = comment;
        this.timestamp = timestamp;
        this.inactiveTimestamp = inactiveTimestamp;
        this.lines = lines;
    }
}
