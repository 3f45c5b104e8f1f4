/*
 * Declares the JSON REST contract for certificate work. It covers claiming and uploading
 * certificate packs per VAT id and querying the stored expiry metadata. It also covers fetching a
 * certificate chain or the trusted CA bundle, where callers may pass an existing checksum.
 */
package si.quasara.advantik.cloud.certificate.v1;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import java.util.List;

import si.quasara.advantik.cloud.certificate.CertPack;
import si.quasara.advantik.cloud.certificate.Checksum;
import si.quasara.advantik.cloud.certificate.ExpiredMetaData;
import si.quasara.advantik.cloud.certificate.MyDate;

@Path("/rest/json")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public interface CertificateEcrResource {
	/**
	 * The path ends in claimCertificate2 although the method name does not. The query value is
	 * converted through MyDate's String constructor, so it must be dd.MM.yyyy.
	 */
	@GET
	@Path("/claimCertificate2/{vatId}")
	CertPack claimCertificate(
			@PathParam("vatId") String vatId,
			@QueryParam("existingCertificateValidTo") MyDate existingCertificateValidTo
	);

	/**
	 * Upload is exposed twice: as PUT here and as POST under the Mc path. Both take the pack as
	 * the JSON body.
	 */
	@PUT
	@Path("/uploadCertificate/{vatId}")
	CertPack uploadCertificate(@PathParam("vatId") String vatId, CertPack certPack);

	@POST
	@Path("/uploadCertificateMc/{vatId}")
	CertPack uploadCertificateMc(@PathParam("vatId") String vatId, CertPack certPack);

	/**
	 * Both bounds arrive as dd.MM.yyyy text and are turned into MyDate by its String constructor.
	 */
	@GET
	@Path("/metadata/expired")
	List<ExpiredMetaData> getExpiredBetween(@QueryParam("fromDate") MyDate fromDate, @QueryParam("toDate") MyDate toDate);

	@GET
	@Path("/metadata")
	List<ExpiredMetaData> getAllMetaDatas();

	/**
	 * Bound as Long, so non-numeric path text fails conversion before reaching the implementation.
	 */
	@GET
	@Path("/metadata/taxNumber/{taxNumber}")
	ExpiredMetaData getMetaData(@PathParam("taxNumber") Long taxNumber);

	@GET
	@Path("/claimAdyenCertificateChain")
	CertPack claimAdyenCertificateChain(@QueryParam("existingChecksum") String existingChecksum);

	@GET
	@Path("/trustedCaCertificatesBundle")
	CertPack getTrustedCaCertificatesBundle(@QueryParam("existingChecksum") String existingChecksum);

	/**
	 * Returns only the bundle's checksum, apart from the bundle itself.
	 */
	@GET
	@Path("/trustedCaCertificatesBundle/checksum")
	Checksum getTrustedCaCertificatesBundleChecksum();

}
