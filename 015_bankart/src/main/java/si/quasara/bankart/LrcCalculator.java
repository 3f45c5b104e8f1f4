package si.quasara.bankart;

/**
 * Longitudinal redundancy check: the XOR of all bytes.
 */
public class LrcCalculator {

    public byte calculate(byte[] bytes) {
        return calculate(bytes, 0, bytes.length);
    }

    public byte calculate(byte[] bytes, int from, int to) {
        byte lrc = 0;
        for (int i = from; i < to; i++) {
            lrc ^= bytes[i];
        }
        return lrc;
    }
}
