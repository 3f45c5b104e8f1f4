/*
 * Holds the EMV values of one transaction as set by the constructor, with no setters and no checks
 * or conversions. Fields are read back unchanged through getters. The cryptogram information is
 * held already decoded as a CryptogramType rather than as hex text.
 */
package si.quasara.bankart;

/**
 * The EMV card data of a transaction, as printed on the slip. All values are hexadecimal text
 * except the application preferred name.
 */
public class EmvData {

    private final String aid;
    private final String apn;
    private final String tvr;
    private final String cvmr;
    private final String applicationCryptogram;
    /**
     * May be null, which is what forCryptogramInformationData returns for an empty value or the
     * reserved bit pattern.
     */
    private final CryptogramType cryptogramInformationData;

    public EmvData(String aid, String apn, String tvr, String cvmr, String applicationCryptogram,
                   CryptogramType cryptogramInformationData) {
        this.aid = aid;
        this.apn = apn;
        this.tvr = tvr;
        this.cvmr = cvmr;
        this.applicationCryptogram = applicationCryptogram;
        this.cryptogramInformationData = cryptogramInformationData;
    }

    public String getAid() {
        return aid;
    }

    public String getApn() {
        return apn;
    }

    public String getTvr() {
        return tvr;
    }

    public String getCvmr() {
        return cvmr;
    }

    public String getApplicationCryptogram() {
        return applicationCryptogram;
    }

    public CryptogramType getCryptogramInformationData() {
        return cryptogramInformationData;
    }
}
