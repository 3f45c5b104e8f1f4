/*
 * Sales-period event whose type the constructor fixes to SALES_FINISHED; Jackson uses the
 * no-argument constructor.
 */
package si.quasara.slorder.ecr.kafka;

public class SalesFinishedEvent extends SlorderEcrEvent<SalesIntervalData> {

    public SalesFinishedEvent() {}

    public SalesFinishedEvent(SalesIntervalData salesIntervalData, String venueId) {
        super(salesIntervalData, EcrEventType.SALES_FINISHED, venueId);
    }
}
