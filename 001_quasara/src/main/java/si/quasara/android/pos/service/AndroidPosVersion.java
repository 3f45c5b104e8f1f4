package si.quasara.android.pos.service;

/**
 * Version of the Android POS application, as dotted numbers ("1.95", "1.95.2"). A missing part
 * counts as 0, so an empty version is lower than any other.
 */
public class AndroidPosVersion {

    private final int[] parts;

    public AndroidPosVersion(String version) {
        String[] texts = version == null || version.trim().isEmpty() ? new String[0] : version.trim().split("\\.");
        parts = new int[texts.length];
        for (int i = 0; i < texts.length; i++) {
            String digits = texts[i].replaceAll("^(\\d*).*$", "$1");
            parts[i] = digits.isEmpty() ? 0 : Integer.parseInt(digits);
        }
    }

    public boolean isGreaterThan(AndroidPosVersion other) {
        for (int i = 0; i < Math.max(parts.length, other.parts.length); i++) {
            int difference = part(i) - other.part(i);
            if (difference != 0) {
                return difference > 0;
            }
        }
        return false;
    }

    private int part(int index) {
        return index < parts.length ? parts[index] : 0;
    }
}
