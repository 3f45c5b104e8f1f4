/*
 * Wraps calls to the certificate service. These calls claim, upload and list fiscal certificate
 * metadata, and fetch two certificate bundles by checksum. Each method opens its own client
 * through createClient, makes one call and closes the client in finally, so no client is shared
 * between calls. Tax numbers are reduced to their digits before they are sent.
 */
package si.quasara.fiscalisation.slo.camanager;

import java.util.Date;
import java.util.List;

import javax.ws.rs.RedirectionException;

import si.quasara.advantik.cloud.certificate.CertPack;
import si.quasara.advantik.cloud.certificate.ExpiredMetaData;
import si.quasara.advantik.cloud.certificate.MyDate;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.cloud.certificate.ecr.client.CertificateEcrResourceClient;
import si.quasara.common.util.ObjectUtils;
import si.quasara.common.util.StringUtils;

public class CertificateStorageService {

	private static CertificateStorageService instance = new CertificateStorageService();

	private CertificateStorageService() {}

	public static CertificateStorageService getInstance() {
		return instance;
	}

	/**
	 * A null expiration date is replaced by the current time, so the service always receives a
	 * date.
	 */
	public CertPack getFursCert(String taxNumber, Date currentCertExpirationDate) {
		final CertificateEcrResourceClient client = createClient();
		try {
			return client.getJavaxApi().
					claimCertificate(
							StringUtils.extractDigits(taxNumber),
							new MyDate(ObjectUtils.coalesce(currentCertExpirationDate, new Date()))
					);
		} finally {
			client.close();
		}
	}

	/**
	 * Unlike the other methods, this one returns null on any failure instead of throwing. That
	 * includes extracted digits that do not parse as a Long.
	 */
	public ExpiredMetaData getFursCertMetadata(String taxNumber) {
		final CertificateEcrResourceClient client = createClient();
		try {
			return client.getJavaxApi().
					getMetaData(new Long(StringUtils.extractDigits(taxNumber)));
		} catch (Exception e) {
			return null;
		} finally {
			client.close();
		}
	}

	public CertPack getAdyenCert(String checksum) throws RedirectionException {
		final CertificateEcrResourceClient client = createClient();
		try {
			return client.getJavaxApi().
					claimAdyenCertificateChain(checksum);
		} finally {
			client.close();
		}
	}


	public CertPack getTrustedCaCertificates(String checksum) throws RedirectionException {
		final CertificateEcrResourceClient client = createClient();
		try {
			return client.getJavaxApi().
					getTrustedCaCertificatesBundle(checksum);
		} finally {
			client.close();
		}
	}

	public void uploadFursCert(String taxNumber, CertPack certPack) {
		final CertificateEcrResourceClient client = createClient();
		try {
			client.getJavaxApi().uploadCertificate(
					StringUtils.extractDigits(taxNumber),
					certPack
			);
		} finally {
			client.close();
		}
	}

	public List<ExpiredMetaData> getMetaDatas() {
		final CertificateEcrResourceClient client = createClient();
		try {
			return client.getJavaxApi().getAllMetaDatas();
		} finally {
			client.close();
		}
	}

	/**
	 * The environment and the isQuasara flag of the default party are looked up again on every
	 * call.
	 */
	private CertificateEcrResourceClient createClient() {
		return new CertificateEcrResourceClient(
				CertificateServiceServiceEnvironmentProvider.getInstance().getEnvironment(),
				Party.defaultParty().isQuasara()
		);
	}

}
