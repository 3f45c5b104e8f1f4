package si.quasara.bankart;

/**
 * Kind of application cryptogram, from the two high bits of the EMV cryptogram information data
 * (tag 9F27).
 */
public enum CryptogramType {
    AAC("00"),
    TC("40"),
    ARQC("80");

    private final String value;

    CryptogramType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Null for an empty value or the reserved bit pattern.
     */
    public static CryptogramType forCryptogramInformationData(String hex) {
        if (hex == null || hex.isEmpty()) {
            return null;
        }
        String type = String.format("%02X", Integer.parseInt(hex, 16) & 0xC0);
        for (CryptogramType cryptogramType : values()) {
            if (cryptogramType.value.equals(type)) {
                return cryptogramType;
            }
        }
        return null;
    }
}
