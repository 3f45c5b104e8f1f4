package si.quasara.blagajna.testsupport;

import java.io.File;

/**
 * A PKCS12 certificate with its key, issued by keytool to a tax number, as the tax authority
 * issues one to a cash register's owner.
 */
public class FiscalCertificate {

	public static final String PASSWORD = "secret";

	public static File create(long taxNumber) throws Exception {
		File cert = new File(System.getProperty("java.io.tmpdir"), "t_fiscal_" + System.nanoTime() + ".p12");
		cert.deleteOnExit();
		Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
				"-genkeypair", "-alias", "cash-register", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
				"-storetype", "PKCS12", "-keystore", cert.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD,
				"-dname", "CN=Test cash register, SERIALNUMBER=" + taxNumber + ", C=SI").inheritIO().start();
		if (keytool.waitFor() != 0) {
			throw new IllegalStateException("keytool failed");
		}
		return cert;
	}
}
