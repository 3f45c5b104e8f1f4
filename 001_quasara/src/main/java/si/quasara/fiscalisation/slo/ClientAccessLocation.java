package si.quasara.fiscalisation.slo;

/**
 * Where the fiscal service is reached from: directly from Slovenia, through the vendor's proxy from
 * abroad, or over the MNZ network. The address of each can be set with the system property
 * "fiscalisation.slo.url.<name>".
 */
public enum ClientAccessLocation {
	DOMESTIC("https://blagajne.fu.gov.si:9003/v1/cash_registers"),
	FOREIGN("https://furs-proxy.vendor.example:9003/v1/cash_registers"),
	MNZ("https://blagajne.fu.gov.si:9003/v1/cash_registers");

	private final String defaultUrl;

	ClientAccessLocation(String defaultUrl) {
		this.defaultUrl = defaultUrl;
	}

	public String getUrl() {
		return System.getProperty("fiscalisation.slo.url." + name(), defaultUrl);
	}
}
