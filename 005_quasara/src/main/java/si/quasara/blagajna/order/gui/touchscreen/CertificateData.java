/*
 * Pairs a certificate file with its password, exposed only through getters; the shared EMPTY
 * instance, made by the private no-argument constructor, leaves both fields null.
 */
package si.quasara.blagajna.order.gui.touchscreen;

import java.io.File;

public class CertificateData {
	
	public static CertificateData EMPTY = new CertificateData();
	
	private File certFile;
	private String password;
	
	private CertificateData() {
		
	}
	
	public CertificateData(File certFile, String password) {
		super();
		this.certFile = certFile;
		this.password = password;
	}
	public File getCertFile() {
		return certFile;
	}
	public String getPassword() {
		return password;
	}

}
