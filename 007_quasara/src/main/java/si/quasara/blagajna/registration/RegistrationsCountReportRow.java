/*
 * Holds one row of the registrations count report, pairing a daily offer type name with a running
 * count that starts at the constructor's value.
 */
package si.quasara.blagajna.registration;

public class RegistrationsCountReportRow {

    private String dailyOfferTypeName;
    private Integer dailyOfferTypeCount;

    public RegistrationsCountReportRow(String dailyOfferTypeName, int dailyOfferTypeCount) {
        this.dailyOfferTypeName = dailyOfferTypeName;
        this.dailyOfferTypeCount = dailyOfferTypeCount;
    }

    public String getDailyOfferTypeName() {
        return dailyOfferTypeName;
    }

    public void setDailyOfferTypeName(String dailyOfferTypeName) {
        this.dailyOfferTypeName = dailyOfferTypeName;
    }

    public Integer getDailyOfferTypeCount() {
        return dailyOfferTypeCount;
    }

    /**
     * The count has no setter; the constructor always sets it, so it is never null and
     * incrementing cannot fail here.
     */
    public void increaseDailyOfferTypeCount() {
        dailyOfferTypeCount++;
    }
}
