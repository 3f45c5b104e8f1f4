/*
 * A JSON value pairing a checksum's text with the algorithm that produced it. Jackson fills both
 * fields directly through the no-argument constructor. Code builds instances with the two-argument
 * constructor, and the two getters only read the fields back.
 */
package si.quasara.advantik.cloud.certificate;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The checksum of a file as text, with the algorithm that made it.
 */
@JsonAutoDetect(
		fieldVisibility = JsonAutoDetect.Visibility.ANY,
		getterVisibility = JsonAutoDetect.Visibility.NONE,
		setterVisibility = JsonAutoDetect.Visibility.NONE,
		isGetterVisibility = JsonAutoDetect.Visibility.NONE
)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Checksum {
	/**
	 * In the client test, the JSON "algorithm":"MD5" maps to the constant ChecksumAlgorithm.MD5.
	 */
	private ChecksumAlgorithm algorithm;
	private String value;

	public Checksum() {
	}

	public Checksum(ChecksumAlgorithm algorithm, String value) {
		this.algorithm = algorithm;
		this.value = value;
	}

	public ChecksumAlgorithm getAlgorithm() {
		return algorithm;
	}

	public String getValue() {
		return value;
	}
}
