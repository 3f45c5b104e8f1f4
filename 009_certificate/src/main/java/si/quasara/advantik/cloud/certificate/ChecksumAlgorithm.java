/*
 * Lists the checksum algorithms a caller can name; MD5 is the only constant.
 */
package si.quasara.advantik.cloud.certificate;

public enum ChecksumAlgorithm {
	MD5;
}
