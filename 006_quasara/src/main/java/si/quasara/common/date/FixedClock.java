/*
 * This Clock returns the same Date on every call until setFixedTimestamp changes it; it starts at
 * construction time.
 */
package si.quasara.common.date;

import java.util.Date;

public class FixedClock extends Clock {

    private Date fixedTimestamp;

    public FixedClock() {
        setFixedTimestamp(new Date());
    }

    public void setFixedTimestamp(Date fixedTimestamp) {
        this.fixedTimestamp = fixedTimestamp;
    }

    @Override
    public Date currentTime() {
        return fixedTimestamp;
    }

}
