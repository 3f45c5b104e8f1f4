package si.quasara.fiscalisation.slo.standin;

import java.io.File;

/**
 * A PKCS12 certificate with its key, issued by keytool to a tax number, as the tax authority
 * issues one to a cash register's owner. Started on its own (README), it writes one to the given
 * file for the fiscalisation settings wizard.
 */
public class FiscalCertificate {

	public static final String PASSWORD = "secret";

	public static void main(String[] args) throws Exception {
		create(Long.parseLong(args[0]), new File(args[1]));
		System.out.println("Certificate for tax number " + args[0] + " in " + args[1] + ", password " + PASSWORD);
	}

	public static File create(long taxNumber) throws Exception {
		File cert = new File(System.getProperty("java.io.tmpdir"), "t_fiscal_" + System.nanoTime() + ".p12");
		cert.deleteOnExit();
		return create(taxNumber, cert);
	}

	public static File create(long taxNumber, File cert) throws Exception {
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
