/*
 * Carries the switches chosen for one e-invoice export: whether to sign, wrap the XML in an
 * envelope, build an archive, and how many days until payment is due. The exporter reads it once
 * per export to pick its steps and file names.
 */
package si.quasara.blagajna.eslog;

import si.quasara.blagajna.order.gui.touchscreen.CertificateData;

public class EslogExportOptions {

	private boolean createIclEnvelope = false;
	private boolean translateBsBicToUjpBic = false;
	private boolean useDummyDocId = false;
	private boolean extendedIcl = false;
	private boolean sign = false;
	private boolean createArchive = false;
	/**
	 * Must be non-null when sign is true, because signing reads its file and password.
	 */
	private CertificateData certificateData;
	/**
	 * Defaults to 30, and no constructor changes it; only the setter does.
	 */
	private int paymentDueDays = 30;

	public EslogExportOptions(
			boolean createIclEnvelope,
			boolean translateBsBicToUjpBic,
			boolean useDummyDocId,
			boolean extendedIcl) {
		// The short form leaves signing and archiving off and carries no certificate.
		this(createIclEnvelope, translateBsBicToUjpBic, useDummyDocId, extendedIcl, false, false, null);
	}

	public EslogExportOptions(
			boolean createIclEnvelope,
			boolean translateBsBicToUjpBic,
			boolean useDummyDocId,
			boolean extendedIcl,
			boolean sign,
			boolean createArchive,
			CertificateData certificateData) {
		this.createIclEnvelope = createIclEnvelope;
		this.translateBsBicToUjpBic = translateBsBicToUjpBic;
		this.useDummyDocId = useDummyDocId;
		this.extendedIcl = extendedIcl;
		this.sign = sign;
		this.createArchive = createArchive;
		this.certificateData = certificateData;
	}

	public boolean isCreateArchive() {
		return createArchive;
	}

	public void setCreateArchive(boolean createArchive) {
		this.createArchive = createArchive;
	}

	public boolean isCreateIclEnvelope() {
		return createIclEnvelope;
	}

	public boolean isTranslateBsBicToUjpBic() {
		return translateBsBicToUjpBic;
	}

	public boolean isUseDummyDocId() {
		return useDummyDocId;
	}

	public boolean isExtendedIcl() {
		return extendedIcl;
	}

	public boolean isSign() {
		return sign;
	}

	public CertificateData getCertificateData() {
		return certificateData;
	}

	public int getPaymentDueDays() {
		return paymentDueDays;
	}

	/**
	 * Takes a boxed Integer but stores a primitive, so passing null throws on unboxing.
	 */
	public void setPaymentDueDays(Integer paymentDueDays) {
		this.paymentDueDays = paymentDueDays;
	}
}
