/*
 * Keeps one latestOk date, stored as Base64 of its epoch milliseconds written in decimal, and
 * measures the days from it to today against a 270-day threshold.
 */
package si.quasara.blagajna.common.workstation.data;

import java.util.Date;

import org.apache.commons.codec.binary.Base64;

import si.quasara.common.util.DateUtils;

public class MicroPosProtectionData {

    public static final String PROPERTY_KEY = "MicroPos.COUNTER_CHECKSUM";

    public static final int DELAY_DAYS_THRESHOLD = 270;

    public Date latestOk;

    public MicroPosProtectionData(String data) {
        // A null or empty string starts the count from the current moment; otherwise the decoded
        // text must parse as a long, or NumberFormatException is thrown.
        this((data != null && !data.isEmpty()) ? deserialize(data) : new Date());
    }

    public MicroPosProtectionData(Date date) {
        latestOk = date;
    }

    private static Date deserialize(String data) {
        return new Date(Long.parseLong(new String(Base64.decodeBase64(data.getBytes()))));
    }

    public String serialize() {
        return new String(Base64.encodeBase64(String.valueOf(latestOk.getTime()).getBytes()));
    }

    private int getDaysDiff() {
        return DateUtils.getDaysDiff(latestOk, DateUtils.today());
    }

    /**
     * Four times the days past the threshold: 280 days after latestOk gives (280 - 270) * 4 = 40,
     * and anything under 270 days gives a negative result.
     */
    public int getFactor() {
        return getDaysOverThreshold() * 4;
    }

    private int getDaysOverThreshold() {
        return getDaysDiff() - DELAY_DAYS_THRESHOLD;
    }

    public boolean isOverThreshold() {
        return getDaysOverThreshold() > 0;
    }

}
