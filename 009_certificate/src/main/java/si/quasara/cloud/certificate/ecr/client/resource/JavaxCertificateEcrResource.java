/*
 * RESTEasy turns this interface into a proxy, and each method becomes one HTTP call. The client
 * builds URLs from the base host plus these paths. With the test's host,
 * claimCertificate("12345678", new MyDate("31.12.2030")) requests
 * /rest/json/claimCertificate2/12345678?existingCertificateValidTo=31.12.2030.
 */
package si.quasara.cloud.certificate.ecr.client.resource;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import java.util.List;

import si.quasara.advantik.cloud.certificate.CertPack;
import si.quasara.advantik.cloud.certificate.Checksum;
import si.quasara.advantik.cloud.certificate.ExpiredMetaData;
import si.quasara.advantik.cloud.certificate.MyDate;

/**
 * The javax.ws.rs twin of CertificateEcrResource, for the JAX-RS client the program uses.
 */
@Path("/rest/json")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public interface JavaxCertificateEcrResource {
	/**
	 * The MyDate query parameter goes out as its text form, "31.12.2030" in the client test.
	 */
	@GET
	@Path("/claimCertificate2/{vatId}")
	CertPack claimCertificate(
			@PathParam("vatId") String vatId,
			@QueryParam("existingCertificateValidTo") MyDate existingCertificateValidTo
	);

	/**
	 * Uploads a CertPack with PUT and reads a CertPack back from the response.
	 */
	@PUT
	@Path("/uploadCertificate/{vatId}")
	CertPack uploadCertificate(@PathParam("vatId") String vatId, CertPack certPack);

	/**
	 * Posts to a separate path from uploadCertificate, using POST instead of PUT.
	 */
	@POST
	@Path("/uploadCertificateMc/{vatId}")
	CertPack uploadCertificateMc(@PathParam("vatId") String vatId, CertPack certPack);

	@GET
	@Path("/metadata/expired")
	List<ExpiredMetaData> getExpiredBetween(@QueryParam("fromDate") MyDate fromDate, @QueryParam("toDate") MyDate toDate);

	@GET
	@Path("/metadata")
	List<ExpiredMetaData> getAllMetaDatas();

	/**
	 * The tax number is a Long here, while vatId in the other paths is a String.
	 */
	@GET
	@Path("/metadata/taxNumber/{taxNumber}")
	ExpiredMetaData getMetaData(@PathParam("taxNumber") Long taxNumber);

	@GET
	@Path("/claimAdyenCertificateChain")
	CertPack claimAdyenCertificateChain(@QueryParam("existingChecksum") String existingChecksum);

	/**
	 * When the server answers 304, the proxy throws RedirectionException instead of returning a
	 * pack. The client test shows this for existingChecksum "abc".
	 */
	@GET
	@Path("/trustedCaCertificatesBundle")
	CertPack getTrustedCaCertificatesBundle(@QueryParam("existingChecksum") String existingChecksum);

	/**
	 * Returns only the Checksum of the bundle, without its file.
	 */
	@GET
	@Path("/trustedCaCertificatesBundle/checksum")
	Checksum getTrustedCaCertificatesBundleChecksum();

}
