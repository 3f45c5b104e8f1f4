/*
 * Adds the unsigned value of each byte to an int and returns that sum XORed with 0xFFFF; reset,
 * also run by the constructor, zeroes it.
 */
package si.quasara.mobile.orderman.driver.internal;

import si.quasara.common.util.CheckSumCalculator;

public class Inverted16ChecksumCalculator implements CheckSumCalculator {
    private int sum;

    public Inverted16ChecksumCalculator() {
        reset();
    }

    public void update(byte b) {
        sum += b&0xff;
    }

    public int getCheckSum() {
        return sum ^ 0xFFFF;
    }

    public void reset() {
        sum = 0x0000;
    }
}
