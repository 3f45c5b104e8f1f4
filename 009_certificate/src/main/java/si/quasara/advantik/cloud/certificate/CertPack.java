package si.quasara.advantik.cloud.certificate;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A certificate or certificate store file with its password and the checksum of the file. Jackson
 * reads and writes the fields directly, as in ExpiredMetaData; the file travels as Base64.
 */
@JsonAutoDetect(
		fieldVisibility = JsonAutoDetect.Visibility.ANY,
		getterVisibility = JsonAutoDetect.Visibility.NONE,
		setterVisibility = JsonAutoDetect.Visibility.NONE,
		isGetterVisibility = JsonAutoDetect.Visibility.NONE
)
@JsonIgnoreProperties(ignoreUnknown = true)
public class CertPack {
	private byte[] certFile;
	private String password;
	private Checksum checksum;

	public CertPack() {
	}

	public CertPack(byte[] certFile, String password, Checksum checksum) {
		this.certFile = certFile;
		this.password = password;
		this.checksum = checksum;
	}

	/**
	 * True when the pack holds no file.
	 */
	public boolean isEmpty() {
		return certFile == null || certFile.length == 0;
	}

	public byte[] getCertFile() {
		return certFile;
	}

	public String getPassword() {
		return password;
	}

	public Checksum getChecksum() {
		return checksum;
	}
}
