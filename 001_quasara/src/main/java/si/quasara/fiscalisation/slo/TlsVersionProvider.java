package si.quasara.fiscalisation.slo;

/**
 * Holds the TLS protocol used for connections to the fiscal service.
 */
public class TlsVersionProvider {
	private static final TlsVersionProvider INSTANCE = new TlsVersionProvider();

	private String version = "TLSv1.2";

	public static TlsVersionProvider getInstance() {
		return INSTANCE;
	}

	public void setToNewVersion() {
		version = "TLSv1.2";
	}

	public void setToOldVersion() {
		version = "TLSv1";
	}

	public String getVersion() {
		return version;
	}
}
