package si.quasara.mbills.service;

/**
 * Base addresses of the mBills service. The system properties "mbills.url.production" and
 * "mbills.url.staging" override them.
 */
public class HostnameProvider {

	public static String getProduction() {
		return System.getProperty("mbills.url.production", "https://pay.mbills.si/MBillsWS");
	}

	public static String getStaging() {
		return System.getProperty("mbills.url.staging", "https://demo.mbills.si/MBillsWS");
	}
}
