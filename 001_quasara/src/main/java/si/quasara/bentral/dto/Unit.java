package si.quasara.bentral.dto;

import java.math.BigDecimal;
import java.util.Date;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import si.quasara.bentral.BentralItem;
import si.quasara.common.util.DateUtils;

/**
 * An accommodation unit of a reservation for the stay from fromDate to toDate. The name is the
 * charged item's name, the unit name the room, apartment or house itself.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class Unit implements BentralItem {

    @JsonProperty("name")
    private String name;

    @JsonProperty("unitName")
    private String unitName;

    @JsonProperty("type")
    private UnitType type;

    @JsonProperty("description")
    private String description;

    @JsonProperty("fromDate")
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd")
    private Date fromDate;

    @JsonProperty("toDate")
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd")
    private Date toDate;

    @JsonProperty("amount")
    private BigDecimal amount;

    @Override
    public String getName() {
        return name;
    }

    public String getUnitName() {
        return unitName;
    }

    public UnitType getType() {
        return type;
    }

    @Override
    public String getDescription() {
        return description;
    }

    public Date getFromDate() {
        return fromDate;
    }

    public Date getToDate() {
        return toDate;
    }

    /**
     * The price of one night.
     */
    @Override
    public BigDecimal getAmount() {
        return amount;
    }

    /**
     * The nights of the stay, e.g. 3 from the 1st to the 4th.
     */
    @Override
    public BigDecimal getChargedQuantity() {
        return new BigDecimal(DateUtils.getDaysDiff(fromDate, toDate));
    }
}
