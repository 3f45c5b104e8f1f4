package si.quasara.slorder.ecr.v1;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.time.Month;

import lombok.Getter;
import lombok.Setter;

/**
 * Interval of days within a year, such as 15 MARCH to 30 APRIL.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SubYearDateInterval {

    @Getter
    @Setter
    private int fromDay;

    @Getter
    @Setter
    private Month fromMonth;

    @Getter
    @Setter
    private int toDay;

    @Getter
    @Setter
    private Month toMonth;
}
