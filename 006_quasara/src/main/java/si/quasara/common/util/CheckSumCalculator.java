/*
 * Takes bytes one at a time and gives a checksum as an int.
 */
package si.quasara.common.util;

public interface CheckSumCalculator {
    void update(byte b);
    int getCheckSum();
    void reset();
}
