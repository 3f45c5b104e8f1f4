package si.quasara.slorder.ecr.kafka;

/**
 * Opens a sales interval; its type is always SALES_STARTED.
 */
public class SalesStartedEvent extends SlorderEcrEvent<SalesIntervalData> {

    public SalesStartedEvent() {}

    public SalesStartedEvent(SalesIntervalData salesIntervalData, String venueId) {
        super(salesIntervalData, EcrEventType.SALES_STARTED, venueId);
    }
}
