/*
 * Holds a sales period's id and its start and finish times, set only through the constructor.
 * HmacUtils signs only the salesId.
 */
package si.quasara.slorder.ecr.kafka;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

/**
 * Jackson reads and writes the private fields directly and ignores getters. Unknown JSON
 * properties are skipped instead of failing.
 */
@JsonAutoDetect(
        fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE
)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SalesIntervalData {

    private String salesId;
    private Date startTimestamp;
    private Date finishedTimestamp;

    /**
     * Lets Jackson create an empty instance before filling its fields; other code must use the
     * full constructor.
     */
    protected SalesIntervalData() {
    }

    public SalesIntervalData(String salesId, Date startTimestamp, Date finishedTimestamp) {
        this.salesId = salesId;
        this.startTimestamp = startTimestamp;
        this.finishedTimestamp = finishedTimestamp;
    }

    public String getSalesId() {
        return salesId;
    }

    public Date getStartTimestamp() {
        return startTimestamp;
    }

    public Date getFinishedTimestamp() {
        return finishedTimestamp;
    }
}
